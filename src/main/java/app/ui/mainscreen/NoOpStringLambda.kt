/*
 * A function object that accepts a String and ignores it, for handlers needing no action.
 */
package app.ui.mainscreen

internal object NoOpStringLambda : (String) -> Unit {
    override fun invoke(value: String) {}
}
