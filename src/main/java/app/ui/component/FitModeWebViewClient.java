/*
 * Keeps a WebView on its loaded page. When the page finishes, it injects a style rule that
 * stretches every img and video to full width and height, using the object-fit keyword that
 * matches the fit mode.
 */
package app.ui.component;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.brararen.domain.model.FitMode;
import kotlin.NoWhenBranchMatchedException;
import kotlin.text.StringsKt;

public final class FitModeWebViewClient extends WebViewClient {
  public final FitMode fitMode;

  public FitModeWebViewClient(FitMode fitMode) {
    this.fitMode = fitMode;
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    // Returning true blocks every navigation the page attempts, so the WebView never leaves its
    // first page.
    return true;
  }

  @Override
  public void onPageFinished(WebView view, String url) {
    super.onPageFinished(view, url);

    if (fitMode != null) {
      String objectFit = switch (fitMode) {
        case CONTAIN -> "contain";
        case FILL -> "fill";
        case COVER -> "cover";
        case NONE -> "none";
        default -> throw new NoWhenBranchMatchedException();
      };
      if (view != null) {
        // formatted turns each %% into a literal %, so the rule reads width: 100%. The tag 0
        // callback ignores the result, and a null fit mode or view injects nothing.
        view.evaluateJavascript(
            StringsKt.trimIndent("""
                                (function() {
                                    var style = document.createElement('style');
                                    style.innerHTML = 'img, video { object-fit: %s !important; width: 100%% !important; height: 100%% !important; }';
                                    document.head.appendChild(style);
                                })();
                                """.formatted(objectFit)), new CssInjectCallback(0));
      }
    }
  }
}
