package layout.repository

import io.brararen.data.local.entity.LayoutEntity
import io.brararen.domain.model.Layout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

class LayoutsFlatMapLatest(
    private val repository: LayoutRepositoryImpl
) {
    suspend operator fun FlowCollector<List<Layout>>.invoke(entities: List<LayoutEntity>) {
        // Zones load one layout at a time on IO. The list is emitted once, and empty input emits
        // an empty list.
        val layouts = withContext(Dispatchers.IO) {
            entities.map { entity ->
                val zones = repository.loadZonesForLayout(entity.id)
                entity.toLayout(zones)
            }
        }
        emit(layouts)
    }
}
