/*
 * Shared callback object whose invocation does nothing.
 */
package app.ui.component

object NoOpAction : () -> Unit {
    override fun invoke() {}
}
