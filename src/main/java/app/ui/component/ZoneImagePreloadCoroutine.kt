package app.ui.component

import coil.request.ImageRequest
import io.brararen.domain.model.ZoneContentItem

class ZoneImagePreloadCoroutine(
    val videoCacheManager: app.playback.VideoCacheManager?,
    val context: android.content.Context,
    val state: androidx.compose.runtime.State<ZoneContentItem?>
) {
    operator fun invoke() {
        val contentItem = state.value ?: return
        // Items without a URL have nothing to preload.
        val mediaUrl = contentItem.url ?: return
                    
                    // Preload images using Coil for better caching
                    if (contentItem.mimeType?.startsWith("image/") == true) {
                        // Get local cached file path if available
                        val localFile = videoCacheManager?.findCachedFile(mediaUrl, isVideo = false)
                        val finalUrl = localFile ?: mediaUrl // ALWAYS prefer local cache for preloading if exists

                        // Memory key drops the query string, e.g. "a.jpg?v=2" keys as "a.jpg", so
                        // cached file and URL share one entry.
                        val request = ImageRequest.Builder(context)
                            .data(finalUrl) // Use precise path or URL
                            .memoryCacheKey(mediaUrl.substringBefore("?"))
                            .build()
                        // Enqueued without awaiting, so load failures surface nowhere here.
                        coil.Coil.imageLoader(context).enqueue(request)
                    }
    }
}
