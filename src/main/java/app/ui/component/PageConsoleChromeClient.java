/*
 * Writes each WebView console message with its source id and line number to the debug log,
 * returning true; a null message is skipped.
 */
package app.ui.component;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import app.util.AppLogger;

public final class PageConsoleChromeClient extends WebChromeClient {
  @Override
  public boolean onConsoleMessage(ConsoleMessage msg) {
    if (msg != null) {
      AppLogger.logger.d("WebPageView console: " + msg.message() + " (" + msg.sourceId() + ":" + msg.lineNumber() + ")");
    }
    return true;
  }
}
