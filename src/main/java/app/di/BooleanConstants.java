/*
 * Holds shared Boolean values; DEFAULT is the same object as FALSE.
 */
package app.di;

public final class BooleanConstants {
  public static final Boolean TRUE = Boolean.TRUE;

  public static final Boolean FALSE = Boolean.FALSE;

  public static final Boolean DEFAULT = BooleanConstants.FALSE;
}
