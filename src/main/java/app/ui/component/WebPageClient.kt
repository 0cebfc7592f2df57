/*
 * Manages a WebView page load: it injects a consent-blocking script, mutes or unmutes media, can
 * force an object-fit style, and reports success or failure through callbacks. A shared
 * PageLoadState holds finished and failed flags. onPageFinished sets finished only if no failure
 * came first. Each error callback sets failed only while neither flag is set, so onError fires at
 * most once per state and never after a successful finish. Requests whose host matches a blocked
 * consent domain get an empty body instead of the real response.
 */
package app.ui.component

import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import app.util.AppLogger
import app.util.ConsentScripts
import io.brararen.domain.model.FitMode
import java.io.ByteArrayInputStream

class WebPageClient(
    private val pageState: PageLoadState,
    private val muted: Boolean,
    private val fitMode: FitMode?,
    private val onLoaded: (() -> Unit)?,
    private val onError: (() -> Unit)?,
    private val pageUrl: String,
) : WebViewClient() {

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)

        // The block script runs on every finish, even a failed one, because it comes before the
        // failure check that returns early.
        if (view != null) {
            view.evaluateJavascript(ConsentScripts.BLOCK_SCRIPT) { }
        }

        // After a reported main-frame failure, finished stays false, the media and fit scripts are
        // skipped, and onLoaded is not called.
        if (pageState.failed) return
        pageState.finished = true
        AppLogger.d("WEB-PAGE: page loaded: $url")

        if (view != null) {
            // $muted is interpolated as the literal true or false, and volume becomes 0 when muted
            // and 1 otherwise; only media elements present at this moment are affected.
            val js = """
                    (function() {
                        document.querySelectorAll('video, audio').forEach(function(m) {
                            m.muted = $muted;
                            m.volume = ${if (muted) "0" else "1"};
                        });
                    })();
                    """.trimIndent()
            view.evaluateJavascript(js) { }
        }

        // A null fitMode leaves the page's own sizing; otherwise the enum maps to the matching CSS
        // object-fit keyword.
        fitMode?.let {
            val fitValue = when (it) {
                FitMode.CONTAIN -> "contain"
                FitMode.COVER -> "cover"
                FitMode.FILL -> "fill"
                FitMode.NONE -> "none"
            }

            // The !important flag lets this injected rule win over the page's own object-fit rules
            // for every img and video element.
            view?.evaluateJavascript(
                """
                                    (function() {
                                        var style = document.createElement('style');
                                        style.innerHTML = 'img, video { object-fit: $fitValue !important; }';
                                        document.head.appendChild(style);
                                    })();
                                    """.trimIndent()
            ) { }
        }

        onLoaded?.invoke()
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // Together with the call in onPageFinished, this runs the block script both when loading
        // begins and when it ends.
        view?.evaluateJavascript(ConsentScripts.BLOCK_SCRIPT) { }
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?,
    ) {

        AppLogger.e("WEB-PAGE: resource error: ${request?.url} - ${error?.description} (code=${error?.errorCode})")
        // Subresource failures are only logged; only a main-frame failure marks the page as
        // failed.
        if (request?.isForMainFrame == true) {
            if (!pageState.finished && !pageState.failed) {
                pageState.failed = true
                onError?.invoke()
            }
        }
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?,
    ) {
        if (request?.isForMainFrame == true) {
            AppLogger.e("WEB-PAGE: HTTP ${errorResponse?.statusCode} for main frame: ${request.url}")
            // Main-frame status codes below 400 are logged but not treated as failure.
            if (errorResponse != null && errorResponse.statusCode >= 400) {
                if (!pageState.finished && !pageState.failed) {
                    pageState.failed = true
                    onError?.invoke()
                }
            }
        }
    }

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        // Cancelling refuses the connection, so a certificate error ends the load instead of
        // proceeding; the log names pageUrl, not the request's own URL.
        handler?.cancel()
        AppLogger.e("WEB-PAGE: SSL error for $pageUrl: ${error?.primaryError}")
        if (!pageState.finished && !pageState.failed) {
            pageState.failed = true
            onError?.invoke()
        }
    }

    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?,
    ): WebResourceResponse? {
        // A request without a URL falls through to the default handling.
        val url = request?.url?.toString() ?: return super.shouldInterceptRequest(view, request)
        // Requests to a blocked consent domain or any of its subdomains get an empty response
        val domain = ConsentScripts.BLOCKED_DOMAINS.any {
            try {
                val host = Uri.parse(url).host?.lowercase()
                host == it || host?.endsWith(".$it") == true
            } catch (_: Exception) {
                false
            }
        }
        if (domain) {
            AppLogger.d("WEB-PAGE: blocked consent script: $url")
            // An empty text body lets the request complete with no content instead of failing.
            return WebResourceResponse("text/plain", "UTF-8", ByteArrayInputStream(ByteArray(0)))
        }
        return super.shouldInterceptRequest(view, request)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // Returning false makes the WebView load every navigation itself rather than handing it to
        // another app.
        return false
    }
}
