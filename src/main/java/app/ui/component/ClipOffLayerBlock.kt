/*
 * A layer block that turns clipping off, so content may draw beyond its bounds.
 */
package app.ui.component

val clipOffLayerBlock = { layer: androidx.compose.ui.graphics.GraphicsLayerScope ->
    layer.clip = false
}
