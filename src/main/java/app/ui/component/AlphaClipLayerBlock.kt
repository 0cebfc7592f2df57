/*
 * Returns a layer block that reads alpha from the state each time the layer updates, with clipping
 * turned off.
 */
package app.ui.component

import androidx.compose.runtime.MutableState

val alphaClipLayerBlock = { alphaState: MutableState<Float> ->
    { layer: androidx.compose.ui.graphics.GraphicsLayerScope ->
        layer.alpha = alphaState.value
        layer.clip = false
    }
}
