/*
 * Builds a layer block from fixed scale and translation values, with the origin pinned to the
 * top-left corner so scaling grows content right and down.
 */
package app.ui.component

import androidx.compose.ui.graphics.TransformOrigin

val scaleTranslateLayerBlock =
    { scaleX: Float, scaleY: Float, translationX: Float, translationY: Float ->
        { layer: androidx.compose.ui.graphics.GraphicsLayerScope ->
            layer.scaleX = scaleX
            layer.scaleY = scaleY
            layer.translationX = translationX
            layer.translationY = translationY
            layer.transformOrigin = TransformOrigin(0f, 0f)
        }
    }
