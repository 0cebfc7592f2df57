/*
 * Reads the active layout once, gathers every zone's multiscreen content items and stores them in
 * the manager's cache keyed by id.
 */
package app.websocket

import app.util.AppLogger
import io.brararen.domain.model.ZoneContentItem
import kotlinx.coroutines.flow.first

class PreloadMultiscreenContentCoroutine(
    private val manager: WebSocketMultiscreenManager
) {
    suspend fun run() {
        try {
            AppLogger.d("Preloading multiscreen content...")
            val flowCollector = manager.layoutRepository.getActiveLayout()
            // first() takes one emission and stops collecting; an empty flow makes it throw, which
            // the catch below logs.
            val activeLayout = flowCollector.first()
            if (activeLayout == null) {
                AppLogger.w("No active layout found for multiscreen preloading")
                return
            }
            val allContentItems = activeLayout.zones.flatMap { it.contentItems }
            val multiscreenItems = allContentItems.filter(ZoneContentItem::isMultiscreen)
            // When two items share an id, associateBy keeps the last one.
            val contentItemMap = multiscreenItems.associateBy(ZoneContentItem::id)
            // The cache is replaced whole, so items no longer in the layout drop out.
            manager.contentItemCache = contentItemMap
            AppLogger.d("Preloaded ${contentItemMap.size} multiscreen content items: ${contentItemMap.keys}")
        } catch (e: Exception) {
            AppLogger.e(e, "Error preloading multiscreen content")
        }
    }
}
