package app.server.time

import io.brararen.domain.model.ZoneContentItem
import java.time.Instant
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Overlay Manager - Shows overlays and removes them after their duration
 */
@Singleton
class OverlayManager @Inject constructor() {

        /**
         * Removal coroutines run on the main thread.
         */
        private val scope = CoroutineScope(Dispatchers.Main)

    private val _overlays = MutableStateFlow<List<MultiscreenOverlayZone>>(emptyList())
    val activeOverlays: StateFlow<List<MultiscreenOverlayZone>> = _overlays.asStateFlow()

    var onLayoutRefresh: (() -> Unit)? = null
    private val removalJobs = mutableMapOf<String, Job>()

    /**
     * Show overlay for the given number of seconds
     */
    fun displayOverlay(content: ZoneContentItem, startTime: Instant, durationSeconds: Int) {
        // Content 42 starting at 5000 ms gives "overlay-42-5000"; the same content and start time
        // give the same id.
        val overlayId = "overlay-${content.id}-${startTime.toEpochMilli()}"
        val overlay = MultiscreenOverlayZone(
            id = overlayId,
            content = content,
            zIndex = 1000,
            startTime = startTime,
            duration = Duration.parse("${durationSeconds}s"),
            isActive = false,
            createdAt = Instant.now()
        )

        Timber.d("OVERLAY: Showing overlay $overlayId for content: ${content.title}")

        // Duplicates match on content id alone, so a new start time still replaces the old overlay
        // and its timer.
        val contentIdString = content.id.toString()
        // 1. Buscar si ya existe un overlay para este mismo contenido
        val existingOverlay = _overlays.value.find { it.content.id.toString() == contentIdString }

        // 2. Si existe, cancelar su temporizador y eliminarlo de la lista
        if (existingOverlay != null) {
            val existingOverlayId = existingOverlay.id
            // Cancelar la corrutina que eliminaría este overlay duplicado
            removalJobs[existingOverlayId]?.cancel()
            removalJobs.remove(existingOverlayId)
            // Eliminar el overlay duplicado (el antiguo) de la lista
            _overlays.value = _overlays.value.toMutableList().apply { removeAll { it.content.id.toString() == contentIdString } }
            }

        // After this add, at most one overlay per content id remains in the list.
        _overlays.value = _overlays.value.toMutableList().apply {
            this.add(overlay.copy(isActive = true))
        }

        // Schedule automatic removal
        removalJobs[overlay.id] = scope.launch {
            // The timer counts from this call, not from startTime; 30 seconds waits 30000 ms, and
            // zero removes it at once.
            delay(durationSeconds * 1000L)
            Timber.d("OVERLAY: Hiding overlay ${overlay.id} after ${durationSeconds}s")

            val overlayId = overlay.id
            Timber.d("OVERLAY: Hiding overlay $overlayId")

            // False if the overlay was already removed elsewhere; then no callback fires.
            val wasActive = _overlays.value.any { it.id == overlayId }

            // Cancels this same job, but nothing below suspends, so the block still runs to the
            // end.
            removalJobs[overlayId]?.cancel()
            removalJobs.remove(overlayId)
            _overlays.value = _overlays.value.toMutableList().apply { removeAll { it.id == overlayId } }

            // Solo disparar el callback si el estado cambia de "activo" a "inactivo"
            if (wasActive && _overlays.value.isEmpty()) {
                Timber.d("OVERLAY: Triggering overlay hidden callback (last overlay removed)")
                onLayoutRefresh?.invoke()
            }
        }
    }

    fun hideAll() {
        Timber.d("OVERLAY: Hiding all overlays")
        // Comprobamos el estado ANTES de modificar nada
        val wereOverlaysActive = _overlays.value.isNotEmpty()

        // Cancel timers before clearing so none fires later against the emptied list.
        removalJobs.values.forEach { it.cancel() }
        removalJobs.clear()
        _overlays.value = emptyList()

        // Solo disparamos el callback si había overlays activos
        if (wereOverlaysActive) {
            // No callback when nothing was showing, so repeated calls stay silent.
            Timber.d("OVERLAY: Triggering overlay hidden callback")
            onLayoutRefresh?.invoke()
        }
    }

}
