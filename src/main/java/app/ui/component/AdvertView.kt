/*
 * Shows a remote page in a WebView with JavaScript and DOM storage on, media autoplay allowed and
 * file and content access off. key(url) and DisposableEffect(url) tie each WebView to one url: a
 * new url composes a fresh WebView, and the disposer destroys the one the factory stored in the
 * ref.
 */
package app.ui.component

import android.webkit.WebView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import io.brararen.domain.model.FitMode
import kotlin.jvm.internal.Ref

@Composable
fun AdvertView(
    url: String,
    modifier: Modifier = Modifier,
    fitMode: FitMode? = null,
) {
    key(url) {
        val webViewRef = Ref.ObjectRef<WebView?>()
        DisposableEffect(url) {
            webViewDisposer(webViewRef)
        }
        AndroidView(
            factory = { context ->
                WebView(context).apply {
                    webViewRef.element = this
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.mediaPlaybackRequiresUserGesture = false
                    settings.allowFileAccess = false
                    settings.allowContentAccess = false
                    
                    // The factory runs once per key, so a changed fitMode with the same url never
                    // reaches the client.
                    webViewClient = FitModeWebViewClient(fitMode)
                    loadUrl(url)
                }
            },
            modifier = modifier
        )
    }
}
