/*
 * Turns off clipping on a graphics layer so its content can draw outside its bounds.
 */
package app.ui.component

import androidx.compose.ui.graphics.GraphicsLayerScope

object NoClipLayerBlock : (GraphicsLayerScope) -> Unit {
    override fun invoke(scope: GraphicsLayerScope) {
        scope.clip = false
    }
}
