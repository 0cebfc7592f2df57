/*
 * Receives a script result; tag 0 logs that HTML animations and videos were unpaused, and other
 * tags do nothing.
 */
package app.ui.component;

import android.webkit.ValueCallback;

import app.util.AppLogger;

public final class TagValueCallback implements ValueCallback<String> {
  public final int tag;

  public TagValueCallback(int tag) {
    this.tag = tag;
  }

  @Override
  public void onReceiveValue(String data) {
    switch (tag) {
      case 0 -> AppLogger.logger.d("Unpaused HTML animations/videos (shouldPlayHtml=true)");
    }
  }
}
