package app.playback;

/**
 * Gives access to the {@link ScreenDisplaySyncService}.
 */
public interface PlaybackStateSource {
    ScreenDisplaySyncService getSource();
}
