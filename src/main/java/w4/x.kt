/*
 * Declares a covariant function type whose invoke accepts any number of untyped arguments.
 */
package w4

interface x<out R> : kotlin.Function<R>, kotlin.jvm.internal.FunctionBase<R> {
    operator fun invoke(vararg values: Any?): R
}
