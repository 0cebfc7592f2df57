/*
 * Custom layout measure policy that measures its single child at a fixed size taken from the two
 * padding values and places it at a fixed pixel offset through PlaceAtOffsetBlock.
 */
package app.ui.component

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp

internal class PaddedLayoutMeasure(
    private val horizontalPadding: Dp,
    private val verticalPadding: Dp,
    private val offsetX: Int,
    private val offsetY: Int,
) : (MeasureScope, Measurable, Constraints) -> MeasureResult {
    override fun invoke(
        scope: MeasureScope,
        measurable: Measurable,
        constraints: Constraints,
    ): MeasureResult {
        // Setting min equal to max forces an exact size and ignores the incoming constraints.
        // Example: 8.dp at density 2 rounds to 16 px, so the width is exactly 16.
        val padding = with(scope) {
            Constraints(
                minWidth = horizontalPadding.roundToPx(),
                maxWidth = horizontalPadding.roundToPx(),
                minHeight = verticalPadding.roundToPx(),
                maxHeight = verticalPadding.roundToPx(),
            )
        }
        val placeable = measurable.measure(padding)
        // The layout takes the child's own size, so an offset child can extend past the layout
        // bounds.
        return scope.layout(placeable.width, placeable.height, placementBlock = PlaceAtOffsetBlock(placeable, offsetX, offsetY))
    }
}
