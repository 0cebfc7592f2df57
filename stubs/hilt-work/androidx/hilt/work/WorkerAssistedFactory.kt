// Stand-in for androidx.hilt:hilt-work (not served here): the factory interface that builds one
// worker class from its context and parameters.
package androidx.hilt.work

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters

interface WorkerAssistedFactory<T : ListenableWorker> {
    fun create(appContext: Context, workerParameters: WorkerParameters): T
}
