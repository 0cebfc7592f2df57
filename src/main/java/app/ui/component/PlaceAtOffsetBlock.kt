/*
 * Placement block that puts one measured Placeable at a fixed pixel offset.
 */
package app.ui.component

import androidx.compose.ui.layout.Placeable

internal class PlaceAtOffsetBlock(
    private val placeable: Placeable,
    private val offsetX: Int,
    private val offsetY: Int,
) : (Placeable.PlacementScope) -> Unit {
    override fun invoke(scope: Placeable.PlacementScope) {
        with(scope) {
            // placeRelative mirrors the x offset in right-to-left layouts.
            placeable.placeRelative(offsetX, offsetY)
        }
    }
}
