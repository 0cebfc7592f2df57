package app.ui.component

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.media3.exoplayer.ExoPlayer
import app.playback.PlaybackState
import app.util.AppLogger
import io.brararen.domain.model.ZoneContentItem

/**
 * Helper to read settings state.
 */
@Suppress("NOTHING_TO_INLINE")
private inline fun readSettingsState(
    settingsState: State<PlaybackState>
): PlaybackState {
    return settingsState.value
}

/**
 * Helper to read zoneItem state.
 */
@Suppress("NOTHING_TO_INLINE")
private inline fun readZoneItem(
    state: State<ZoneContentItem>
): ZoneContentItem {
    return state.value
}

/**
 * Helper to read Int mutableState.
 */
@Suppress("NOTHING_TO_INLINE")
private inline fun readIntState(
    state: MutableState<Int>
): Int {
    return state.value
}

/**
 * Helper to read Map<String, Int> mutableState.
 */
@Suppress("NOTHING_TO_INLINE")
private inline fun readCountMap(
    state: MutableState<Map<String, Int>>
): Map<String, Int> {
    return state.value
}

/**
 * Helper to read a Float mutableState.
 */
@Suppress("NOTHING_TO_INLINE")
private inline fun readScaleXState(
    state: MutableState<Float>
): Float {
    return state.value
}

/**
 * Helper to read a Float mutableState.
 */
@Suppress("NOTHING_TO_INLINE")
private inline fun readScaleYState(
    state: MutableState<Float>
): Float {
    return state.value
}

/**
 * Helper to read currentItem state.
 */
@Suppress("NOTHING_TO_INLINE")
private inline fun readCurrentItem(
    state: State<ZoneContentItem>
): ZoneContentItem {
    return state.value
}

/**
 * Helper to read player state.
 */
@Suppress("NOTHING_TO_INLINE")
private inline fun readPlayer(
    state: State<ExoPlayer?>
): ExoPlayer? {
    return state.value
}

/**
 * Helper to get String value from State.
 */
@Suppress("NOTHING_TO_INLINE")
private inline fun readStringState(
    state: State<String>
): String {
    return state.value
}

/**
 * Helper to get ZoneContentItem value from MutableState.
 */
@Suppress("NOTHING_TO_INLINE")
private inline fun readZoneItemState(
    state: MutableState<ZoneContentItem?>
): ZoneContentItem? {
    return state.value
}

/**
 * Helper to get Float value from float MutableState.
 */
@Suppress("NOTHING_TO_INLINE")
private inline fun readOffsetState(
    state: MutableState<Float>
): Float {
    return state.value
}

/**
 * Helper to get ExoPlayer value from State.
 */
@Suppress("NOTHING_TO_INLINE")
private inline fun readPlayerState(
    state: State<ExoPlayer?>
): ExoPlayer? {
    return state.value
}

/**
 * Helper to get ZoneContentItem value from State.
 */
@Suppress("NOTHING_TO_INLINE")
private inline fun readItemState(
    state: State<ZoneContentItem?>
): ZoneContentItem? {
    return state.value
}

/**
 * Helper to get ExoPlayer value from State.
 */
@Suppress("NOTHING_TO_INLINE")
private inline fun readActivePlayer(
    state: State<ExoPlayer?>
): ExoPlayer? {
    return state.value
}

/**
 * Helper to get ExoPlayer value from State.
 */
@Suppress("NOTHING_TO_INLINE")
private inline fun readNextPlayer(
    state: State<ExoPlayer?>
): ExoPlayer? {
    return state.value
}

/**
 * Helper to get Boolean value of a flag state.
 */
@Suppress("NOTHING_TO_INLINE")
private inline fun getFlagValue(
    state: MutableState<Boolean>
): Boolean {
    return state.value
}

/**
 * Helper to set Boolean value of a flag state.
 */
