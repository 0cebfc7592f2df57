/*
 * Graphics-layer block that only turns clipping off, so layer content may draw outside its bounds.
 */
package app.ui.component

import androidx.compose.ui.graphics.GraphicsLayerScope

private object NoClipLayerBlock2 : (GraphicsLayerScope) -> Unit {
    override fun invoke(scope: GraphicsLayerScope) {
        scope.clip = false
    }
}
