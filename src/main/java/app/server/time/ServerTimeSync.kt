/*
 * An app-wide singleton built from the network API and a data source, holding a coroutine scope on
 * the IO dispatcher plus insertion-ordered maps, a list and a set.
 */
package app.server.time

import io.brararen.network.api.MultiscreenApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Server time synchronization service.
 */
@Singleton
class ServerTimeSync @Inject constructor(
    private val api: MultiscreenApi,
    clockSyncService: MultiscreenDataSource
) {
    /**
     * Has no parent job, so coroutines started here outlive any caller's scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    private val cache = LinkedHashMap<Any, Any>()

    private val history = ArrayList<Any>()

    private val seen = LinkedHashSet<Any>()

    private val pending = LinkedHashMap<Any, Any>()
}
