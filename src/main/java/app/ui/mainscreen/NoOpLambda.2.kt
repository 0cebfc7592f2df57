package app.ui.mainscreen

/**
 * A simple no-op lambda implementation for Function0<Unit>.
 */
class NoOpLambda : Function0<Unit> {
    override fun invoke() = Unit

    companion object {
        /**
         * One shared instance, because the lambda holds no state.
         */
        val INSTANCE = NoOpLambda()
    }
}
