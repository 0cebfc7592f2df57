/*
 * A shared String callback that does nothing, for places that need a handler but no effect.
 */
package app.ui.mainscreen

internal object NoOpStringLambdaFour : (String) -> Unit {
    override fun invoke(value: String) {}
}
