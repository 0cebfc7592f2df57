/*
 * Flattens every zone of a layout into one list sorted by each item's order value. It also keeps,
 * in state flows, the active position and the set of active zone IDs. initialize replaces the
 * whole list and resets the position to the first item.
 */
package app.playback

import app.util.AppLogger
import io.brararen.domain.model.Layout
import io.brararen.domain.model.Zone
import io.brararen.domain.model.ZoneContentItem
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow

@Singleton
class PlaylistCoordinator @Inject constructor() {

    /**
     * globalIndex is copied from the item's order value, not from its place in the list, so two
     * items can share one.
     */
    data class PlaylistItem(
        val globalIndex: Int,
        val zoneId: String,
        val contentItem: ZoneContentItem
    )

    private val _activeIndex = MutableStateFlow(0)
    private val _activeZoneIds = MutableStateFlow<Set<String>>(emptySet())

    // Comparator for sorting playlist items by global index
    private class PlaylistItemComparator : Comparator<PlaylistItem> {
        /**
         * sortedWith is stable. For example, zone A holding orders 2 and 1 plus zone B holding
         * order 1 sorts to A(1), B(1), A(2), because A's items were collected first.
         */
        override fun compare(a: PlaylistItem, b: PlaylistItem): Int {
            return a.globalIndex.compareTo(b.globalIndex)
        }
    }
    private var items = listOf<PlaylistItem>()

    fun initialize(layout: Layout) {
        // Collect all content items from all zones with their global order
        val collectedItems = mutableListOf<PlaylistItem>()

        layout.zones.forEach { zone: Zone ->
            // Collect items from THIS zone specifically
            zone.contentItems.forEach { item ->
                collectedItems.add(PlaylistItem(item.order, zone.id, item))
            }
        }

        // Sort by global order for sequencing
        items = collectedItems.sortedWith(PlaylistItemComparator())

        AppLogger.d("PlaylistCoordinator initialized with ${items.size} items across ${layout.zones.size} zones")
        items.forEachIndexed { idx, item ->
            AppLogger.d("  [$idx] Zone: ${item.zoneId}, Item: ${item.contentItem.title} (order=${item.globalIndex})")
        }

        // Initialize first item
        _activeIndex.value = 0
        val firstItem = items.getOrNull(_activeIndex.value)
        if (firstItem != null) {
            // Only the first item's zone is marked active, even when another zone's item has the
            // same order.
            _activeZoneIds.value = setOf(firstItem.zoneId)
            AppLogger.d("Active zones updated: ${_activeZoneIds.value}")
        } else {
            // A layout with no items, or no zones, leaves no zone active.
            _activeZoneIds.value = emptySet()
        }
    }

}
