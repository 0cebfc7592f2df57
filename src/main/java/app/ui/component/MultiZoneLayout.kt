package app.ui.component

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.unit.Constraints

import app.playback.ZonePlayerController
import app.util.AppLogger
import io.brararen.domain.model.Layout as ZoneLayout
import io.brararen.domain.model.Zone

/**
 * Renders multiple zones using absolute pixel positioning via a custom [Layout] composable.
 *
 * When some zones are inactive, their space is handed to the active zones. Zones are grouped
 * into columns by overlapping Y range; inside a column, inactive zones collapse to zero width
 * while the active ones widen proportionally and are laid out left to right from the column's
 * left edge. Columns without any active zone collapse entirely and their height is shared
 * among the remaining columns, which are stacked from the top. All bound changes animate
 * over 400 ms.
 *
 * @param layout The current layout descriptor with zone definitions.
 * @param zonePlayers Map of zone ID to its [ZonePlayerController].
 * @param zoneContent Map of zone ID to its composable content slot.
 * @param activeZoneIds Set of zone IDs that are currently active. When empty, the
 *   original zone bounds are used.
 * @param modifier Modifier applied to the layout.
 */
@Composable
fun MultiZoneLayout(
    layout: ZoneLayout,
    zonePlayers: Map<String, ZonePlayerController>,
    zoneContent: Map<String, @Composable () -> Unit>,
    activeZoneIds: Set<String> = emptySet(),
    modifier: Modifier = Modifier,
) {
    // Sort zones by zIndex (higher z = on top)
    val sortedZones = layout.zones.sortedBy { it.zIndex }
    AppLogger.d("ZONE-REFLOW: MultiZoneLayout received activeZoneIds=$activeZoneIds, zones=${sortedZones.map { it.id }}")

    // Compute reflowed bounds.
    //
    // For EACH COLUMN (group of zones aligned at the same Y range):
    //   - Inactive zones get width=0
    //   - Their freed width goes to the active zones of THIS COLUMN, proportional to their original width
    //
    // Columns without any active zone collapse, and their height is shared among the other columns.
    val reflowedBounds = remember(layout, activeZoneIds) {
        // The result is keyed on layout and activeZoneIds. sortedZones is derived from layout, so
        // those two keys cover every input.
        if (activeZoneIds.isNotEmpty()) {
            val boundsMap = if (activeZoneIds.isNotEmpty() && sortedZones.isNotEmpty()) {
                val originalZoneIds = sortedZones.map { it.id }.toSet()
                // Active ids that match no zone are ignored.
                val inactiveZoneIds = originalZoneIds - activeZoneIds

                if (inactiveZoneIds.isEmpty()) {
                    // No removed zones — use original bounds
                    sortedZones.associate { zone ->
                        zone.id to ReflowedBounds(
                            zone.xPercent,
                            zone.yPercent,
                            zone.widthPercent,
                            zone.heightPercent,
                        )
                    }
                } else {
                    // Step 1: Group zones into columns by matching Y range
                    val sortedByY = sortedZones.sortedBy { it.yPercent }
                    val columns = mutableListOf<MutableList<Zone>>()
                    for (zone in sortedByY) {
                        val zoneStart = zone.yPercent
                        val zoneEnd = zone.yPercent + zone.heightPercent
                        var placed = false
                        for (col in columns) {
                            // The column range is recomputed on every pass because it widens as
                            // zones are added.
                            val colStart = col.minOf { it.yPercent }
                            val colEnd = col.maxOf { it.yPercent + it.heightPercent }
                            // Zone overlaps significantly with this column → same column
                            val overlapStart = maxOf(zoneStart, colStart)
                            val overlapEnd = minOf(zoneEnd, colEnd)
                            val overlapHeight = maxOf(0f, overlapEnd - overlapStart)
                            // The smaller of the zone height and the column span is the base, so a
                            // short zone inside a tall column still joins it. For example, a zone
                            // at y 0.0–0.5 and a column at 0.0–0.4 overlap by 0.4, the base is
                            // 0.4, the ratio is 1.0, and the zone joins the column.
                            val zoneHeight = minOf(zone.heightPercent, colEnd - colStart)
                            // A zone of zero height never joins an existing column, which also
                            // keeps this from dividing by zero. An overlap of exactly half is not
                            // enough.
                            if (zoneHeight > 0f && overlapHeight / zoneHeight > 0.5f) {
                                col.add(zone)
                                placed = true
                                break
                            }
                        }
                        if (!placed) {
                            columns.add(mutableListOf(zone))
                        }
                    }
                    val sortedColumns = columns.sortedBy { column -> column.minOf { it.yPercent } }

                    // Step 2: For each column, redistribute width among its active zones
                    val result = mutableMapOf<String, ReflowedBounds>()
                    for (column in sortedColumns) {
                        val columnActive = column.filter { it.id in activeZoneIds }
                        val columnInactive = column.filter { it.id !in activeZoneIds }

                        // A column with no active zone also stays unchanged here, and step 3
                        // collapses it.
                        if (columnActive.isEmpty() || columnInactive.isEmpty()) {
                            // No removal in this column, or nothing left to grow — unchanged
                            for (zone in column) {
                                result[zone.id] = ReflowedBounds(
                                    zone.xPercent,
                                    zone.yPercent,
                                    zone.widthPercent,
                                    zone.heightPercent,
                                )
                            }
                        } else {
                            // Removal in this column — redistribute width among active
                            val freedWidth = columnInactive.sumOf { it.widthPercent.toDouble() }.toFloat()
                            val columnActiveTotalWidth = columnActive.sumOf { it.widthPercent.toDouble() }.toFloat()

                            // Position active zones sequentially from the left of the column
                            val sortedColumnActive = columnActive.sortedBy { it.xPercent }
                            // Placement starts at the leftmost x of the whole column, inactive
                            // zones included, so active zones slide left into a gap that an
                            // inactive zone leaves.
                            var currentX = column.minOf { it.xPercent }

                            for (zone in sortedColumnActive) {
                                // Freed width is split by original width. For example, actives of
                                // 0.3 and 0.2 with 0.5 freed get 0.3 and 0.2 extra, which makes
                                // 0.6 and 0.4 and fills the column's original total.
                                val extraWidth = if (columnActiveTotalWidth > 0f) {
                                    zone.widthPercent / columnActiveTotalWidth * freedWidth
                                } else 0f
                                val newWidth = zone.widthPercent + extraWidth
                                result[zone.id] = ReflowedBounds(
                                    currentX,
                                    zone.yPercent,
                                    newWidth,
                                    zone.heightPercent,
                                )
                                currentX += newWidth
                            }

                            // Set inactive zones to 0 width
                            for (zone in columnInactive) {
                                result[zone.id] = ReflowedBounds(
                                    zone.xPercent,
                                    zone.yPercent,
                                    0f,
                                    zone.heightPercent,
                                )
                            }
                        }
                    }

                    // Step 3: Columns without any active zone give their height to the other columns,
                    // which are stacked from the top and grow proportionally to their own height.
                    val activeColumns = sortedColumns.filter { column -> column.any { it.id in activeZoneIds } }
                    val inactiveColumns = sortedColumns.filter { column -> column.none { it.id in activeZoneIds } }

                    // When no zone id matches an active id, every column is inactive and every
                    // zone collapses to zero.
                    if (inactiveColumns.isNotEmpty()) {
                        val freedHeight = inactiveColumns.map { column ->
                            column.maxOf { it.yPercent + it.heightPercent } - column.minOf { it.yPercent }
                        }.sum()
                        val activeColumnsTotalHeight = activeColumns.map { column ->
                            column.maxOf { it.yPercent + it.heightPercent } - column.minOf { it.yPercent }
                        }.sum()

                        val stacked = LinkedHashMap<String, ReflowedBounds>()
                        var currentY = 0f
                        for (column in activeColumns) {
                            val columnTop = column.minOf { it.yPercent }
                            val columnBottom = column.maxOf { it.yPercent + it.heightPercent }
                            val columnHeight = columnBottom - columnTop
                            // Freed height is split by column height. For example, active columns
                            // of 0.3 and 0.2 with 0.5 freed become 0.6 and 0.4, stacked at 0.0–0.6
                            // and 0.6–1.0.
                            val extraHeight = if (activeColumnsTotalHeight > 0f) {
                                columnHeight / activeColumnsTotalHeight * freedHeight
                            } else 0f
                            val newColumnHeight = columnHeight + extraHeight
                            // The whole column shifts so its top lands at currentY, and zones keep
                            // their vertical offsets inside it. Every zone in the column gets the
                            // same extraHeight rather than a share scaled to its own height.
                            val offsetY = currentY - columnTop
                            for (zone in column) {
                                // Step 2 wrote an entry for every zone of every column.
                                val bounds = result[zone.id]!!
                                stacked[zone.id] = ReflowedBounds(
                                    bounds.xPercent,
                                    bounds.yPercent + offsetY,
                                    bounds.widthPercent,
                                    bounds.heightPercent + extraHeight,
                                )
                            }
                            currentY += newColumnHeight
                        }

                        // Collapse columns that have no active zone
                        for (column in inactiveColumns) {
                            for (zone in column) {
                                stacked[zone.id] = ReflowedBounds(
                                    0f,
                                    0f,
                                    0f,
                                    0f,
                                )
                            }
                        }
                        stacked
                    } else {
                        result
                    }
                }
            } else {
                // This branch is reached only when there are no zones, and it yields an empty map.
                sortedZones.associate { zone ->
                    zone.id to ReflowedBounds(
                        zone.xPercent,
                        zone.yPercent,
                        zone.widthPercent,
                        zone.heightPercent,
                    )
                }
            }

            // Log reflowed bounds for debugging
            AppLogger.d("ZONE-REFLOW: Computed reflowed bounds: $boundsMap")
            boundsMap
        } else {
            // An empty active set means no reflow, not that every zone is hidden.
            AppLogger.d("ZONE-REFLOW: activeZoneIds empty, using original bounds")
            sortedZones.associate { zone ->
                zone.id to ReflowedBounds(
                    zone.xPercent,
                    zone.yPercent,
                    zone.widthPercent,
                    zone.heightPercent,
                )
            }
        }
    }

    // Animate bounds changes smoothly.
    val animatedBounds = sortedZones.associate { zone ->
        val target = reflowedBounds[zone.id] ?: ReflowedBounds(
            zone.xPercent,
            zone.yPercent,
            zone.widthPercent,
            zone.heightPercent,
        )
        val animSpec = tween<Float>(
            durationMillis = 400,
            easing = FastOutSlowInEasing,
        )
        // animateFloatAsState is positional in composition, so each animation's state follows the
        // zone's place in sortedZones.
        val x by animateFloatAsState(target.xPercent, animSpec, label = "x_${zone.id}")
        val y by animateFloatAsState(target.yPercent, animSpec, label = "y_${zone.id}")
        val w by animateFloatAsState(target.widthPercent, animSpec, label = "w_${zone.id}")
        val h by animateFloatAsState(target.heightPercent, animSpec, label = "h_${zone.id}")

        // Bounds are fractions of the container rather than 0–100 values. For example, w = 0.25 in
        // a 1920 px container measures 480 px.
        zone.id to AnimatedBounds(
            x = x,
            y = y,
            w = w,
            h = h,
        )
    }

    Layout(
        modifier = modifier,
        measurePolicy = { measurableList, constraints ->
            val totalWidth = constraints.maxWidth
            val totalHeight = constraints.maxHeight

            val placeables = measurableList.map { measureable ->
                val zone = sortedZones.firstOrNull { it.id == measureable.layoutId }!!
                val bounds = animatedBounds[zone.id]!!

                // The size is kept at least 1 px, because toInt truncation during the animation
                // tail can round down to 0.
                val zoneWidth = (totalWidth * bounds.w).toInt().coerceAtLeast(1)
                val zoneHeight = (totalHeight * bounds.h).toInt().coerceAtLeast(1)

                zone to measureable.measure(
                    Constraints.fixed(zoneWidth, zoneHeight)
                )
            }

            layout(totalWidth, totalHeight) {
                placeables.forEach { (zone, placeable) ->
                    val bounds = animatedBounds[zone.id]!!

                    // Positions are truncated to whole pixels, so adjacent zones can leave a gap
                    // of up to 1 px.
                    val x = (totalWidth * bounds.x).toInt()
                    val y = (totalHeight * bounds.y).toInt()
                    // Each zone is drawn in its own graphics layer
                    placeable.placeWithLayer(x, y, zIndex = zone.zIndex.toFloat()) { }
                }
            }
        },
        content = {
            sortedZones.forEach { zone ->
                val bounds = animatedBounds[zone.id]!!

                // Skip rendering entirely for collapsed zones (height or width ≈ 0).
                if (bounds.w <= 0.001f || bounds.h <= 0.001f) {
                    AppLogger.e("ZONE-REFLOW: Zone ${zone.id} collapsed to w=${bounds.w}, h=${bounds.h} — SKIPPING RENDER")
                    return@forEach
                }

                Box(
                    modifier = Modifier
                        .layoutId(zone.id)
                ) {
                    val content = zoneContent[zone.id]

                    // A zone without a content entry still gets an empty Box and takes up its
                    // space.
                    if (content != null) {
                        content()
                    }
                }
            }
        }
    )
}

/**
 * Animated zone bounds used internally for smooth transitions.
 */
private data class AnimatedBounds(
    val x: Float, val y: Float,
    val w: Float, val h: Float,
)
