/*
 * Accepts a String and discards it, serving as an empty String handler singleton.
 */
package app.ui.mainscreen

internal object NoOpStringLambdaThree : (String) -> Unit {
    override fun invoke(value: String) {}
}
