/*
 * Graphics-layer block that applies a uniform scale and translation about the top-left corner and
 * takes alpha from mutable state.
 */
package app.ui.component

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin

class ScaleFadeLayerBlock(
    private val scale: Float,
    private val translationX: Float,
    private val translationY: Float,
    private val alphaState: MutableState<Float>,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(scope: GraphicsLayerScope) {
        scope.scaleX = scale
        scope.scaleY = scale
        scope.translationX = translationX
        scope.translationY = translationY
        // Scaling from the top-left corner keeps that corner fixed, so the translation values
        // position the content directly.
        scope.transformOrigin = TransformOrigin(0f, 0f)
        // Alpha is read inside the layer block, so a change to alphaState updates the layer
        // without recomposing the caller.
        scope.alpha = alphaState.value
        scope.clip = false
    }
}
