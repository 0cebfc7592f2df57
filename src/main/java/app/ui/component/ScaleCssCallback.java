package app.ui.component;

import android.webkit.ValueCallback;

import app.util.AppLogger;

/**
 * Logs the value returned by the scale script when the tag is 0; other tags log nothing.
 */
public final class ScaleCssCallback implements ValueCallback<String> {
  public final int tag;

  public ScaleCssCallback(int tag) {
    this.tag = tag;
  }

  @Override
  public void onReceiveValue(String result) {
    switch (tag) {
      case 0 -> AppLogger.logger.d("Injected CSS scale for multiscreen HTML: " + result);
    }
  }
}
