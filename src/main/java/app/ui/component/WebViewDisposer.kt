/*
 * Builds a dispose result that destroys whatever WebView the reference holds at disposal; an empty
 * reference does nothing.
 */
package app.ui.component

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import kotlin.jvm.internal.Ref

val webViewDisposer = { webViewRef: Ref.ObjectRef<WebView?> ->
    object : DisposableEffectResult {
        override fun dispose() {
            webViewRef.element?.destroy()
        }
    }
}
