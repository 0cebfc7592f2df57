/*
 * Writes are suspend calls that return a Result, while reads are Flows. A caller that wants the
 * current value, as the start-up code does, takes first() of getActiveLayout.
 */
package layout

import io.brararen.domain.model.Layout
import kotlinx.coroutines.flow.Flow

/**
 * Stored layouts and the active one; implemented by layout.repository.LayoutRepositoryImpl.
 */
interface LayoutRepository {
    suspend fun createLayout(layout: Layout): Result<String>

    suspend fun updateLayout(layout: Layout): Result<Unit>

    suspend fun deleteLayout(layoutId: String): Result<Unit>

    suspend fun setActiveLayout(layoutId: String): Result<Unit>

    fun getActiveLayout(): Flow<Layout?>

    fun getAllLayouts(): Flow<List<Layout>>

    fun getLayoutById(layoutId: String): Flow<Layout?>
}
