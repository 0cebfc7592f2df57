/*
 * When a Compose effect is disposed, tears down the WebView held in slot 0 of a shared array:
 * stopping and blanking it, clearing its stored data, detaching and destroying it.
 */
package app.ui.component;

import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;

import androidx.compose.runtime.DisposableEffectResult;

public final class WebViewDisposer2 implements DisposableEffectResult {
  public final WebView[] views;

  public WebViewDisposer2(WebView[] views) {
    this.views = views;
  }

  @Override
  public void dispose() {
    WebView wv = views[0];
    if (wv != null) {
      wv.stopLoading();
      wv.loadUrl("about:blank");
      wv.clearHistory();
      wv.clearCache(true);
      wv.clearFormData();
      wv.removeAllViews();
      ViewParent parent = wv.getParent();
      ViewGroup vg = parent instanceof ViewGroup ? (ViewGroup) parent : null;
      // The WebView is removed from its parent before destroy is called.
      if (vg != null) vg.removeView(wv);
      wv.destroy();
    }
    // The slot is cleared even if it was already empty, so a later dispose skips the teardown.
    views[0] = null;
  }
}
