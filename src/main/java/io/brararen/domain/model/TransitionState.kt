/*
 * Tracks a transition between two content items, and reports from a caller-supplied time how far
 * it has run and whether it is done; a state that is not transitioning counts as done.
 */
package io.brararen.domain.model

data class TransitionState(
    val isTransitioning: Boolean = false,
    val previousContentId: String? = null,
    val currentContentId: String,
    val transitionStartTime: Long = 0,
    val transitionDuration: Int = 500
) {
    fun progress(currentTime: Long): Float {
        if (!isTransitioning) return 1f
        val elapsed = currentTime - transitionStartTime
        // With duration 500, elapsed 250 gives 0.5 and elapsed 800 clamps to 1.
        return (elapsed.toFloat() / transitionDuration).coerceIn(0f, 1f)
    }

    fun isComplete(currentTime: Long): Boolean {
        if (!isTransitioning) return true
        // True once the elapsed time reaches the duration, which is when progress first reaches 1.
        return (currentTime - transitionStartTime) >= transitionDuration
    }
}
