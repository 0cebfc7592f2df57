package app.di;

import io.brararen.MainActivity;

/**
 * Helper for showing the activity over the lock screen.
 */
public final class LockScreenHelper {

    /**
     * Activity.setShowWhenLocked exists from API level 27, so callers must only use this on those
     * versions.
     */
    public static void showWhenLocked(MainActivity activity) {
        activity.setShowWhenLocked(true);
    }
}
