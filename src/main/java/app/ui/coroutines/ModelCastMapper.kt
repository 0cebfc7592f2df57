package app.ui.coroutines

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher

/**
 * Casts an entry to a [CoroutineDispatcher], or returns null when it is of another type.
 */
object ModelCastMapper : (CoroutineContext.Element) -> CoroutineDispatcher? {
    /**
     * as? yields null for other types instead of throwing ClassCastException.
     */
    override fun invoke(model: CoroutineContext.Element): CoroutineDispatcher? = model as? CoroutineDispatcher
}
