/*
 * Empty view-scope component that provides nothing beyond its base type.
 */
package app.di;

public final class ViewComponentImpl extends ViewComponentBase {

}
