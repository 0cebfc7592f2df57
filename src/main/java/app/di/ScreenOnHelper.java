/*
 * Asks Android to turn the screen on when MainActivity resumes.
 */
package app.di;

import io.brararen.MainActivity;

public final class ScreenOnHelper {

    public static void turnScreenOn(MainActivity activity) {
        activity.setTurnScreenOn(true);
    }
}
