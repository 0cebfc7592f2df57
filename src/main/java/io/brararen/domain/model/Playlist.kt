/*
 * Holds a playlist's adverts and flags, and derives the next advert, the total duration and
 * playback readiness from them.
 */
package io.brararen.domain.model

import java.util.Date

data class Playlist(
    val id: String,
    val name: String,
    val description: String? = null,
    val adverts: List<Advert>,
    val isActive: Boolean = true,
    val loopEnabled: Boolean = true,
    val shuffleEnabled: Boolean = false,
    val createdAt: Date,
    val updatedAt: Date,
    val lastPlayedAt: Date? = null
) {
    fun getNextAdvert(currentIndex: Int): Advert? {
        return when {
            adverts.isEmpty() -> null
            // From the last index or beyond, looping wraps to adverts[0]: with size 3, index 2
            // gives the first advert.
            currentIndex >= adverts.size - 1 && loopEnabled -> adverts.getOrNull(0)
            currentIndex < adverts.size - 1 -> adverts.getOrNull(currentIndex + 1)
            else -> null
        }
    }

    fun getTotalDuration(): Long = adverts.sumOf { it.duration }

    /**
     * shuffleEnabled plays no part here, and every advert must pass its own isValid check.
     */
    fun isValidForPlayback(): Boolean = isActive && adverts.isNotEmpty() && adverts.all { it.isValid() }
}
