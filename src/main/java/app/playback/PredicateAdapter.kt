/*
 * Wraps a Kotlin boolean function as a Java Predicate, and its kind decides how each test call is
 * answered.
 */
package app.playback

import io.brararen.service.ErrorLogCaptureService
import java.util.function.Predicate

/**
 * Adapter to convert Kotlin function to Java Predicate
 */
class PredicateAdapter(
    private val predicateFn: (Any?) -> Boolean,
    private val kind: Int
) : Predicate<Any?> {
    override fun test(t: Any?): Boolean = when (kind) {
        // Only kind 0 goes through ErrorLogCaptureService.matchesPredicate; any other value, such
        // as 1 or -1, calls predicateFn directly.
        0 -> ErrorLogCaptureService.matchesPredicate(t, predicateFn)
        else -> predicateFn(t)
    }
}
