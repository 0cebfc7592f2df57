/*
 * A singleton String handler with an empty body, so any value passed in is dropped.
 */
package app.ui.mainscreen

internal object NoOpStringLambdaTwo : (String) -> Unit {
    override fun invoke(value: String) {}
}
