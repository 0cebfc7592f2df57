/*
 * Serves as a graphics-layer block that sets the layer's alpha from the held Float state whenever
 * it runs.
 */
package app.ui.component

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.GraphicsLayerScope

class GraphicsAlphaLambda(private val alphaState: MutableState<Float>) :
    (GraphicsLayerScope) -> Unit {
    override fun invoke(scope: GraphicsLayerScope) {
        scope.alpha = alphaState.value
    }
}
