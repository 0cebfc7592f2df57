/*
 * Renders one playback zone from the flows of a ZonePlayerController. ZoneContainer collects the
 * current, next and outgoing items, the players and the ready signals, and stacks black-backed
 * layers for the incoming item, the video player views, multiscreen images and HTML, the item
 * still on display, and state overlays. A LaunchedEffect keyed on the current item id chooses a
 * cut, an HTML wait or a 500 ms crossfade and sets the shared foregroundAlpha and backgroundAlpha
 * that those layers read, while a second effect reveals a multiscreen item once the controller
 * reports its id. ZoneItemContent maps one item to an image, advert, web page or HTML package
 * view. getMultiscreenTransformModifier and parsePercent turn multiscreen settings into a layout
 * or graphics-layer transform that shows this screen's share of a wall-sized item.
 */
package app.ui.component

import android.content.Context
import android.view.LayoutInflater
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.doOnLayout
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import app.playback.PlaybackState
import app.playback.VideoCacheManager
import app.playback.ZonePlayerController
import app.util.AppLogger
import coil.compose.AsyncImage
import coil.request.ImageRequest
import io.brararen.BrararenApplication
import io.brararen.BuildConfig
import io.brararen.R
import io.brararen.domain.model.ContentItemType
import io.brararen.domain.model.FitMode
import io.brararen.domain.model.MediaType
import io.brararen.domain.model.MultiscreenSettings
import io.brararen.domain.model.ZoneContentItem
import io.brararen.service.ErrorLogCaptureService
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber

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

/**
 * Chooses the first transform the settings support, in this order: absolute pixel size and offset
 * (all four of contentWidth, contentHeight, offsetXPx and offsetYPx set), a legacy scale and
 * offset bound to a position, a legacy scale or offset with no position, and then the screens
 * entry matching screenPosition. Items that are not multiscreen, or have no settings, get the
 * plain Modifier. The remember calls sit inside these branches, so the remembered slots depend on
 * which branch runs, and each block is rebuilt only when its own keys change.
 */
@Composable
fun getMultiscreenTransformModifier(
    zoneItem: ZoneContentItem,
    screenPosition: Int
): Modifier {
    AppLogger.logger.d("getMultiscreenTransformModifier: title=${zoneItem.title}, isMultiscreen=${zoneItem.isMultiscreen}, settings=${zoneItem.multiscreenSettings}, screenPosition=$screenPosition")
    if (zoneItem.isMultiscreen && zoneItem.multiscreenSettings != null) {
        val settings = zoneItem.multiscreenSettings!!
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
            // Absolute sizes arrive in pixels and are converted to dp with the current density, so
            // at density 2.0 a contentWidth of 3840 becomes 1920.dp before it reaches
            // PaddedLayoutMeasure.
            val density = LocalDensity.current
            val widthDp = with(density) { width.toDp() }
            val heightDp = with(density) { height.toDp() }
            // Keyed on the converted sizes and the raw offsets, so a density change also rebuilds
            // the measure policy.
            val layout = remember(widthDp, heightDp, offsetX, offsetY) {
                PaddedLayoutMeasure(widthDp, heightDp, offsetX, offsetY)
            }
            return Modifier.layout(layout)
        }
        if (settings.position != null) {
            // A legacy item bound to another screen position gets no transform at all on this
            // screen and does not fall through to the later branches; for example, position 2 on
            // screen 1 returns the plain Modifier here.
            if (settings.position != screenPosition) {
                AppLogger.logger.d("Simplified multiscreen position ${settings.position} does not match screen position $screenPosition")
                return Modifier
            }
            // A per-axis scale wins, then the shared scale, then totalScale, so scaleX=2 with
            // scale=3 gives a scaleX of 2 and a scaleY of 3.
            val scaleX = settings.scaleX ?: settings.scale ?: settings.totalScale
            val scaleY = settings.scaleY ?: settings.scale ?: settings.totalScale
            // A missing offset is treated as the text 0%, which parsePercent turns into 0f.
            val offsetXPercent = parsePercent(settings.offsetX ?: "0%")
            val offsetYPercent = parsePercent(settings.offsetY ?: "0%")
            AppLogger.logger.d("🔍 CONTENT MULTISCREEN SETTINGS (LEGACY): position=${settings.position}, scaleX=$scaleX, scaleY=$scaleY, offsetX=$offsetXPercent%, offsetY=$offsetYPercent%, screenPosition=$screenPosition")
            val transformBlock = remember(scaleX, scaleY, offsetXPercent, offsetYPercent) {
                LayerScaleOffsetBlock(scaleX, scaleY, offsetXPercent, offsetYPercent)
            }
            return Modifier.graphicsLayer(transformBlock)
        }
        // Reached only when position is null. Any one of the five scale or offset fields is enough
        // to use the alternate legacy block, with the same fallbacks as the branch above.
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
        // find returns the first entry whose position equals screenPosition, so a later entry with
        // the same position is ignored.
        if (screenConfig != null) {
            val offsetX = parsePercent(screenConfig.offsetX)
            val offsetY = parsePercent(screenConfig.offsetY)
            AppLogger.logger.d("Applying legacy multiscreen transform: position=$screenPosition, scale=${screenConfig.scale}, offsetX=$offsetX%, offsetY=$offsetY%")
            val transformBlock = remember(screenConfig, offsetX, offsetY) {
                ScreenConfigLayerBlock(screenConfig, offsetX, offsetY)
            }
            return Modifier.graphicsLayer(transformBlock)
        }
        // Multiscreen settings that match none of the forms above fall through to the plain
        // Modifier after this warning.
        AppLogger.logger.w("No multiscreen config found for screen position $screenPosition")
    } else {
        AppLogger.logger.d("getMultiscreenTransformModifier: Returning Modifier - isMultiscreen=${zoneItem.isMultiscreen}, settings=${zoneItem.multiscreenSettings}")
    }
    return Modifier
}

/**
 * Removes every percent sign and parses the rest as a float, so 12.5% gives 12.5f and -5% gives
 * -5f. Text that still does not parse, such as abc%, is logged and yields 0f instead of throwing.
 */
fun parsePercent(offset: String): Float {
    return try {
        offset.replace("%", "").toFloat()
    } catch (e: NumberFormatException) {
        AppLogger.logger.e(e, "Failed to parse percentage: $offset")
        0f
    }
}

/**
 * Tells the zone player that its multiscreen item is on screen (cut in without a fade), so the
 * outgoing player is let go as it is once an HTML page has loaded.
 */
private fun ZonePlayerController.notifyMultiscreenShown() = signalHtmlReady()

