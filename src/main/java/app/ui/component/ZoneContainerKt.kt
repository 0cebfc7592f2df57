package app.ui.component

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage
import coil.request.ImageRequest

import app.util.AppLogger
import io.brararen.BrararenApplication
import io.brararen.domain.model.ContentItemType
import io.brararen.domain.model.FitMode
import io.brararen.domain.model.MediaType
import io.brararen.domain.model.ZoneContentItem

// Part of the zone container file: renders one zone content item as the
// matching media view (video, image, advert, web page or HTML package).
@Composable
fun renderContent(
    item: ZoneContentItem,
    context: Context,
    useFitScale: Boolean = false,
    showControls: Boolean = true,
    interactive: Boolean = true,
    useFillBounds: Boolean = false, // Use FillBounds to stretch content into any aspect ratio
    onAction: (() -> Unit)? = null,
    instanceId: Int = 0,
    onSelected: ((String) -> Unit)? = null
) {
    // Video cache manager of the application, if it is available
    val videoCache = try {
        (context.applicationContext as BrararenApplication).videoCacheManager
    } catch (e: Exception) {
        // A failed cast leaves the cache null; images then always load straight from the URL and
        // nothing is deleted on error.
        null
    }

    // MIME type is checked before item.type. An ADVERT or WEB_PAGE item whose mimeType starts with
    // "video/" or "image/" therefore renders as video or image.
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
            // key and remember on item.id reset the fallback flag and error text when the zone
            // switches items. Without this, one item's failed-cache state would carry over to the
            // next.
            key(item.id) {
                var triedUrlFallback = remember(item.id) { mutableStateOf(false) }
                var hasImageError = remember(item.id) { mutableStateOf(false) }
                var errorText = remember(item.id) { mutableStateOf<String?>(null) }
                val zoneCacheManager = videoCache
                val normalizedUrl = item.url.orEmpty()
                val cachedFile = zoneCacheManager?.findCachedFile(normalizedUrl, isVideo = false)
                // The cached file wins over the URL until the fallback flag is set. After that the
                // URL is always used, even if a cached file is found again.
                val imageSource: Any = if (triedUrlFallback.value) normalizedUrl else (cachedFile ?: normalizedUrl)
                // Determine ContentScale
                val contentScale = when {
                    // Precedence is useFillBounds, then useFitScale, then the item's own fit mode,
                    // so callers can override per-item fit.
                    useFillBounds -> ContentScale.FillBounds
                    useFitScale -> ContentScale.Fit
                    item.fit == io.brararen.domain.model.FitMode.CROP -> ContentScale.Crop
                    item.fit == io.brararen.domain.model.FitMode.FIT -> ContentScale.Fit
                    item.fit == io.brararen.domain.model.FitMode.FILL -> ContentScale.FillBounds
                    item.fit == io.brararen.domain.model.FitMode.NONE -> ContentScale.None
                    else -> ContentScale.Fit
                }

                AppLogger.logger.d("AsyncImage start: ${item.title}, source=$imageSource, cacheHit=${cachedFile != null}, useUrlFallback=${triedUrlFallback.value}, url=${item.url}")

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
                                 AppLogger.logger.w("Deleting invalid cached image and retrying from URL: $normalizedUrl")
                                 // Deleting the file and flipping triedUrlFallback recomposes with
                                 // the plain URL as the source. The flag is checked first, so a
                                 // failing cached file triggers at most one retry, and a failed
                                 // URL load never loops.
                                 cachedFile.delete()
                                 triedUrlFallback.value = true
                            }
                        },
                        contentScale = contentScale
                    )

                    // The text overlay sits on top of the red error painter. onSuccess clears it
                    // when a later load works.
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
             // A null URL is passed on as an empty string instead of skipping the advert.
             AdvertView(
                 url = item.url ?: "",
                 modifier = Modifier.fillMaxSize(),
                 fitMode = item.fit
             )
        }
        MediaType.WEB_PAGE -> {
            val webUrl = item.url
            if (!webUrl.isNullOrEmpty()) {
                // instanceId is part of the key so the same item shown in two instances gets
                // separate WebPageViews. Changing instanceId recreates the view.
                key("${item.id}_$instanceId") {
                    // A null timeoutMs falls back to 15_000 ms, which is 15 seconds.
                    WebPageView(
                        url = webUrl,
                        modifier = Modifier.fillMaxSize(),
                        fitMode = item.fit,
                        headers = item.headers,
                        timeoutMs = item.timeoutMs?.toLong() ?: 15_000L,
                        refreshIntervalMs = item.refreshIntervalMs,
                        interactive = interactive,
                        onAction = onAction,
                        onCompleted = { onSelected?.invoke(item.id) }
                    )
                }
            } else {
                // WEB_PAGE item with no URL — nothing to display; notify the callback immediately
                AppLogger.logger.e("ZoneContainer: WEB_PAGE item has no url: ${item.title}")
                // Keying on item.id fires onSelected once per item rather than on every
                // recomposition, so the zone can move past the empty entry.
                LaunchedEffect(item.id) { onSelected?.invoke(item.id) }
            }
        }
        MediaType.HTML_PACKAGE -> {
            val localPath = item.localHtmlPath
            AppLogger.logger.d("ZoneContainer: HTML_PACKAGE type, localPath=$localPath")
            if (localPath != null) {
                HtmlPackageView(
                    localPath = localPath,
                    modifier = Modifier.fillMaxSize(),
                    fitMode = item.fit,
                    interactive = interactive,
                    onAction = onAction,
                    false,
                    null,
                    null,
                    showControls = showControls
                )
            } else {
                // With no local path, a placeholder message is shown in place of the package, and
                // onSelected is not called.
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
