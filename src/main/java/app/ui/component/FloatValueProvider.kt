/*
 * Wraps a fixed Float as a function that always returns it.
 */
package app.ui.component

class FloatValueProvider(private val value: Float) : () -> Float {
    override fun invoke() = value
}
