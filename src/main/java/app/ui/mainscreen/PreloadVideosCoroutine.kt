/*
 * Watches the active layout and handles each non-null emission. It sorts item URLs into videos and
 * images by mimeType prefix, preloads them, and prunes the cache. It then sets mutableSyncing to
 * true as the signal that the player may open. Any exception during collection ends the watch with
 * a preload-failed status message.
 */
package app.ui.mainscreen

import app.util.AppLogger
import io.brararen.ui.screen.MainViewModel

/**
 * Preload videos from active layout
 */
suspend fun MainViewModel.preloadVideos() {
    try {
        layoutRepository.getActiveLayout().collect { activeLayout ->
            activeLayout?.let { layout ->
                // Extract all video and image URLs from layout
                val videoUrls = mutableListOf<String>()
                val imageUrls = mutableListOf<String>()
                
                layout.zones.forEach { zone ->
                    zone.contentItems.forEach { item ->
                        when {
                            // Items are skipped when mimeType is null or matches neither prefix,
                            // or when url is null. For example, "video/mp4" goes to videoUrls,
                            // "image/png" goes to imageUrls, and "text/html" goes to neither.
                            item.mimeType?.startsWith("video/") == true -> {
                                item.url?.let { videoUrls.add(it) }
                            }
                            item.mimeType?.startsWith("image/") == true -> {
                                item.url?.let { imageUrls.add(it) }
                            }
                        }
                    }
                }
                
                if (videoUrls.isNotEmpty() || imageUrls.isNotEmpty()) {
                    AppLogger.d("Preloading ${videoUrls.size} videos and ${imageUrls.size} images")
                    videoCacheManager.preloadAll(videoUrls, imageUrls)
                    
                    val allItems = layout.zones.flatMap { it.contentItems }
                    // This runs only when some media URL was found. The keep list holds every
                    // item's url, whatever its mimeType.
                    videoCacheManager.pruneCache(allItems.mapNotNull { it.url })
                    
                    mutableLastError.value = "✓ Layout loaded! Media cached. Opening player..."
                } else {
                    mutableLastError.value = "✓ Layout loaded and active! Opening player..."
                }
                
                // Enable automatic navigation to player after preloading
                mutableSyncing.value = true
            }
        }
    } catch (e: Exception) {
        AppLogger.e(e, "Failed to preload media")
        mutableLastError.value = "✓ Layout loaded (media preload failed)"
    }
}
