package layout.repository

import io.brararen.data.local.entity.LayoutEntity
import io.brararen.domain.model.Layout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

class LayoutByIdFlatMap(
    private val repository: LayoutRepositoryImpl,
    private val id: String
) {
    suspend operator fun FlowCollector<Layout?>.invoke(entity: LayoutEntity?) {
        val layout = entity?.let {
            withContext(Dispatchers.IO) {
                // Zones are looked up by the constructor id, not entity.id. A null entity emits
                // null without loading zones.
                val zones = repository.loadZonesForLayout(id)
                it.toLayout(zones)
            }
        }
        emit(layout)
    }
}
