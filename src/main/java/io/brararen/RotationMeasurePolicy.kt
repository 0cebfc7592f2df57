package io.brararen

import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.unit.Constraints

/**
 * Measures a single child with width and height constraints swapped when rotation is exactly 90 or
 * 270. Any other value, including 180, passes the constraints through unchanged.
 */
class RotationMeasurePolicy(val rotation: Float) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        // When rotating 90° or 270°, swap the width/height constraints for the child,
        // so it is measured in the swapped area. The graphicsLayer then rotates
        // this swapped area to fit the screen.
        val isPortraitRotation = rotation == 90f || rotation == 270f
        val childConstraints = if (isPortraitRotation) {
            Constraints(
                minWidth = constraints.minHeight,
                maxWidth = constraints.maxHeight,
                minHeight = constraints.minWidth,
                maxHeight = constraints.maxWidth
            )
        } else {
            constraints
        }

        // Only the first child is measured, and first() throws if the layout has no children.
        val placeable = measurables.first().measure(childConstraints)

        // The reported width/height is what the parent sees.
        val width = if (isPortraitRotation) constraints.maxHeight else constraints.maxWidth
        val height = if (isPortraitRotation) constraints.maxWidth else constraints.maxHeight

        return layout(width, height) {
            // Place the child at standard (0,0). graphicsLayer handles the rotation
            // around the pivot center.
            placeable.place(0, 0)
        }
    }
}
