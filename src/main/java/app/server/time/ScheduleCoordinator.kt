/*
 * Injectable singleton that holds MultiscreenApi and an IO-dispatcher coroutine scope, and is
 * handed to MultiscreenCoordinator through injection.
 */
package app.server.time

import io.brararen.network.api.MultiscreenApi
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

@Singleton
class ScheduleCoordinator @Inject constructor(
    private val multiscreenApi: MultiscreenApi,
    clockSyncService: MultiscreenDataSource
) {

        private val scope = CoroutineScope(Dispatchers.IO)

}
