/*
 * Returns a layer block that reads alpha from the state each time the layer updates.
 */
package app.ui.component

import androidx.compose.runtime.MutableState

val alphaLayerBlock = { alphaState: MutableState<Float> ->
    { layer: androidx.compose.ui.graphics.GraphicsLayerScope ->
        layer.alpha = alphaState.value
    }
}
