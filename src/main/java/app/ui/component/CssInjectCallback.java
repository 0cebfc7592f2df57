/*
 * Receives a CSS-injection script's result. Tag 1 logs the injection, and tag 0 or any other tag
 * does nothing.
 */
package app.ui.component;

import android.webkit.ValueCallback;

import app.util.AppLogger;

public final class CssInjectCallback implements ValueCallback<String> {
  public final int tag;

  public CssInjectCallback(int tag) {
    this.tag = tag;
  }

  @Override
  public void onReceiveValue(String result) {
    switch (tag) {
      case 0 -> { }
      case 1 -> AppLogger.logger.d("Injected CSS for HTML package");
    }
  }
}
