package io.brararen;

/**
 * Build flags the code reads (the build has no generated BuildConfig).
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;

  /** Shows each zone's state, current item and remaining time over the player. */
  public static final boolean SHOW_PLAYLIST_INFO = false;

  /** Follows the CMS's content changes on its own (refresh events, initial sync). */
  public static final boolean AUTO_SYNC_ENABLED = true;

  /** Starts at the player without the pairing check. */
  public static final boolean BYPASS_REGISTRATION = false;
}
