/*
 * Forwards each WebView console message to the app's debug log, labelled with its level and tagged
 * with its source id and line number. Returning true marks the message as handled.
 */
package app.ui.component;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import app.util.AppLogger;
import kotlin.NoWhenBranchMatchedException;

public final class ConsoleLogChromeClient extends WebChromeClient {
  @Override
  public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
    if (consoleMessage != null) {
      ConsoleMessage.MessageLevel messageLevel = consoleMessage.messageLevel();
      if (messageLevel == null) {
        throw new NoWhenBranchMatchedException();
      }
      // WARNING is shortened to WARN. A null level or any unlisted level throws
      // NoWhenBranchMatchedException instead of logging.
      String level = switch (messageLevel) {
        case LOG -> "LOG";
        case WARNING -> "WARN";
        case ERROR -> "ERROR";
        case DEBUG -> "DEBUG";
        case TIP -> "TIP";
        default -> throw new NoWhenBranchMatchedException();
      };
      AppLogger.logger.d("WebView console [" + level + "]: " + consoleMessage.message() + " (" + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + ")");
    }
    return true;
  }
}
