package app.playback

import app.util.AppLogger
import io.brararen.domain.model.ZoneContentItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

class HtmlPackageItemLoader(
    private val item: ZoneContentItem,
    private val player: ZonePlayerImpl,
    private val contentHash: String
) {
    suspend fun load() {
        // The download and extraction run on the IO dispatcher. The null final argument is passed
        // as is.
        val result = withContext(Dispatchers.IO) {
            player.cacheManager.downloadAndExtract(
                item.url,
                contentHash,
                item.indexPath,
                item.version,
                null
            )
        }

        result.onSuccess { localDirectory ->
            AppLogger.d("On-demand HTML package ready: ${item.title} -> $localDirectory")

            val updatedItem = item.copy(localPath = localDirectory)

            // A new list is assigned instead of editing in place. If the item is no longer
            // present, the list is stored unchanged.
            val itemsList = player.contentItems.toMutableList()
            val idx = itemsList.indexOfFirst { it.id == item.id }
            if (idx >= 0) {
                itemsList[idx] = updatedItem
            }
            player.contentItems = itemsList

            player.currentItemFlow.value = updatedItem
            player.contentState.value = PlaybackState.Ready(updatedItem.id)

            if (item.isMultiscreen) {
                // NonCancellable lets the pause and mute finish even if the loading coroutine is
                // cancelled.
                withContext(Dispatchers.Main + NonCancellable) {
                    player.player?.pause()
                    player.player?.volume = 0f
                }
                player.errorState.value = true
                player.armPlayTimeout(updatedItem)
            } else {
                // An empty scheduledTimes list counts as no schedule, so a timer starts.
                if (item.scheduledTime == null && (item.scheduledTimes == null || item.scheduledTimes.isEmpty())) {
                    player.startContentTimer(item)
                }
            }
        }.onFailure { e ->
            AppLogger.e(e, "Failed to download HTML package on-demand: ${item.title}")

            // On failure the item is still shown without a local path, and the timer starts even
            // if the item is scheduled.
            player.currentItemFlow.value = item
            player.contentState.value = PlaybackState.Ready(item.id)
            player.startContentTimer(item)
        }
    }
}
