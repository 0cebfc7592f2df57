/*
 * Wraps a fixed Float as a function that always returns it.
 */
package app.ui.mainscreen

class FloatValueSupplier(private val value: Float) : () -> Float {
    override fun invoke(): Float {
        return value
    }
}
