/*
 * Shows a locally stored HTML package in a WebView by serving the package's folder through
 * WebViewAssetLoader under a virtual https origin and loading the page by its file name. A
 * one-slot array, filled by the AndroidView factory, holds the WebView so a launched effect can
 * resume playback through injected JavaScript and a disposable effect can destroy the view. Keying
 * on localHtmlPath rebuilds the container and WebView for each new path, while sizeFrameLayout
 * keeps the container sized to its measured bounds on every update.
 */
package app.ui.component

import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.webkit.WebViewAssetLoader
import app.util.AppLogger
import io.brararen.domain.model.FitMode
import java.io.File

@Composable
fun HtmlPackageView(
    localHtmlPath: String,
    modifier: Modifier = Modifier,
    fitMode: FitMode? = null,
    muted: Boolean = true,
    onLoaded: (() -> Unit)? = null,
    scaleToScreen: Boolean = false,
    designWidth: Int? = null,
    designHeight: Int? = null,
    playing: Boolean = true,
) {
    AppLogger.logger.d("HtmlPackageView called with localHtmlPath: $localHtmlPath")
    // Virtual URL served by the WebViewAssetLoader
    val fileBasePath = "https://appassets.androidplatform.net/assets"
    val loadUrl = remember(localHtmlPath) {
        val htmlFileName = File(localHtmlPath).name
        "$fileBasePath/$htmlFileName"
    }

    // The array is remembered without a key, so the same slot outlives path changes. Each factory
    // run overwrites it with the new WebView, and it stays null until the first run.
    val webViews = remember { Array<WebView?>(1) { null } }
    // The effect captures whatever the slot holds when it starts and destroys that WebView when
    // localHtmlPath changes or the composable leaves; if it captured null, nothing is destroyed.
    DisposableEffect(localHtmlPath) {
        val current = webViews[0]
        onDispose {
            if (current != null) {
                current.destroy()
            }
        }
    }
    // Resume the HTML layer when "playing" is true; the page is not reloaded,
    // only the sync-pause style is removed and videos/audio are played again.
    LaunchedEffect(playing, loadUrl) {
        // Only the true case acts; false does nothing here. muted is not a key, so changing it
        // alone does not rerun this script, and an empty slot skips it.
        if (playing) {
            webViews[0]?.let { wv ->
                wv.evaluateJavascript(
                    """
                    (function() {
                        // Remove the sync-pause style to resume CSS animations
                        var s = document.getElementById('brararen-sync-pause');
                        if (s) s.remove();
                        // Play all videos
                        var videos = document.querySelectorAll('video');
                        videos.forEach(function(video) {
                            video.muted = ${muted};
                            video.volume = ${if (muted) "0" else "1"};
                            if (video.paused) {
                                video.play().catch(function(e) {
                                    console.log('Video play failed: ' + e.message);
                                });
                            }
                        });
                        // Play all audio
                        var audios = document.querySelectorAll('audio');
                        audios.forEach(function(audio) {
                            audio.muted = ${muted};
                            audio.volume = ${if (muted) "0" else "1"};
                            if (audio.paused) {
                                audio.play().catch(function(e) {
                                    console.log('Audio play failed: ' + e.message);
                                });
                            }
                        });
                        console.log('displayhub: HTML unpaused for playback');
                    })();
                    """.trimIndent()
                ) { }
            }
        }
    }
    // Keying on the path discards the old AndroidView, so the factory builds a new container and
    // WebView for the new package.
    key(localHtmlPath) {
    AndroidView(
        factory = { context ->
            val container = FrameLayout(context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }

            // Calculate content height based on design dimensions
            // Width always fills the container, height is computed from the design aspect ratio
            val screenWidthPx = context.resources.displayMetrics.widthPixels
            val contentHeightPx = if (designWidth != null && designHeight != null) {
                ((screenWidthPx.toFloat() / designWidth.toFloat()) * designHeight).toInt()
            } else {
                ViewGroup.LayoutParams.MATCH_PARENT
            }

            WebView(context).apply {
                webViews[0] = this
                // Height follows the design aspect ratio scaled to the display width, not the
                // container width. A 1080 px wide display with a 1920x1080 design gives 1080 /
                // 1920 * 1080 = 607.5, truncated to 607 px. Without both design sizes, the WebView
                // matches its parent.
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    contentHeightPx
                )
                settings.apply {
                    javaScriptEnabled = true
                    domStorageEnabled = true
                    mediaPlaybackRequiresUserGesture = false
                    allowFileAccess = false
                    allowContentAccess = false
                    allowFileAccessFromFileURLs = false
                    allowUniversalAccessFromFileURLs = false

                    // Viewport configuration
                    useWideViewPort = true
                    loadWithOverviewMode = true
                    setSupportZoom(false)
                    builtInZoomControls = false
                    displayZoomControls = false
                    setTextZoom(100)

                    // Disable caching
                    databaseEnabled = false
                    cacheMode = WebSettings.LOAD_NO_CACHE

                    // Enable media playback without user gesture
                    mediaPlaybackRequiresUserGesture = false

                    // This call resolves to the WebView itself, since WebSettings has no such
                    // method, and gives the view a hardware layer.
                    setLayerType(android.view.View.LAYER_TYPE_HARDWARE, null)
                }

                // Disable any scroll bars and scrolling
                isVerticalScrollBarEnabled = false
                isHorizontalScrollBarEnabled = false
                overScrollMode = android.view.View.OVER_SCROLL_NEVER

                // Set background to black
                setBackgroundColor(android.graphics.Color.BLACK)

                webChromeClient = ConsoleLogChromeClient()

                // Setup PathHandler for loading assets from file path
                val parentDir = File(localHtmlPath).parentFile!!
                // Requests for /assets/ on the loader's default domain are answered from the HTML
                // file's own folder. parentFile!! throws if the path has no parent.
                val assetLoader = WebViewAssetLoader.Builder()
                    .addPathHandler("/assets/", WebViewAssetLoader.InternalStoragePathHandler(context, parentDir))
                    .build()

                webViewClient = PackageWebViewClient(assetLoader, scaleToScreen, muted, fitMode, onLoaded)
                // The virtual URL is loaded, not the file path, so relative resources in the page
                // resolve under the same /assets/ prefix.
                loadUrl(loadUrl)
            }.also { container.addView(it) }
            container
        },
        // Keep FrameLayout size in sync with measured bounds from modifier
        update = sizeFrameLayout,
        modifier = modifier
    )
    }
}
