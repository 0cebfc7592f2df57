package app.ui.coroutines

import coroutinecontext.ModelContext

/**
 * Casts an entry to a [TypedEntry], or returns null when it is of another type.
 */
object ModelCastMapper : (ModelContext.ModelT) -> TypedEntry? {
    /**
     * as? yields null for other types instead of throwing ClassCastException.
     */
    override fun invoke(model: ModelContext.ModelT): TypedEntry? = model as? TypedEntry
}