// Part of the zone container file: renders one zone content item as the
// matching media view (video, image, advert, web page or HTML package).
@Composable
fun ZoneItemContent(
    item: ZoneContentItem,
    context: Context,
    isMultiscreenLayer: Boolean = false,
    isActive: Boolean = true,
    enableTransitions: Boolean = true,
    stretchToFill: Boolean = false, // Use FillBounds to stretch content into any aspect ratio
    onPageFinished: (() -> Unit)? = null,
    contentVersion: Int = 0,
    onContentError: ((String) -> Unit)? = null
) {
    // Video cache manager of the application, if it is available
    val videoCache = try {
        (context.applicationContext as BrararenApplication).videoCacheManager
    } catch (e: Exception) {
        // Any exception, such as the application context not being that application class, leaves
        // the cache null, and images then load straight from the URL.
        null
    }

    // The MIME type is checked before the item type, so any item whose mimeType starts with video/
    // or image/ is treated as video or image. Only items without such a MIME type fall back to
    // their ContentItemType, and anything left over is treated as IMAGE.
    val mediaType = when {
        item.mimeType?.startsWith("video/") == true -> MediaType.VIDEO
        item.mimeType?.startsWith("image/") == true -> MediaType.IMAGE
        item.type == ContentItemType.ADVERT -> MediaType.ADVERT
        item.type == ContentItemType.HTML_PACKAGE -> MediaType.HTML_PACKAGE
        item.type == ContentItemType.WEB_PAGE -> MediaType.WEB_PAGE
        // Default to IMAGE if the type is unknown
        else -> MediaType.IMAGE
    }
    
    // DEBUG: Log which content type is being selected
    AppLogger.logger.d("RenderContent: title=${item.title}, type=${item.type}, mimeType=${item.mimeType}, mediaType=$mediaType")

    when (mediaType) {
        MediaType.VIDEO -> {
            // Video items only take up the zone here
            Box(modifier = Modifier.fillMaxSize()) {
            }
        }
        MediaType.IMAGE -> {
            // The key together with remember(item.id) gives each image item fresh fallback and
            // error state, so a failure on one item does not carry the URL fallback or the error
            // banner over to the next.
            key(item.id) {
                var triedUrlFallback = remember(item.id) { mutableStateOf(false) }
                var hasImageError = remember(item.id) { mutableStateOf(false) }
                var errorText = remember(item.id) { mutableStateOf<String?>(null) }
                val zoneCacheManager = videoCache
                val normalizedUrl = item.url.orEmpty()
                val cachedFile = zoneCacheManager?.findCachedFile(normalizedUrl, isVideo = false)
                // The cached file is used first. Once triedUrlFallback is set, the source switches
                // to the URL string even if a cached file is still found, so the retry after
                // deleting a bad file loads from the URL.
                val imageSource: Any = if (triedUrlFallback.value) normalizedUrl else (cachedFile ?: normalizedUrl)
                // Determine ContentScale
                val contentScale = when {
                    // Precedence is stretchToFill, then isMultiscreenLayer, then the item's own fit mode,
                    // so callers can override per-item fit.
                    stretchToFill -> ContentScale.FillBounds
                    // The absolute multiscreen layers in ZoneContainer pass stretchToFill, so
                    // their image is stretched to fill the scaled box, while the legacy
                    // multiscreen layers get Fit. Any fit value not listed also falls back to Fit.
                    isMultiscreenLayer -> ContentScale.Fit
                    item.fit == io.brararen.domain.model.FitMode.COVER -> ContentScale.Crop
                    item.fit == io.brararen.domain.model.FitMode.CONTAIN -> ContentScale.Fit
                    item.fit == io.brararen.domain.model.FitMode.FILL -> ContentScale.FillBounds
                    item.fit == io.brararen.domain.model.FitMode.NONE -> ContentScale.None
                    else -> ContentScale.Fit
                }

                AppLogger.logger.d("AsyncImage start: ${item.title}, source=$imageSource, cacheHit=${cachedFile != null}, useUrlFallback=${triedUrlFallback.value}, url=${item.url}")

                // The error text is drawn over the image in the same centred Box, so the red error
                // painter and the message appear together.
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    AsyncImage(
                        model = ImageRequest.Builder(context)
                            .data(imageSource)
                            .crossfade(false)
                            // Strip the query string from the memory cache key
                            .memoryCacheKey(item.url?.substringBefore("?"))
                            .build(),
                        contentDescription = item.title,
                        modifier = Modifier.fillMaxSize(),
                        placeholder = ColorPainter(Color.DarkGray),
                        error = ColorPainter(Color.Red), // Visual indicator for loading errors
                        onLoading = {
                            AppLogger.logger.d("AsyncImage loading: ${item.title}, source=$imageSource")
                        },
                        onSuccess = {
                            AppLogger.logger.d("AsyncImage success: ${item.title}, source=$imageSource")
                            hasImageError.value = false
                            errorText.value = null
                        },
                        onError = { state ->
                            hasImageError.value = true
                            errorText.value = state.result.throwable.message ?: "Unknown image error"
                            AppLogger.logger.e(
                                state.result.throwable,
                                "AsyncImage FAILED: ${item.title}, source=$imageSource, url=${item.url}, cacheHit=${cachedFile != null}, useUrlFallback=${triedUrlFallback.value}, error=${errorText.value}"
                            )
                            // If a cached file fails to load, delete it and retry with the URL
                            // to bypass the cache.
                            if (!triedUrlFallback.value && cachedFile != null) {
                                 // This runs at most once per item. Setting the flag below makes
                                 // any later failure skip the deletion, and changing the flag
                                 // recomposes the image with the URL as its source.
                                 AppLogger.logger.w("Deleting invalid cached image and retrying from URL: $normalizedUrl")
                                 cachedFile.delete()
                                 triedUrlFallback.value = true
                            }
                        },
                        contentScale = contentScale
                    )

                    // onSuccess clears hasImageError, so a successful retry from the URL removes
                    // the banner left by the failed cached file.
                    if (hasImageError.value) {
                        Text(
                            text = errorText.value ?: "Image load failed",
                            color = Color.White,
                            fontSize = 12.sp,
                            modifier = Modifier
                                .padding(16.dp)
                                .background(Color.Black.copy(alpha = 0.8f))
                                .padding(8.dp)
                        )
                    }
                }
            }
        }
        MediaType.ADVERT -> {
             AdvertView(
                 url = item.url ?: "",
                 modifier = Modifier.fillMaxSize(),
                 fitMode = item.fit
             )
        }
        MediaType.WEB_PAGE -> {
            val webUrl = item.url
            // isNullOrEmpty treats a null URL and an empty URL alike, and both go to the error
            // branch.
            if (!webUrl.isNullOrEmpty()) {
                // contentVersion is part of the key so a new version of the same item gets a
                // separate WebPageView. Changing contentVersion recreates the view.
                key("${item.id}_$contentVersion") {
                    // A missing timeout defaults to 15,000 ms. The item's timeout is converted
                    // with toLong, so 8000 becomes 8000L. Load errors report item.id through
                    // onContentError.
                    WebPageView(
                        url = webUrl,
                        modifier = Modifier.fillMaxSize(),
                        fitMode = item.fit,
                        headers = item.headers,
                        timeoutMs = item.timeoutMs?.toLong() ?: 15_000L,
                        refreshIntervalMs = item.refreshIntervalMs,
                        onLoaded = onPageFinished,
                        onError = { onContentError?.invoke(item.id) }
                    )
                }
            } else {
                // WEB_PAGE item with no URL — nothing to display; notify the callback immediately
                AppLogger.logger.e("ZoneContainer: WEB_PAGE item has no url: ${item.title}")
                // Keying on item.id fires onContentError once per item rather than on every
                // recomposition, so the zone can move past the empty entry.
                LaunchedEffect(item.id) { onContentError?.invoke(item.id) }
            }
        }
        MediaType.HTML_PACKAGE -> {
            val localPath = item.localHtmlPath
            AppLogger.logger.d("ZoneContainer: HTML_PACKAGE type, localPath=$localPath")
            // Only whether the local path is null is checked here.
            if (localPath != null) {
                // Audio is always muted, and playback follows isActive, which ZoneContainer sets
                // either from the incoming layer reaching full opacity or from the controller's
                // isPlaying flow. The three positional arguments after onLoaded fill
                // HtmlPackageView's next parameters in order.
                HtmlPackageView(
                    localHtmlPath = localPath,
                    modifier = Modifier.fillMaxSize(),
                    fitMode = item.fit,
                    muted = true,
                    onLoaded = onPageFinished,
                    false,
                    null,
                    null,
                    playing = isActive
                )
            } else {
                // With no local path, a placeholder message is shown in place of the package, and
                // onContentError is not called.
                AppLogger.logger.e("ZoneContainer: HTML package localPath is null!")
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(text = "HTML package not available", color = Color.White, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
        else -> {
            // Unknown type
        }
    }
}

/**
 * Composes a full-size black Box whose children are drawn in order, so later layers sit on top:
 * status text, the incoming non-video item, the video PlayerViews, the current and outgoing
 * multiscreen images, multiscreen HTML, the displayed non-multiscreen item, and then the
 * playback-state, debug and badge overlays. backgroundAlpha fades the incoming item and
 * foregroundAlpha fades the item still on display; both are set by the transition effect.
 * screenPosition selects this screen's legacy multiscreen transform.
 */
@Composable
fun ZoneContainer(
    zonePlayer: ZonePlayerController,
    modifier: Modifier = Modifier,
    screenPosition: Int = 1,
    enableTransitions: Boolean = true,
    enableDebugging: Boolean = false
) {
	// This log runs on every recomposition of the container, not only on the first.
	Timber.d("ZoneContainer composed: zoneId=${zonePlayer.zone.id}, zoneName=${zonePlayer.zone.name}, screenPosition=$screenPosition, enableDebugging=$enableDebugging")
	val context = LocalContext.current
	// Both the State objects and the delegated values are kept. The State objects go to the
	// preload and retry helpers, so those helpers can read the latest value when they run rather
	// than the value captured at launch.
	val playbackState = zonePlayer.state.collectAsState()
	val playerState by playbackState
	val currentContentState = zonePlayer.currentContent.collectAsState()
	val currentContent by currentContentState
	
	// Services are not available in preview mode or before the application has set them up
	val errorLogCaptureService: ErrorLogCaptureService? = if (LocalInspectionMode.current) {
		null
	} else {
		// A failed cast or any other exception gives null. A null service hides the error-log
		// buttons in the debug overlay and is passed as null to the retry helper.
		try {
			(context.applicationContext as BrararenApplication).errorLogCaptureService
		} catch (e: Exception) {
			null
		}
	}
	// The same guard with the condition inverted: the cache is only looked up outside inspection
	// mode, and it is passed to the preload helper whether or not it is null.
	val videoCacheManager: VideoCacheManager? = if (!LocalInspectionMode.current) {
		try {
			(context.applicationContext as BrararenApplication).videoCacheManager
		} catch (e: Exception) {
			null
		}
	} else {
		null
	}
	// This scope is tied to the composition, so the reveal animation and the debug buttons'
	// coroutines are cancelled when the container leaves the composition.
	val coroutineScope = rememberCoroutineScope()
	
	// State for current display content with transition support
	var currentDisplayContent by remember { mutableStateOf<ZoneContentItem?>(null) }
	// A crossfade moves foregroundAlpha and backgroundAlpha in opposite directions between 0 and
	// 1.
	var foregroundAlpha by remember { mutableStateOf(1f) }
	var backgroundAlpha by remember { mutableStateOf(1f) }
	// Stays true until the transition effect handles its first item, so the first ordinary item
	// appears at once instead of fading in from an empty zone.
	var isFirstItem by remember { mutableStateOf(true) }
	val remainingSeconds by remember { mutableStateOf(0) }
	
	// Track retry attempts for errors
	val contentRetryAttempts = remember { mutableStateOf<MutableMap<String, Int>>(mutableMapOf()) }
	val retryCounts by contentRetryAttempts
	
	// Viewport and grid dimensions reported by the multiscreen layout
	var containerWidth by remember { mutableStateOf(0f) }
	var containerHeight by remember { mutableStateOf(0f) }
	var gridWidthDp by remember { mutableStateOf(0f) }
	var gridHeightDp by remember { mutableStateOf(0f) }
	val contentScale by remember { mutableStateOf(0f) }
	
	// nextContent comes from contentFlow and is used for preloading and logging. A non-null
	// outgoingPlayer makes the dual-player views follow foregroundAlpha.
	val nextContentState = zonePlayer.contentFlow.collectAsState()
	val nextContent by nextContentState
	val outgoingPlayer by zonePlayer.playerStateFlow.collectAsState()
	val isPlaying by zonePlayer.isPlaying.collectAsState()
	// multiscreenReadyId is the content id the controller reports on eventFlow; it drives the
	// reveal effect below.
	val multiscreenReadyId by zonePlayer.eventFlow.collectAsState()
	// contentVersion from refreshFlow is passed to the current-item layers, so a web page gets a
	// new view when the version changes.
	val contentVersion by zonePlayer.refreshFlow.collectAsState()
	
	// Pre-cache the upcoming item
	LaunchedEffect(nextContent?.id) {
		// Keyed on the next item's id, so the helper runs again only when the upcoming item
		// changes, and any run still in progress is cancelled at that point.
		ZoneImagePreloadCoroutine(videoCacheManager, context, nextContentState)()
	}
	
	val isPreRenderingHtml by remember { mutableStateOf(false) }
	// Stays 0 until the controller reports the current multiscreen item ready. Until then it hides
	// multiscreen images and, in multiscreen layout, the dual-player video.
	var multiscreenRevealAlpha by remember { mutableStateOf(0f) }
	// Set by the onPageFinished callbacks of the HTML and web layers and polled by the transition
	// effect.
	var htmlPageReady by remember { mutableStateOf(false) }
	// Records whether the shown item is HTML or a web page. This flag is needed because the HTML
	// path leaves currentDisplayContent on the old item.
	var displayIsHtml by remember { mutableStateOf(false) }
	
	// Transition between the displayed item and the incoming one
	LaunchedEffect(currentContent?.id) {
		// The effect restarts for each new id and cancels any crossfade or HTML wait still running
		// for the previous item, so the alphas may stay mid-fade until the new run sets them. A
		// null item changes nothing.
		val incoming = currentContent ?: return@LaunchedEffect
		val isFullscreenZone = zonePlayer.zone.id == "fullscreen-zone" || zonePlayer.zone.name == "Fullscreen Zone"
		// Reset before any wait, so the polling loops only react to a callback from the new page
		// and not to one left over from the previous item.
		htmlPageReady = false
		// A zone matching the fullscreen id or name always snaps to the new item and skips every
		// rule below, including the multiscreen notification.
		if (isFullscreenZone) {
			currentDisplayContent = incoming
			foregroundAlpha = 1f
			isFirstItem = false
			Timber.d("Instant snap: ${incoming.title}")
			return@LaunchedEffect
		}
		val incomingIsVideo = incoming.mimeType?.startsWith("video/") == true
		val outgoingIsVideo = currentDisplayContent?.mimeType?.startsWith("video/") == true
		val incomingIsHtml = incoming.type == ContentItemType.HTML_PACKAGE || incoming.type == ContentItemType.WEB_PAGE
		val outgoingIsHtml = displayIsHtml
		Timber.d("TRANSITION: incoming=$incomingIsVideo, outgoing=$outgoingIsVideo, incomingHtml=$incomingIsHtml, outgoingHtml=$outgoingIsHtml")
		// Leaving HTML always cuts at once, even when the next item is multiscreen; a multiscreen
		// item still triggers notifyMultiscreenShown.
		if (outgoingIsHtml && !incomingIsHtml) {
			Timber.d("Instant cut from HTML: \u2192 ${incoming.title}")
			currentDisplayContent = incoming
			foregroundAlpha = 1f
			backgroundAlpha = 1f
			displayIsHtml = false
			if (incoming.isMultiscreen) {
				zonePlayer.notifyMultiscreenShown()
			}
			return@LaunchedEffect
		}
		// Multiscreen items never crossfade. The old item stays visible only when it was itself a
		// multiscreen image; otherwise foregroundAlpha hides it. currentDisplayContent is not set
		// here, because the reveal effect sets it when the controller reports the id ready.
		if (incoming.isMultiscreen) {
			val old = currentDisplayContent
			val oldIsMultiscreenImage = old != null && old.isMultiscreen && old.mimeType?.startsWith("image/") == true
			if (!oldIsMultiscreenImage) {
				foregroundAlpha = 0f
			}
			backgroundAlpha = 1f
			isFirstItem = false
			zonePlayer.notifyMultiscreenShown()
			Timber.d("SYNC-UI: Straight cut to multiscreen (no transition): ${incoming.title}, oldIsMsImage=$oldIsMultiscreenImage, fg=$foregroundAlpha")
			if (!incomingIsHtml) {
				return@LaunchedEffect
			}
			Timber.d("SYNC-UI: Waiting for multiscreen HTML package ready: ${incoming.title}")
			var waited = 0
			// Polls every 10 ms for up to 5000 ms of counted delay, which is about 500 checks.
			// Each delay lasts at least 10 ms, so the real wait can be longer. A page that never
			// calls back is treated as ready once the limit is reached.
			while (!htmlPageReady && waited < 5000) {
				delay(10L)
				waited += 10
			}
			Timber.d("SYNC-UI: Multiscreen HTML package ready after ${waited}ms: ${incoming.title}")
			return@LaunchedEffect
		}
		// Reached for the first item that is neither multiscreen nor coming after HTML. It is
		// shown at full opacity with no fade.
		if (isFirstItem) {
			isFirstItem = false
			currentDisplayContent = incoming
			foregroundAlpha = 1f
			backgroundAlpha = 1f
			Timber.d("First item primed: ${incoming.title}")
			return@LaunchedEffect
		}
		// This branch and the next both cut straight to the video with both alphas at 1; the first
		// differs only in its log text.
		if (incomingIsVideo && outgoingIsVideo) {
			Timber.d("Instant cut (video\u2192video): ${currentDisplayContent?.title} \u2192 ${incoming.title}")
			currentDisplayContent = incoming
			foregroundAlpha = 1f
			backgroundAlpha = 1f
			displayIsHtml = false
			return@LaunchedEffect
		}
		if (incomingIsVideo) {
			Timber.d("Instant cut (to video): ${currentDisplayContent?.title} \u2192 ${incoming.title}")
			currentDisplayContent = incoming
			foregroundAlpha = 1f
			backgroundAlpha = 1f
			displayIsHtml = false
			return@LaunchedEffect
		}
		// For HTML or a web page, currentDisplayContent keeps the old item while the incoming
		// layer loads underneath. After the page reports ready, or once the limit passes,
		// foregroundAlpha hides the old item, displayIsHtml is set and signalHtmlReady is called.
		if (incomingIsHtml) {
			Timber.d("Waiting for HTML package ready: ${incoming.title}")
			// When coming from a video, foregroundAlpha is forced to 1 for the wait, so layers
			// that read it keep the old picture visible until the page is ready.
			if (outgoingIsVideo) {
				foregroundAlpha = 1f
			}
			var waited = 0
			while (!htmlPageReady && waited < 5000) {
				delay(10L)
				waited += 10
			}
			Timber.d("HTML onPageFinished=$htmlPageReady after ${waited}ms")
			foregroundAlpha = 0f
			backgroundAlpha = 1f
			displayIsHtml = true
			zonePlayer.signalHtmlReady()
			Timber.d("HTML instant cut complete: ${incoming.title}")
			return@LaunchedEffect
		}
		// A change from video to any other non-HTML item is a cut without fading.
		if (outgoingIsVideo) {
			Timber.d("Instant cut (video\u2192image): ${currentDisplayContent?.title} \u2192 ${incoming.title}")
			currentDisplayContent = incoming
			foregroundAlpha = 1f
			backgroundAlpha = 1f
			displayIsHtml = false
			return@LaunchedEffect
		}
		// The remaining case, one non-video, non-HTML item replacing another, crossfades over 500
		// ms in steps of about 16 ms. Progress is elapsed time divided by the duration, so at 250
		// ms both alphas are 0.5. backgroundAlpha starts at 0, so the incoming layer begins
		// hidden.
		backgroundAlpha = 0f
		Timber.d("Crossfade start: ${currentDisplayContent?.title} \u2192 ${incoming.title}")
		val startTime = System.currentTimeMillis()
		val duration = 500L
		while (System.currentTimeMillis() - startTime < duration) {
			val progress = ((System.currentTimeMillis() - startTime).toFloat() / duration).coerceIn(0f, 1f)
			foregroundAlpha = 1f - progress
			backgroundAlpha = progress
			delay(16L)
		}
		// The final values are set after the loop because the last step can stop short of a
		// progress of 1.
		foregroundAlpha = 0f
		backgroundAlpha = 1f
		Timber.d("Crossfade complete. Now showing: ${incoming.title}")
		// After one more frame, the displayed item becomes the incoming one and foregroundAlpha
		// returns to 1. Both layers now draw the same item, so the swap is not visible.
		delay(16L)
		currentDisplayContent = incoming
		foregroundAlpha = 1f
		Timber.d("Foreground primed with: ${incoming.title}")
	}
	
	// Reveal multiscreen content once the sync group reports it ready
	LaunchedEffect(multiscreenReadyId) {
		// Only an id that matches a multiscreen current item reveals it. The reveal layers go to
		// 1, the previous foreground is hidden, and currentDisplayContent catches up with
		// currentContent, which removes the outgoing multiscreen image layer. A null id hides the
		// reveal layers; any other id leaves everything as it is.
		val content = currentContent
		if (multiscreenReadyId != null && content != null && content.isMultiscreen && multiscreenReadyId == content.id) {
			multiscreenRevealAlpha = 1f
			foregroundAlpha = 0f
			backgroundAlpha = 1f
			currentDisplayContent = content
			displayIsHtml = content.type == ContentItemType.HTML_PACKAGE || content.type == ContentItemType.WEB_PAGE
			Timber.d("SYNC-UI: Straight cut reveal for multiscreen: ${content.title}")
		} else if (multiscreenReadyId == null) {
			multiscreenRevealAlpha = 0f
		}
	}
	
	// On an error: report it, retry with backoff and skip the item after three attempts
	LaunchedEffect(playerState) {
		// Keyed on playerState, so the helper restarts on every state change, not only on errors,
		// and any previous run is cancelled. It receives the State objects and the shared retry
		// map rather than their current values.
		RetryZoneContentCoroutine(errorLogCaptureService, zonePlayer, playbackState, currentContentState, coroutineScope, contentRetryAttempts).invoke()
	}
	
	Timber.d("ZoneContainer: state=$playerState, display=${currentDisplayContent?.title}, next=${nextContent?.title}, fg=$foregroundAlpha")
	
	Box(
		modifier = modifier
			.fillMaxSize()
			.background(Color.Black)
			.graphicsLayer {
				// Clipping is left off for this layer, so scaled multiscreen content is not cut to
				// the zone's bounds here.
				clip = false
			},
		contentAlignment = Alignment.TopStart
	) {
		// A build-time flag. When set, the state and current title are drawn, with a red
		// background and the error appended while in the Error state.
		if (BuildConfig.SHOW_PLAYLIST_INFO) {
			// Show current state and content info with error details
			val isError = playerState is PlaybackState.Error
			val errorText = if (isError) {
				"\nERROR: ${(playerState as PlaybackState.Error).error}"
			} else ""
			
			Box(
				modifier = Modifier
					.align(Alignment.TopStart)
					.background(if (isError) Color.Red.copy(alpha = 0.8f) else Color.Transparent)
					.padding(4.dp)
			) {
				Text(
					text = "State: $playerState\nContent: ${currentContent?.title ?: "None"}$errorText",
					color = if (isError) Color.White else Color.Yellow,
					fontSize = 12.sp
				)
			}
		}
		
		// isVideo and isMultiscreen describe the current item and decide whether the dual-player
		// branch uses the multiscreen layout.
		val isVideo = currentContent?.mimeType?.startsWith("video/") == true
		val displayIsVideo = currentDisplayContent?.mimeType?.startsWith("video/") == true
		val displayIsMultiscreen = currentDisplayContent?.isMultiscreen
		val isMultiscreen = currentContent?.isMultiscreen == true
		
		// Incoming non-video layer, faded in by backgroundAlpha
		currentContent?.let { item ->
			val itemIsVideo = item.mimeType?.startsWith("video/") == true
			val isHtml = item.type == ContentItemType.HTML_PACKAGE
			val isWebPage = item.type == ContentItemType.WEB_PAGE
			val isStandaloneWebPage = isWebPage && (!item.isMultiscreen || item.multiscreenSettings == null)
			// Videos and multiscreen HTML are drawn by the dedicated layers below
			if (!itemIsVideo && (!item.isMultiscreen || isHtml || isStandaloneWebPage) && (!isHtml || !item.isMultiscreen)) {
				key(item.id) {
					val transformModifier = if (isHtml && item.isMultiscreen && item.multiscreenSettings != null) {
						getMultiscreenTransformModifier(item, screenPosition)
					} else {
						Modifier
					}
					Box(
						modifier = Modifier
							.fillMaxSize()
							.graphicsLayer { alpha = backgroundAlpha }
							.then(transformModifier)
					) {
						Box(
							modifier = Modifier
								.fillMaxSize()
								.background(Color.Black)
						) {
							// An HTML package plays only once the incoming layer is fully opaque;
							// during a crossfade, for example at backgroundAlpha 0.5, isActive is
							// false.
							val isVisible = backgroundAlpha >= 1f
							// The page callback sets the flag that the transition effect polls
							// before it hides the old item.
							val onPageFinished: (() -> Unit)? = if (isHtml || isWebPage) {
								{ htmlPageReady = true }
							} else {
								null
							}
							// Load errors report the item id to the controller through
							// setScreenId.
							ZoneItemContent(
								item,
								context,
								isActive = isVisible,
								enableTransitions = enableTransitions,
								onPageFinished = onPageFinished,
								contentVersion = contentVersion,
								onContentError = { id -> zonePlayer.setScreenId(id) }
							)
						}
					}
				}
			}
		}
		
		// The controller decides between one PlayerView bound to the active player and two views
		// that alternate between two players.
		if (zonePlayer.isSinglePlayerMode()) {
			val player by zonePlayer.activePlayerFlow.collectAsState()
			val activeContent by zonePlayer.currentContent.collectAsState()
			val playerViewState = remember { mutableStateOf<PlayerView?>(null) }
			// Black cover over the video until the new player is attached
			val revealAlpha = remember(player) { Animatable(1f) }
			
			// Keyed on the player and on whether the active item is a video. For video, the player
			// is attached only after the view has been laid out (at once if it already is), and
			// then the cover snaps to 1 and animates to 0 in the composition scope. For other
			// items, the view gets the current player, possibly null, with no animation.
			LaunchedEffect(player, activeContent?.mimeType?.startsWith("video/") == true) {
				val view = playerViewState.value
				val exoPlayer = player
				val isVideoContent = activeContent?.mimeType?.startsWith("video/") == true
				if (view != null && exoPlayer != null && isVideoContent) {
					view.doOnLayout {
						view.player = exoPlayer
						coroutineScope.launch {
							revealAlpha.snapTo(1f)
							revealAlpha.animateTo(0f)
						}
					}
				} else if (view != null) {
					view.player = exoPlayer
				}
			}
			
			val isVideoContent = activeContent?.mimeType?.startsWith("video/") == true
			// The view is transparent unless the active item is a video that is not HTML or a web
			// page.
			val videoAlpha = if (activeContent?.type != ContentItemType.HTML_PACKAGE &&
				activeContent?.type != ContentItemType.WEB_PAGE && isVideoContent) 1f else 0f
			// Multiscreen settings apply only to multiscreen video; every other item leaves the
			// view untransformed.
			val settings: MultiscreenSettings? = if (isVideoContent && activeContent?.isMultiscreen == true) {
				activeContent?.multiscreenSettings
			} else {
				null
			}
			val hasAbsoluteLayout = settings?.contentWidth != null && settings.contentHeight != null &&
				settings.offsetXPx != null && settings.offsetYPx != null
			
			Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
				key(zonePlayer.zone.id + "_single") {
					AndroidView(
						factory = { ctx ->
							val view = LayoutInflater.from(ctx).inflate(R.layout.player_view_texture, null) as PlayerView
							playerViewState.value = view
							view
						},
						modifier = Modifier.fillMaxSize(),
						update = { pv ->
							pv.alpha = videoAlpha
							if (settings != null && hasAbsoluteLayout) {
								// The view fills its bounds exactly and is then scaled from its
								// top-left corner to the full content size and shifted by this
								// screen's offset. For content 5760x1080, a 1920x1080 view and
								// offsetXPx 1920, scaleX is 3, scaleY is 1 and translationX is
								// -1920, which leaves the middle third visible.
								pv.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
								pv.pivotX = 0f
								pv.pivotY = 0f
								// Scale the view to the full wall size and shift it to this screen's region
								val applyTransform = {
									pv.scaleX = settings.contentWidth!!.toFloat() / pv.width
									pv.scaleY = settings.contentHeight!!.toFloat() / pv.height
									pv.translationX = -settings.offsetXPx!!.toFloat()
									pv.translationY = -settings.offsetYPx!!.toFloat()
								}
								// Before the first layout the width is 0, and dividing by it would
								// give an infinite scale, so the transform waits for doOnLayout.
								if (pv.width <= 0) {
									pv.doOnLayout { applyTransform() }
								} else {
									applyTransform()
								}
							} else {
								// Resets the view to FIT with identity scale and translation and a
								// centred pivot. This undoes any earlier multiscreen transform,
								// because the same view is reused across items.
								pv.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
								pv.scaleX = 1f
								pv.scaleY = 1f
								pv.pivotX = pv.width / 2f
								pv.pivotY = pv.height / 2f
								pv.translationX = 0f
								pv.translationY = 0f
							}
						}
					)
				}
				// The cover follows revealAlpha only for video; for any other item it is
				// transparent.
				Box(
					modifier = Modifier
						.fillMaxSize()
						.alpha(if (isVideoContent) revealAlpha.value else 0f)
						.background(Color.Black)
				)
			}
		} else {
			// Two player views that alternate between the A and B players
			val playerA by zonePlayer.activePlayerFlow.collectAsState()
			// playerB is read from errorFlow. The effect further down binds the two players to the
			// two PlayerViews.
			val playerB by zonePlayer.errorFlow.collectAsState()
			var showFirstView by remember { mutableStateOf(true) }
			var lastPlayer by remember { mutableStateOf<ExoPlayer?>(null) }
			
			// Switches the visible view when playerA changes to a different non-null instance
			// while playerB exists. The check compares by identity with the player seen in the
			// previous composition, so going from A=p1 to A=p2 flips showFirstView once.
			if (lastPlayer != null && playerA != null && lastPlayer !== playerA && playerB != null) {
				showFirstView = !showFirstView
			}
			// Updated on every composition, so the next comparison uses the player just seen.
			lastPlayer = playerA
			val effectivePlayer = outgoingPlayer ?: playerA
			
			// The multiscreen layout is used only for a multiscreen video that has settings, and
			// only while there is no outgoing player.
			val useMultiscreenLayout = if (isVideo && isMultiscreen) {
				currentContent?.multiscreenSettings != null && outgoingPlayer == null
			} else {
				false
			}
			// HTML and web items hide both views. Otherwise the visible view follows
			// foregroundAlpha while an outgoing player exists, multiscreenRevealAlpha in
			// multiscreen layout, backgroundAlpha for other videos, and 0 for items that are not
			// video.
			val videoAlpha = if (currentContent?.type != ContentItemType.HTML_PACKAGE) {
				if (currentContent?.type != ContentItemType.WEB_PAGE) {
					if (outgoingPlayer != null) {
						foregroundAlpha
					} else if (useMultiscreenLayout) {
						multiscreenRevealAlpha
					} else if (isVideo) {
						backgroundAlpha
					} else {
						0f
					}
				} else {
					0f
				}
			} else {
				0f
			}
			// Only the view chosen by showFirstView gets videoAlpha; the other stays at 0 while it
			// holds playerB.
			val alphaA = if (showFirstView) videoAlpha else 0f
			val alphaB = if (!showFirstView) videoAlpha else 0f
			val settings: MultiscreenSettings? = if (useMultiscreenLayout) {
				currentContent!!.multiscreenSettings!!
			} else {
				null
			}
			val contentWidth = settings?.contentWidth
			val contentHeight = settings?.contentHeight
			val offsetXPx = settings?.offsetXPx
			val offsetYPx = settings?.offsetYPx
			val hasAbsoluteLayout = contentWidth != null && contentHeight != null && offsetXPx != null && offsetYPx != null
			// Each offset comes from the item's own value, then from the first screens entry, then
			// 0. removeSuffix drops one trailing percent sign, and text that cannot be parsed
			// becomes 0 without logging, unlike parsePercent.
			val offsetXPercent = settings?.offsetX?.removeSuffix("%")?.toFloatOrNull()
				?: settings?.screens?.takeIf { it.isNotEmpty() }?.firstOrNull()?.offsetX?.removeSuffix("%")?.toFloatOrNull()
				?: 0f
			val offsetYPercent = settings?.offsetY?.removeSuffix("%")?.toFloatOrNull()
				?: settings?.screens?.takeIf { it.isNotEmpty() }?.firstOrNull()?.offsetY?.removeSuffix("%")?.toFloatOrNull()
				?: 0f
			
			BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
				val viewportWidth = maxWidth
				val viewportHeight = maxHeight
				val density = LocalDensity.current.density
				val gridWidth = settings?.gridWidth
				val gridHeight = settings?.gridHeight
				// The aspect is width divided by height. It is null when either value is missing
				// or the height is not positive; for a 5760 by 1080 grid it is about 5.33.
				val gridAspect = if (gridWidth != null && gridHeight != null && gridHeight > 0) {
					gridWidth.toFloat() / gridHeight
				} else {
					null
				}
				// The legacy scale falls back to totalScale and then to 1.
				val scale = settings?.scale ?: settings?.totalScale ?: 1f
				// Written on each measure pass. The grid sizes fall back to the viewport size when
				// the grid is unknown.
				containerWidth = viewportWidth.value
				containerHeight = viewportHeight.value
				gridWidthDp = gridWidth?.toFloat() ?: viewportWidth.value
				gridHeightDp = gridHeight?.toFloat() ?: viewportHeight.value
				if (useMultiscreenLayout) {
					val mode = if (hasAbsoluteLayout) "ABSOLUTE" else "LEGACY"
					Timber.d("MULTISCREEN CONTAIN: viewport=${viewportWidth.value}x${viewportHeight.value} grid=${gridWidth}x$gridHeight mode=$mode contentSize=${contentWidth}x$contentHeight offsetPx=($offsetXPx,$offsetYPx) scale=$scale offset=($offsetXPercent%,$offsetYPercent%) density=$density")
				}
				
				Box(
					modifier = Modifier
						.fillMaxSize()
						.background(Color.Black),
					contentAlignment = Alignment.TopStart
				) {
					val layerScaleY: Float
					val layerScaleX: Float
					val translateX: Float
					val isAbsolute: Boolean
					val translateY: Float
					// Absolute mode expresses the content size as a ratio of the viewport in
					// pixels, so a 1920-pixel viewport with contentWidth 5760 gives a layerScaleX
					// of 3. These values are applied to the PlayerViews themselves, not to a
					// Compose layer.
					if (useMultiscreenLayout && hasAbsoluteLayout) {
						val widthPx = with(LocalDensity.current) { viewportWidth.toPx() }
						val heightPx = with(LocalDensity.current) { viewportHeight.toPx() }
						layerScaleX = contentWidth!! / widthPx
						layerScaleY = contentHeight!! / heightPx
						translateX = offsetXPx!!.toFloat()
						translateY = offsetYPx!!.toFloat()
						isAbsolute = true
					} else {
						layerScaleX = 1f
						translateX = 0f
						isAbsolute = false
						translateY = 0f
						layerScaleY = 1f
					}
					
					// Legacy mode with a known grid aspect: the layer is as wide as the viewport
					// and as tall as that width divided by the aspect. It is then scaled from its
					// top-left corner and shifted by a percentage of the viewport, so at 1920
					// pixels an offset of 50% moves it 960 pixels left. Every other case, absolute
					// mode included, fills the viewport.
					val layerModifier = if (useMultiscreenLayout && !isAbsolute && gridAspect != null) {
						Modifier
							.size(viewportWidth, viewportWidth / gridAspect)
							.graphicsLayer {
								transformOrigin = TransformOrigin(0f, 0f)
								scaleX = scale
								scaleY = scale
								translationX = -(offsetXPercent / 100f) * viewportWidth.toPx()
								translationY = -(offsetYPercent / 100f) * viewportHeight.toPx()
							}
					} else {
						Modifier.fillMaxSize()
					}
					
					Box(modifier = Modifier.then(layerModifier)) {
						Box(modifier = Modifier.fillMaxSize()) {
							val playerViewA = remember { mutableStateOf<PlayerView?>(null) }
							val playerViewB = remember { mutableStateOf<PlayerView?>(null) }
							
							// The visible view always holds playerA. When showFirstView is false,
							// the players are swapped so that playerA goes to view B, and the
							// hidden view holds playerB.
							LaunchedEffect(showFirstView, playerA, playerB) {
								if (showFirstView) {
									playerViewA.value?.player = playerA
									playerViewB.value?.player = playerB
								} else {
									playerViewA.value?.player = playerB
									playerViewB.value?.player = playerA
								}
							}
							
							// The views are keyed by zone id, so a different zone inflates new
							// views. Each factory stores its view for the binding effect.
							key(zonePlayer.zone.id + "_a") {
								AndroidView(
									factory = { ctx ->
										val view = LayoutInflater.from(ctx).inflate(R.layout.player_view_texture, null) as PlayerView
										playerViewA.value = view
										view
									},
									modifier = Modifier.fillMaxSize(),
									update = { pv ->
										pv.alpha = alphaA
										if (useMultiscreenLayout && isAbsolute) {
											// Both views get the same transform and differ only in
											// alpha. The pivot is the top-left corner, so scale
											// and translation line up with the pixel offsets.
											pv.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
											pv.pivotX = 0f
											pv.pivotY = 0f
											pv.scaleX = layerScaleX
											pv.scaleY = layerScaleY
											pv.translationX = -translateX
											pv.translationY = -translateY
										} else {
											// Reset to FIT and identity, because these views are
											// reused for every item in the zone.
											pv.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
											pv.scaleX = 1f
											pv.scaleY = 1f
											pv.translationX = 0f
											pv.translationY = 0f
										}
									}
								)
							}
							key(zonePlayer.zone.id + "_b") {
								AndroidView(
									factory = { ctx ->
										val view = LayoutInflater.from(ctx).inflate(R.layout.player_view_texture, null) as PlayerView
										playerViewB.value = view
										view
									},
									modifier = Modifier.fillMaxSize(),
									update = { pv ->
										pv.alpha = alphaB
										if (useMultiscreenLayout && isAbsolute) {
											pv.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
											pv.pivotX = 0f
											pv.pivotY = 0f
											pv.scaleX = layerScaleX
											pv.scaleY = layerScaleY
											pv.translationX = -translateX
											pv.translationY = -translateY
										} else {
											pv.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
											pv.scaleX = 1f
											pv.scaleY = 1f
											pv.translationX = 0f
											pv.translationY = 0f
										}
									}
								)
							}
						}
					}
				}
			}
		}
		
		// Multiscreen image layer for the current item
		val multiscreenItem = currentContent
		if (multiscreenItem != null) {
			val itemIsVideo = multiscreenItem.mimeType?.startsWith("video/") == true
			val isWebContent = multiscreenItem.type == ContentItemType.HTML_PACKAGE || multiscreenItem.type == ContentItemType.WEB_PAGE
			// Only multiscreen items that are neither video nor web content, and that carry
			// settings, are drawn here. This layer sits above the player views.
			val isMultiscreenImage = !itemIsVideo && !isWebContent && multiscreenItem.isMultiscreen && multiscreenItem.multiscreenSettings != null
			if (isMultiscreenImage) {
				val settings = multiscreenItem.multiscreenSettings!!
				BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
					val viewportWidth = maxWidth
					val viewportHeight = maxHeight
					LocalDensity.current.density
					val contentWidth = settings.contentWidth
					val contentHeight = settings.contentHeight
					val offsetXPx = settings.offsetXPx
					val offsetYPx = settings.offsetYPx
					// With absolute settings, each scale is content pixels divided by viewport
					// pixels, and the layer shifts by the pixel offset. For a 1920 by 1080
					// viewport, content of 3840 by 2160 and an offset of (1920, 0), both scales
					// are 2 and the top-right quarter is shown.
					if (contentWidth != null && contentHeight != null && offsetXPx != null && offsetYPx != null) {
						val widthPx = with(LocalDensity.current) { viewportWidth.toPx() }
						val heightPx = with(LocalDensity.current) { viewportHeight.toPx() }
						val layerScaleX = contentWidth / widthPx
						val layerScaleY = contentHeight / heightPx
						val translateX = offsetXPx.toFloat()
						val translateY = offsetYPx.toFloat()
						Box(
							modifier = Modifier
								.fillMaxSize()
								.background(Color.Black),
							contentAlignment = Alignment.TopStart
						) {
							key(multiscreenItem.id) {
								// Held at multiscreenRevealAlpha, so the image stays hidden until
								// the controller reports this item ready.
								Box(modifier = Modifier.fillMaxSize().graphicsLayer { alpha = multiscreenRevealAlpha }) {
									Box(
										modifier = Modifier
											.fillMaxSize()
											.graphicsLayer {
												transformOrigin = TransformOrigin(0f, 0f)
												scaleX = layerScaleX
												scaleY = layerScaleY
												translationX = -translateX
												translationY = -translateY
											}
									) {
										// isActive is false, which has no effect for an image in
										// ZoneItemContent. stretchToFill makes the image fill the
										// scaled box exactly.
										ZoneItemContent(
											multiscreenItem,
											context,
											isMultiscreenLayer = true,
											isActive = false,
											enableTransitions = enableTransitions,
											stretchToFill = true,
											contentVersion = contentVersion,
											onContentError = { id -> zonePlayer.setScreenId(id) }
										)
									}
								}
							}
						}
					} else {
						// With legacy settings, the scale falls back to the first screens entry
						// and then to 3, and the offsets fall back to the first entry and then 0.
						// A null gridAspectRatio uses the fixed default below.
						val scale = settings.scale ?: if (settings.screens.isNotEmpty()) {
							settings.screens.firstOrNull()?.scale ?: 3f
						} else {
							3f
						}
						val offsetXPercent = settings.offsetX?.removeSuffix("%")?.toFloatOrNull() ?: if (settings.screens.isNotEmpty()) {
							settings.screens.firstOrNull()?.offsetX?.removeSuffix("%")?.toFloatOrNull() ?: 0f
						} else {
							0f
						}
						val offsetYPercent = settings.offsetY?.removeSuffix("%")?.toFloatOrNull() ?: if (settings.screens.isNotEmpty()) {
							settings.screens.firstOrNull()?.offsetY?.removeSuffix("%")?.toFloatOrNull() ?: 0f
						} else {
							0f
						}
						val gridAspectRatio = settings.gridAspectRatio ?: 0.9221311f
						key(multiscreenItem.id) {
							BoxWithConstraints(
								modifier = Modifier
									.fillMaxSize()
									.graphicsLayer { alpha = multiscreenRevealAlpha }
							) {
								// Offsets are a percentage of this box's size in dp and are
								// converted to pixels in the graphics layer; for example, 25% of a
								// 960 dp width is 240 dp.
								val offsetXDp = offsetXPercent / 100f * maxWidth.value
								val offsetYDp = offsetYPercent / 100f * maxHeight.value
								// The box spans the full width, takes its height from the grid
								// aspect ratio, and is scaled from its top-left corner.
								Box(
									modifier = Modifier
										.fillMaxWidth()
										.aspectRatio(gridAspectRatio)
										.graphicsLayer {
											transformOrigin = TransformOrigin(0f, 0f)
											scaleX = scale
											scaleY = scale
											translationX = -offsetXDp.dp.toPx()
											translationY = -offsetYDp.dp.toPx()
										}
								) {
									ZoneItemContent(
										multiscreenItem,
										context,
										isMultiscreenLayer = true,
										isActive = false,
										enableTransitions = enableTransitions,
										contentVersion = contentVersion,
										onContentError = { id -> zonePlayer.setScreenId(id) }
									)
								}
							}
						}
					}
				}
			}
		}
		
		// Outgoing multiscreen image, kept until the incoming item replaces it
		val outgoingItem = currentDisplayContent
		if (outgoingItem != null) {
			val itemIsVideo = outgoingItem.mimeType?.startsWith("video/") == true
			val isWebContent = outgoingItem.type == ContentItemType.HTML_PACKAGE || outgoingItem.type == ContentItemType.WEB_PAGE
			val isMultiscreenImage = !itemIsVideo && !isWebContent && outgoingItem.isMultiscreen && outgoingItem.multiscreenSettings != null
			// Drawn only while the displayed item is a multiscreen image other than the current
			// item. That is the gap between a straight cut to a new multiscreen item and its
			// reveal; the layer goes away once the reveal sets currentDisplayContent to the
			// current item.
			val isCurrent = currentContent?.id == outgoingItem.id
			if (isMultiscreenImage && !isCurrent) {
				val settings = outgoingItem.multiscreenSettings!!
				BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
					val contentWidth = settings.contentWidth
					val contentHeight = settings.contentHeight
					val offsetXPx = settings.offsetXPx
					val offsetYPx = settings.offsetYPx
					// Only absolute settings draw this layer.
					if (contentWidth != null && contentHeight != null && offsetXPx != null && offsetYPx != null) {
						val widthPx = with(LocalDensity.current) { maxWidth.toPx() }
						val heightPx = with(LocalDensity.current) { maxHeight.toPx() }
						val layerScaleX = contentWidth / widthPx
						val layerScaleY = contentHeight / heightPx
						val translateX = offsetXPx.toFloat()
						val translateY = offsetYPx.toFloat()
						// It has a full-size black background, has no alpha layer, and sits after
						// the current multiscreen layer, so it covers that layer completely until
						// it is removed.
						Box(
							modifier = Modifier
								.fillMaxSize()
								.background(Color.Black),
							contentAlignment = Alignment.TopStart
						) {
							key("outgoing_" + outgoingItem.id) {
								Box(modifier = Modifier.fillMaxSize().graphicsLayer { clip = false }) {
									Box(
										modifier = Modifier
											.fillMaxSize()
											.graphicsLayer {
												transformOrigin = TransformOrigin(0f, 0f)
												scaleX = layerScaleX
												scaleY = layerScaleY
												translationX = -translateX
												translationY = -translateY
											}
									) {
										ZoneItemContent(
											outgoingItem,
											context,
											isMultiscreenLayer = true,
											isActive = false,
											enableTransitions = enableTransitions,
											stretchToFill = true
										)
									}
								}
							}
						}
					}
				}
			}
		}
		
		// Multiscreen HTML is drawn on top of all other layers
		val htmlItem = currentContent ?: currentDisplayContent
		// Falls back to the displayed item when there is no current one. Web content is drawn here
		// only when it is multiscreen and has settings.
		if (htmlItem != null) {
			val isWebContent = htmlItem.type == ContentItemType.HTML_PACKAGE || htmlItem.type == ContentItemType.WEB_PAGE
			if (isWebContent && htmlItem.isMultiscreen && htmlItem.multiscreenSettings != null) {
				val settings = htmlItem.multiscreenSettings!!
				// The current item fades with backgroundAlpha, and an item that is only on display
				// fades with foregroundAlpha. The check compares by equality, not identity.
				val htmlAlpha = if (currentContent == htmlItem) backgroundAlpha else foregroundAlpha
				// Uses the same legacy fallbacks as the multiscreen image layer: the first screens
				// entry, then 3 for the scale and 0 for the offsets.
				val scale = settings.scale ?: if (settings.screens.isNotEmpty()) {
					settings.screens.firstOrNull()?.scale ?: 3f
				} else {
					3f
				}
				val offsetXPercent = settings.offsetX?.removeSuffix("%")?.toFloatOrNull() ?: if (settings.screens.isNotEmpty()) {
					settings.screens.firstOrNull()?.offsetX?.removeSuffix("%")?.toFloatOrNull() ?: 0f
				} else {
					0f
				}
				val offsetYPercent = settings.offsetY?.removeSuffix("%")?.toFloatOrNull() ?: if (settings.screens.isNotEmpty()) {
					settings.screens.firstOrNull()?.offsetY?.removeSuffix("%")?.toFloatOrNull() ?: 0f
				} else {
					0f
				}
				val gridAspectRatio = settings.gridAspectRatio ?: 0.9221311f
				Timber.d("HTML TOP LAYER: Rendering ${htmlItem.title}, htmlAlpha=$htmlAlpha, scale=$scale, offsetX=$offsetXPercent%, offsetY=$offsetYPercent%, aspectRatio=$gridAspectRatio, localHtmlPath=${htmlItem.localHtmlPath}")
				// Keyed on the item id, so a new HTML item gets a new page view.
				key(htmlItem.id) {
					BoxWithConstraints(
						modifier = Modifier
							.fillMaxSize()
							.graphicsLayer {
								alpha = htmlAlpha
								clip = false
							}
					) {
						val offsetXDp = offsetXPercent / 100f * maxWidth.value
						val offsetYDp = offsetYPercent / 100f * maxHeight.value
						Box(
							modifier = Modifier.fillMaxSize().graphicsLayer { clip = false },
							contentAlignment = Alignment.TopStart
						) {
							Box(
								modifier = Modifier
									.fillMaxWidth()
									.aspectRatio(gridAspectRatio)
									.graphicsLayer {
										transformOrigin = TransformOrigin(0f, 0f)
										scaleX = scale
										scaleY = scale
										translationX = -offsetXDp.dp.toPx()
										translationY = -offsetYDp.dp.toPx()
									}
							) {
								Box(
									modifier = Modifier
										.fillMaxSize()
										.background(Color.Black)
								) {
									// Playback follows the controller's isPlaying flow rather than
									// layer opacity, and the page callback feeds the multiscreen
									// wait in the transition effect.
									ZoneItemContent(
										htmlItem,
										context,
										isMultiscreenLayer = true,
										isActive = isPlaying,
										enableTransitions = enableTransitions,
										onPageFinished = { htmlPageReady = true },
										contentVersion = contentVersion,
										onContentError = { id -> zonePlayer.setScreenId(id) }
									)
								}
							}
						}
					}
				}
			}
		}
		
		// Currently displayed non-video item, faded out by foregroundAlpha
		val displayItem = currentDisplayContent
		if (displayItem != null) {
			val itemIsVideo = displayItem.mimeType?.startsWith("video/") == true
			// Only items that are not video, not multiscreen and not a web page are drawn in this
			// topmost content layer.
			if (!itemIsVideo && !displayItem.isMultiscreen) {
				if (displayItem.type != ContentItemType.WEB_PAGE) {
					key("display_" + displayItem.id) {
						if (displayItem.isMultiscreen && displayItem.multiscreenSettings != null) {
							val settings = displayItem.multiscreenSettings!!
							val contentWidth = settings.contentWidth
							val contentHeight = settings.contentHeight
							val offsetXPx = settings.offsetXPx
							val offsetYPx = settings.offsetYPx
							if (contentWidth != null && contentHeight != null && offsetXPx != null && offsetYPx != null) {
								BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
									val widthPx = with(LocalDensity.current) { maxWidth.toPx() }
									val heightPx = with(LocalDensity.current) { maxHeight.toPx() }
									val layerScaleX = contentWidth!! / widthPx
									val layerScaleY = contentHeight!! / heightPx
									val translateX = offsetXPx!!.toFloat()
									val translateY = offsetYPx!!.toFloat()
									Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
										Box(
											modifier = Modifier
												.fillMaxSize()
												.background(Color.Black)
												.graphicsLayer { alpha = foregroundAlpha }
										) {
											Box(
												modifier = Modifier
													.fillMaxSize()
													.graphicsLayer {
														transformOrigin = TransformOrigin(0f, 0f)
														scaleX = layerScaleX
														scaleY = layerScaleY
														translationX = -translateX
														translationY = -translateY
													}
											) {
												ZoneItemContent(
													displayItem,
													context,
													isMultiscreenLayer = true,
													isActive = true,
													enableTransitions = enableTransitions,
													stretchToFill = true
												)
											}
										}
									}
								}
							} else {
								val scale = settings.scale ?: if (settings.screens.isNotEmpty()) {
									settings.screens.firstOrNull()?.scale ?: 3f
								} else {
									3f
								}
								val offsetXPercent = settings.offsetX?.removeSuffix("%")?.toFloatOrNull() ?: if (settings.screens.isNotEmpty()) {
									settings.screens.firstOrNull()?.offsetX?.removeSuffix("%")?.toFloatOrNull() ?: 0f
								} else {
									0f
								}
								val offsetYPercent = settings.offsetY?.removeSuffix("%")?.toFloatOrNull() ?: if (settings.screens.isNotEmpty()) {
									settings.screens.firstOrNull()?.offsetY?.removeSuffix("%")?.toFloatOrNull() ?: 0f
								} else {
									0f
								}
								val gridAspectRatio = settings.gridAspectRatio ?: 0.9221311f
								BoxWithConstraints(modifier = Modifier.fillMaxSize().graphicsLayer { clip = false }) {
									val offsetXDp = offsetXPercent / 100f * maxWidth.value
									val offsetYDp = offsetYPercent / 100f * maxHeight.value
									Box(
										modifier = Modifier.fillMaxSize().graphicsLayer { clip = false },
										contentAlignment = Alignment.TopStart
									) {
										Box(
											modifier = Modifier
												.fillMaxWidth()
												.aspectRatio(gridAspectRatio)
												.graphicsLayer {
													alpha = foregroundAlpha
													transformOrigin = TransformOrigin(0f, 0f)
													scaleX = scale
													scaleY = scale
													translationX = -offsetXDp.dp.toPx()
													translationY = -offsetYDp.dp.toPx()
												}
										) {
											ZoneItemContent(
												displayItem,
												context,
												isMultiscreenLayer = true,
												isActive = true,
												enableTransitions = enableTransitions
											)
										}
									}
								}
							}
						} else {
							// Web pages never reach this point, so isWebContent is true only for
							// HTML packages. Those ignore foregroundAlpha; every other item fades
							// with it.
							val isWebContent = displayItem.type == ContentItemType.HTML_PACKAGE || displayItem.type == ContentItemType.WEB_PAGE
							val layerModifier = if (isWebContent) {
								Modifier.fillMaxSize()
							} else {
								Modifier.fillMaxSize().graphicsLayer { alpha = foregroundAlpha }
							}
							Box(modifier = layerModifier) {
								Box(
									modifier = Modifier
										.fillMaxSize()
										.background(Color.Black)
								) {
									// Displayed items are always active. No contentVersion is
									// passed, so they use the default of 0.
									ZoneItemContent(
										displayItem,
										context,
										isActive = true,
										enableTransitions = enableTransitions
									)
								}
							}
						}
					}
				}
			}
		}
		
		// Handle different playback states
		when (playerState) {
			is PlaybackState.Downloading -> {
				val downloading = playerState as PlaybackState.Downloading
				Column(
					modifier = Modifier.align(Alignment.Center),
					horizontalAlignment = Alignment.CenterHorizontally,
					verticalArrangement = Arrangement.spacedBy(8.dp)
				) {
					CircularProgressIndicator(
						progress = { downloading.progress },
						color = Color.White
					)
					Text(
						text = downloading.message,
						color = Color.White,
						style = MaterialTheme.typography.bodyMedium
					)
					// Only the last 20 characters of the file name are shown, so a 50-character
					// path shows just its tail.
					if (downloading.currentFile.length > 0) {
						Text(
							text = downloading.currentFile.takeLast(20),
							color = Color.Gray,
							style = MaterialTheme.typography.labelSmall
						)
					}
					// progress is a fraction and toInt truncates, so 0.456 is shown as 45%.
					Text(
						text = "${(downloading.progress * 100).toInt()}%",
						color = Color.White,
						style = MaterialTheme.typography.bodySmall
					)
				}
			}
			is PlaybackState.Error -> {
				val error = playerState as PlaybackState.Error
				// Attempts are looked up by the error's content id, or by the current item's id
				// when the error has none. With no id at all, 0 is used.
				val failedItemId = error.contentId ?: currentContent?.id
				val attempts = if (failedItemId != null) retryCounts[failedItemId] ?: 0 else 0
				// Show error message with retry info
				Column(
					modifier = Modifier.align(Alignment.Center),
					horizontalAlignment = Alignment.CenterHorizontally,
					verticalArrangement = Arrangement.spacedBy(8.dp)
				) {
					// Fewer than 3 attempts shows the retry message with the next attempt number,
					// so 0 recorded attempts reads Attempt 1/3. From 3 onwards the skip message is
					// shown.
					if (attempts < 3) {
						CircularProgressIndicator(
							modifier = Modifier.padding(8.dp),
							color = Color.Yellow
						)
						Text(
							text = "Loading failed, retrying...",
							color = Color.Yellow,
							style = MaterialTheme.typography.bodyMedium
						)
						Text(
							text = "Attempt ${attempts + 1}/3",
							color = Color.Gray,
							style = MaterialTheme.typography.bodySmall
						)
					} else {
						Text(
							text = "Content unavailable",
							color = Color.Red,
							style = MaterialTheme.typography.bodyMedium
						)
						Text(
							text = "Skipping to next item...",
							color = Color.Gray,
							style = MaterialTheme.typography.bodySmall
						)
					}
				}
			}
			PlaybackState.Idle -> Unit
			else -> Unit
		}
		
		// Sync debugging info
		if (enableDebugging) {
			Box(modifier = Modifier.fillMaxSize().padding(16.dp), contentAlignment = Alignment.TopStart) {
				Column(
					modifier = Modifier
						.background(Color.Black.copy(alpha = 0.8f), RoundedCornerShape(8.dp))
						.padding(12.dp)
				) {
					Text(
						text = "SYNC DEBUG - Screen $screenPosition",
						color = Color.Yellow,
						style = MaterialTheme.typography.titleSmall
					)
					Text(text = "Content: ${currentContent?.title?.take(30) ?: "None"}", color = Color.White, fontSize = 11.sp)
					Text(text = "Content ID: ${currentContent?.id ?: "None"}", color = Color.White, fontSize = 10.sp)
					Text(
						text = "IsMultiscreen: ${currentContent?.isMultiscreen ?: false}",
						color = if (currentContent?.isMultiscreen == true) Color.Green else Color.Gray,
						fontSize = 10.sp
					)
					Text(text = "State: $playerState", color = Color.Cyan, fontSize = 10.sp)
					// containerWidth and containerHeight are only written by the dual-player
					// branch, so they stay 0 in single-player mode.
					Text(
						text = "Screen Size: ${containerWidth.toInt()}\u00d7${containerHeight.toInt()}px",
						color = Color.White,
						fontSize = 9.sp
					)
					
					if (currentContent?.isMultiscreen == true) {
						Text(
							text = "MULTISCREEN MODE ACTIVE",
							color = Color.Green,
							fontSize = 11.sp
						)
						Text(
							text = "Check CMS display_id configuration",
							color = Color.Yellow,
							fontSize = 9.sp
						)
					}
					
					// Error log test buttons
					val service = errorLogCaptureService
					// The buttons exist only when the error log service was obtained, so they
					// never appear in preview.
					if (service != null) {
						Spacer(modifier = Modifier.height(8.dp))
						Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
							// Each click launches in the composition scope, so a call that has not
							// finished is cancelled if the container leaves the composition.
							Button(
								onClick = { coroutineScope.launch { service.captureTestError() } },
								modifier = Modifier.height(32.dp),
								colors = ButtonDefaults.buttonColors(containerColor = Color.Red)
							) {
								Text("Test", fontSize = 10.sp)
							}
							
							Button(
								onClick = { coroutineScope.launch { service.sendLogs() } },
								modifier = Modifier.height(32.dp),
								colors = ButtonDefaults.buttonColors(containerColor = Color.Blue)
							) {
								Text("Send", fontSize = 10.sp)
							}
						}
					}
				}
			}
		}
		
		// Remaining time badge
		if (BuildConfig.SHOW_PLAYLIST_INFO && remainingSeconds > 0) {
			Text(
				text = "${remainingSeconds}s",
				modifier = Modifier
					.align(Alignment.BottomEnd)
					.padding(16.dp)
					.background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(8.dp))
					.padding(horizontal = 12.dp, vertical = 8.dp),
				color = Color.White,
				style = MaterialTheme.typography.headlineMedium
			)
		}
	}
}
