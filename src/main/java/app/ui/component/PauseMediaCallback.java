/*
 * Once the pause-for-sync script returns, logs that it ran along with the disableAudio flag. The
 * script's result is ignored.
 */
package app.ui.component;

import android.webkit.ValueCallback;

import app.util.AppLogger;

public final class PauseMediaCallback implements ValueCallback<String> {
  public final boolean disableAudio;

  public PauseMediaCallback(boolean disableAudio) {
    this.disableAudio = disableAudio;
  }

  @Override
  public void onReceiveValue(String result) {
    AppLogger.logger.d("Paused HTML animations/videos for sync (disableAudio=" + disableAudio + ")");
  }
}
