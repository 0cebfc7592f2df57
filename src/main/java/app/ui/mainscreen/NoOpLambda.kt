package app.ui.mainscreen

/**
 * The private constructor makes INSTANCE the only instance, shared by every caller.
 */
class NoOpLambda private constructor() : () -> Unit {
    override fun invoke() {
        // Intentionally empty - no operation needed
    }

    companion object {
        val INSTANCE = NoOpLambda()
    }
}
