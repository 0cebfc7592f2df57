package app.playback

import io.brararen.domain.model.ZoneContentItem
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Waits while the player is showing the offline web page [item].
 *
 * - Stops as soon as the player is no longer on [item].
 * - Once the network is online again, reloads [item].
 * - While offline, advances to the start when there are other items,
 *   otherwise keeps waiting.
 */
internal class OfflinePageAdvanceJob(
    private val item: ZoneContentItem,
    private val zonePlayer: ZonePlayerImpl,
) {
    suspend fun run() {
        // The first check runs only after 5 s, so the page gets time to show.
        delay(5000)
        while (true) {
            val currentIdx = zonePlayer.currentIndex.value
            // An index of -1 or one past the end also covers an empty list.
            if (currentIdx < 0 || currentIdx >= zonePlayer.contentItems.size) return
            if (zonePlayer.contentItems[currentIdx].id != item.id) return
            val online = zonePlayer.networkMonitor.state.isOnline.value
            if (online) {
                zonePlayer.loadWebPageItem(item)
                return
            }
            if (zonePlayer.contentItems.size <= 1) {
                delay(5000) // single item: nothing to advance to, keep waiting
            } else {
                // Launched on the player's scope rather than this coroutine, then the job returns.
                zonePlayer.scope.launch { zonePlayer.seekToStart() }
                return
            }
        }
    }
}
