/*
 * Shows a web page in an Android WebView inside Compose and watches each load with a timeout and
 * an optional periodic reload. Changing url or headers discards the remembered state, the effects
 * and the view, and builds them again. The view factory, the timeout, the refresh loop and
 * disposal share one PageLoadState and a one-slot WebView holder. The state is also handed to
 * WebPageClient.
 */
package app.ui.component

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import app.util.AppLogger
import io.brararen.domain.model.FitMode
import kotlinx.coroutines.delay

/** Per-load state observed across the WebView callbacks and the timeout effect. */
class PageLoadState {
    /**
     * The timeout effect reads this flag: once it or failed is true, the load counts as settled
     * and no timeout fires.
     */
    var finished = false
    var failed = false
}

/** Owns the WebView lifecycle for this composable instance. */
@Composable
fun WebPageView(
    url: String,
    modifier: Modifier = Modifier,
    fitMode: FitMode? = null,
    headers: Map<String, String>? = null,
    timeoutMs: Long = 15000L,
    refreshIntervalMs: Long? = null,
    muted: Boolean = true,
    onLoaded: (() -> Unit)? = null,
    onError: (() -> Unit)? = null,
) {
    AppLogger.logger.d("WebPageView: url=$url, timeoutMs=$timeoutMs, refreshIntervalMs=$refreshIntervalMs, headers=${headers?.keys}")
    // These are held as updated state so the client and the timeout call the newest callbacks
    // without rebuilding the WebView.
    val latestOnLoaded = rememberUpdatedState(onLoaded)
    val latestOnError = rememberUpdatedState(onError)
    key(url, headers) {
    val state = remember { PageLoadState() }
    // Bound the load by a hard timeout: if the page hasn't loaded within timeoutMs,
    // stop loading and report the error.
    val webViewRef = remember { arrayOfNulls<WebView>(1) }
    // Keyed on Unit, so the timer runs once per loaded url and does not restart when timeoutMs
    // changes.
    LaunchedEffect(Unit) {
        // With the default value, the check runs 15000 ms after this url was first composed.
        delay(timeoutMs)
        if (!state.finished && !state.failed) {
            // Marking the load failed here also ends the refresh loop at its next tick.
            state.failed = true
            AppLogger.logger.w("WEB-PAGE: load timed out after ${timeoutMs}ms: $url")
            webViewRef[0]?.stopLoading()
            latestOnError.value?.invoke()
        }
    }
    // Periodic reload every refreshIntervalMs, until the WebView is gone or the load timed out.
    LaunchedEffect(refreshIntervalMs) {
        // A null or non-positive interval turns refreshing off. A new interval cancels this loop
        // and starts a fresh one.
        val interval = refreshIntervalMs ?: return@LaunchedEffect
        if (interval <= 0) return@LaunchedEffect
        while (true) {
            delay(interval)
            val webView = webViewRef[0]
            // The loop stops when no view is held (not created yet or already disposed) or when
            // the load timed out.
            if (webView == null || state.failed) break
            AppLogger.logger.d("WEB-PAGE: refresh interval (${interval}ms) elapsed — reloading $url")
            webView.reload()
        }
    }
    DisposableEffect(Unit) {
        onDispose {
            // The view stops loading and blanks its page before destroy, because a destroyed
            // WebView must not be used again.
            webViewRef[0]?.apply {
                stopLoading()
                loadUrl("about:blank")
                clearHistory()
                removeAllViews()
                destroy()
            }
            // Emptying the slot keeps the refresh loop and the timeout from touching the destroyed
            // view.
            webViewRef[0] = null
        }
    }

    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            val container = FrameLayout(ctx).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
            WebView(ctx).also {
                // The view is stored before the page loads so the effects can reach it.
                webViewRef[0] = it
                it.layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
                it.settings.apply {
                    javaScriptEnabled = true
                    domStorageEnabled = true
                    databaseEnabled =
                        true // backs IndexedDB + openDatabase() for page-origin storage
                    mediaPlaybackRequiresUserGesture =
                        false // lets a page autoplay <video> unmuted
                    allowFileAccess = false
                    allowContentAccess = false
                    // Wide viewport plus overview mode scales the page to the view's width.
                    useWideViewPort = true
                    loadWithOverviewMode = true
                    setSupportZoom(false)
                    builtInZoomControls = false
                    displayZoomControls = false
                    // Text zoom is fixed at 100 so the system font scale does not change the
                    // page's text size.
                    textZoom = 100
                }
                it.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                it.isVerticalScrollBarEnabled = false
                it.isHorizontalScrollBarEnabled = false
                it.overScrollMode = View.OVER_SCROLL_NEVER
                it.setBackgroundColor(Color.BLACK)
                it.webChromeClient = PageConsoleChromeClient()
                // Whether each callback is passed is decided here, when the view is built, so a
                // callback that was null then stays unused for this url.
                it.webViewClient =
                    WebPageClient(
                        state, muted, fitMode,
                        onLoaded?.let { { latestOnLoaded.value?.invoke() } },
                        onError?.let { { latestOnError.value?.invoke() } },
                        url
                    )
                // Extra request headers are sent only when the map has entries.
                if (headers.isNullOrEmpty()) it.loadUrl(url) else it.loadUrl(url, headers)
                container.addView(it)
            }
            container
        }
    )
    }
}
