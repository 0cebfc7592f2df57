package layout.repository

import io.brararen.data.local.entity.LayoutEntity
import io.brararen.domain.model.Layout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

class ActiveLayoutFlow(
    private val upstream: Flow<LayoutEntity?>,
    private val repository: LayoutRepositoryImpl
) : Flow<Layout?> {
    override suspend fun collect(collector: FlowCollector<Layout?>) {
        // Values are mapped one at a time, in order; a null entity emits null rather than being
        // skipped.
        upstream.collect { entity ->
            val layout = entity?.let {
                // Zone loading runs on IO, so the emit waits until the zones are loaded.
                withContext(Dispatchers.IO) {
                    val zones = repository.loadZonesForLayout(it.id)
                    it.toLayout(zones)
                }
            }
            collector.emit(layout)
        }
    }
}
