/*
 * Drives a WebView that shows an HTML package served through a WebViewAssetLoader. Every resource
 * request is offered to the loader, and navigation is allowed only under the
 * appassets.androidplatform.net prefix. When a page finishes, onPageFinished queues up to three
 * scripts in order: optional scaling to the screen, pausing of animations and media, and optional
 * fit-mode CSS. It then calls onLoaded. evaluateJavascript runs asynchronously, so onLoaded can
 * run before the script callbacks log anything.
 */
package app.ui.component;

import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebViewAssetLoader;

import app.util.AppLogger;
import io.brararen.domain.model.FitMode;
import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

public final class PackageWebViewClient extends WebViewClient {

  public final WebViewAssetLoader assets;
  /**
   * When true, the body is scaled so the whole scrolled document fits the screen.
   */
  public final boolean scaleToScreen;
  /**
   * Selects whether page media is set to muted with volume 0, or unmuted with volume 1, during the
   * pause step.
   */
  public final boolean muted;
  public final FitMode fitMode;
  public final Function0<Unit> onLoaded;

  public PackageWebViewClient(WebViewAssetLoader assets, boolean scaleToScreen, boolean muted, FitMode fitMode, Function0<Unit> onLoaded) {
    super();
    this.assets = assets;
    this.scaleToScreen = scaleToScreen;
    this.muted = muted;
    this.fitMode = fitMode;
    this.onLoaded = onLoaded;
  }

  @Override
  public void onPageFinished(WebView view, String url) {
    super.onPageFinished(view, url);
    AppLogger.logger.d("HTML package loaded: " + url);

    // Scale content to fit screen dimensions
    if (scaleToScreen && view != null) {
      // The scale is the smaller of the two screen-to-document ratios, which keeps the aspect
      // ratio. For example, a 1920x1080 screen over a 3840x1080 document gives min(0.5, 1) = 0.5.
      // The top-left transform origin keeps the scaled body anchored at the corner.
      view.evaluateJavascript("""
          (function() {
              var screenW = window.screen.width;
              var screenH = window.screen.height;
              var docW = document.documentElement.scrollWidth;
              var docH = document.documentElement.scrollHeight;
              var scaleX = screenW / docW;
              var scaleY = screenH / docH;
              var scale = Math.min(scaleX, scaleY);
              document.body.style.transformOrigin = '0 0';
              document.body.style.transform = 'scale(' + scale + ')';
              document.body.style.width = (docW) + 'px';
              document.body.style.height = (docH) + 'px';
              console.log('CSS scale: ' + scale + ', docW: ' + docW + ', docH: ' + docH + ', screenW: ' + screenW + ', screenH: ' + screenH);
          })();""", new ScaleCssCallback(0));
    }

    // Pause all animations and videos for sync
    if (view != null) {
      // The four %s slots take muted, volume, muted, volume. When muted is true, every video and
      // audio gets muted = true and volume 0; otherwise muted = false and volume 1. Media is
      // paused either way. CSS animations are frozen by a style element whose fixed id gives the
      // rule a known handle in the page.
      view.evaluateJavascript(StringsKt.trimIndent("""
                                (function() {
                                    // Pause all CSS animations
                                    var style = document.createElement('style');
                                    style.id = 'brararen-sync-pause';
                                    style.innerHTML = '* { animation-play-state: paused !important; }';
                                    document.head.appendChild(style);
                                    // Pause all videos and mute all media
                                    var videos = document.querySelectorAll('video');
                                    videos.forEach(function(video) {
                                        video.muted = %s;
                                        video.volume = %s;
                                        video.pause();
                                    });
                                    var audios = document.querySelectorAll('audio');
                                    audios.forEach(function(audio) {
                                        audio.muted = %s;
                                        audio.volume = %s;
                                        audio.pause();
                                    });
                                    console.log('demoapp: HTML paused for sync');
                                })();
                                """.formatted(muted, muted ? "0" : "1", muted, muted ? "0" : "1")), new PauseMediaCallback(muted));
    }

    // Apply fit mode after page loads
    if (fitMode != null) {
      // Uses the same object-fit mapping as the fit-mode client, but this injected rule also
      // forces body and html to be visible and fully opaque.
      String objectFit = switch (fitMode) {
        case CONTAIN -> "contain";
        case FILL -> "fill";
        case COVER -> "cover";
        case NONE -> "none";
        default -> throw new NoWhenBranchMatchedException();
      };
      if (view != null) {
        view.evaluateJavascript(StringsKt.trimIndent("""
                                    (function() {
                                        var style = document.createElement('style');
                                        style.innerHTML = 'body, html { opacity: 1 !important; visibility: visible !important; } img, video { object-fit: %s !important; width: 100%% !important; height: 100%% !important; }';
                                        document.head.appendChild(style);
                                    })();
                                    """.formatted(objectFit)), new CssInjectCallback(1));
      }
    }

    // Called last, after all scripts have been queued; a null callback is skipped.
    if (onLoaded != null) {
      onLoaded.invoke();
    }
  }

  @Override
  public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
    // Missing request or error parts are printed as null, so a failure still yields one log line.
    AppLogger.logger.e("HTML package resource error: " + (request != null ? request.getUrl() : null) + " - " + (error != null ? error.getDescription() : null) + " (code=" + (error != null ? error.getErrorCode() : null) + ")");
  }

  @Override
  public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
    // The loader tries its routes in order, and the first non-null response wins. Returning null
    // lets the WebView load the request itself.
    if (request != null) {
      // Every URL is offered to the loader, not only those on the asset host.
      return assets.shouldInterceptRequest(request.getUrl());
    }
    return null;
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    // A request with no URL is blocked.
    if (request == null || request.getUrl() == null) {
      return true;
    }
    // Returns false, letting the WebView load the page, only for URLs starting with the asset host
    // prefix. Any other link is blocked.
    return !StringsKt.startsWith(request.getUrl().toString(), "https://appassets.androidplatform.net/", false);
  }
}