@Suppress("NOTHING_TO_INLINE")
private inline fun setFlag(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

/**
 * Helper to get ExoPlayer value from holder state.
 */
@Suppress("NOTHING_TO_INLINE")
private inline fun readPlayerHolder(
    state: MutableState<ExoPlayer?>
): ExoPlayer? {
    return state.value
}

/**
 * Helper to set ExoPlayer value in holder state.
 */
@Suppress("NOTHING_TO_INLINE")
private inline fun setPlayerHolder(
    state: MutableState<ExoPlayer?>,
    player: ExoPlayer?
) {
    state.value = player
}

/**
 * Helper to set a Float mutableState.
 */
@Suppress("NOTHING_TO_INLINE")
private inline fun setFloatState(
    value: Float,
    state: MutableState<Float>
) {
    state.value = value
}

/**
 * Helper to set Boolean value of a flag state.
 */
@Suppress("NOTHING_TO_INLINE")
private inline fun updateFlag(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

/**
 * Helper to set a Float mutableState.
 */
@Suppress("NOTHING_TO_INLINE")
private inline fun updateFloatState(
    value: Float,
    state: MutableState<Float>
) {
    state.value = value
}

@Composable
fun getMultiscreenTransformModifier(
    zoneItem: ZoneContentItem,
    screenPosition: Int
): Modifier {
    AppLogger.logger.d("getMultiscreenTransformModifier: title=${zoneItem.title}, isMultiscreen=${zoneItem.isMultiscreen}, settings=${zoneItem.multiscreenSettings}, screenPosition=$screenPosition")
    if (zoneItem.isMultiscreen && zoneItem.multiscreenSettings != null) {
        val settings = zoneItem.multiscreenSettings!!
        // Branches are tried in a fixed order: absolute pixels, then position-based scale, then
        // scale or offset without a position, then the per-screen list. The pixel branch needs all
        // four values; if any is null, the item falls through to the later branches.
        if (settings.contentWidth != null &&
            settings.contentHeight != null &&
            settings.offsetXPx != null &&
            settings.offsetYPx != null
        ) {
            val width = settings.contentWidth!!
            val height = settings.contentHeight!!
            val offsetX = settings.offsetXPx!!
            val offsetY = settings.offsetYPx!!
            AppLogger.logger.d("🔍 CONTENT MULTISCREEN (ABSOLUTE): contentSize=${width}x${height}, offsetPx=($offsetX,$offsetY), screenPosition=$screenPosition")
            val density = LocalDensity.current
            // Pixel sizes become dp through the current density. PaddedLayoutMeasure therefore
            // gets dp sizes, while the offsets stay in pixels.
            val widthDp = with(density) { width.toDp() }
            val heightDp = with(density) { height.toDp() }
            // The keyed remember reuses one measure instance across recompositions and rebuilds it
            // only when a size or offset changes.
            val layout = remember(widthDp, heightDp, offsetX, offsetY) {
                PaddedLayoutMeasure(widthDp, heightDp, offsetX, offsetY)
            }
            return Modifier.layout(layout)
        }
        if (settings.position != null) {
            // A position mismatch returns an untransformed Modifier right away. It never reaches
            // the per-screen list, even when that list has an entry for this screen.
            if (settings.position != screenPosition) {
                AppLogger.logger.d("Simplified multiscreen position ${settings.position} does not match screen position $screenPosition")
                return Modifier
            }
            // Per-axis scale comes first, then the shared scale, then totalScale.
            val scaleX = settings.scaleX ?: settings.scale ?: settings.totalScale
            val scaleY = settings.scaleY ?: settings.scale ?: settings.totalScale
            // A missing offset counts as "0%", so that axis is not shifted. The parsed value is in
            // percentage points (50f, not 0.5f).
            val offsetXPercent = parsePercent(settings.offsetX ?: "0%")
            val offsetYPercent = parsePercent(settings.offsetY ?: "0%")
            AppLogger.logger.d("🔍 CONTENT MULTISCREEN SETTINGS (LEGACY): position=${settings.position}, scaleX=$scaleX, scaleY=$scaleY, offsetX=$offsetXPercent%, offsetY=$offsetYPercent%, screenPosition=$screenPosition")
            // Keyed on the resolved numbers, so the block is rebuilt only when one of them
            // changes.
            val transformBlock = remember(scaleX, scaleY, offsetXPercent, offsetYPercent) {
                LayerScaleOffsetBlock(scaleX, scaleY, offsetXPercent, offsetYPercent)
            }
            return Modifier.graphicsLayer(transformBlock)
        }
        // This branch runs only when there is no position and at least one scale or offset field
        // is set. It uses LayerScaleOffsetBlockAlt instead of the block used by the position
        // branch.
        if (settings.scale != null || settings.scaleX != null || settings.scaleY != null || settings.offsetX != null || settings.offsetY != null) {
            val scaleX = settings.scaleX ?: settings.scale ?: settings.totalScale
            val scaleY = settings.scaleY ?: settings.scale ?: settings.totalScale
            val offsetXPercent = parsePercent(settings.offsetX ?: "0%")
            val offsetYPercent = parsePercent(settings.offsetY ?: "0%")
            AppLogger.logger.d("🔍 CONTENT MULTISCREEN SETTINGS (LEGACY, no position): scaleX=$scaleX, scaleY=$scaleY, offsetX=$offsetXPercent%, offsetY=$offsetYPercent%, screenPosition=$screenPosition")
            val transformBlock = remember(scaleX, scaleY, offsetXPercent, offsetYPercent) {
                LayerScaleOffsetBlockAlt(scaleX, scaleY, offsetXPercent, offsetYPercent)
            }
            return Modifier.graphicsLayer(transformBlock)
        }
        // No per-item scale or offset: fall back to the per-screen configuration list
        val screenConfig = settings.screens.find { it.position == screenPosition }
        // The screen config itself is part of the remember key, so a different matching entry
        // rebuilds the block.
        if (screenConfig != null) {
            val offsetX = parsePercent(screenConfig.offsetX)
            val offsetY = parsePercent(screenConfig.offsetY)
            AppLogger.logger.d("Applying legacy multiscreen transform: position=$screenPosition, scale=${screenConfig.scale}, offsetX=$offsetX%, offsetY=$offsetY%")
            val transformBlock = remember(screenConfig, offsetX, offsetY) {
                ScreenConfigLayerBlock(screenConfig, offsetX, offsetY)
            }
            return Modifier.graphicsLayer(transformBlock)
        }
        // No branch matched, so the content is drawn without a transform.
        AppLogger.logger.w("No multiscreen config found for screen position $screenPosition")
    } else {
        // Single-screen items, and multiscreen items without settings, always get a plain
        // Modifier.
        AppLogger.logger.d("getMultiscreenTransformModifier: Returning Modifier - isMultiscreen=${zoneItem.isMultiscreen}, settings=${zoneItem.multiscreenSettings}")
    }
    return Modifier
}

/**
 * Removes every "%" and parses what remains as a percentage number, not a fraction. For example,
 * "12.5%" gives 12.5f and "-10%" gives -10f. Text that cannot be parsed is logged and gives 0f
 * instead of throwing.
 */
fun parsePercent(offset: String): Float {
    return try {
        offset.replace("%", "").toFloat()
    } catch (e: NumberFormatException) {
        AppLogger.logger.e(e, "Failed to parse percentage: $offset")
        0f
    }
}
