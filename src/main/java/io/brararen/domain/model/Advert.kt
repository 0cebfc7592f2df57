/*
 * Holds one playlist advert's media, position and optional date window, and checks it against the
 * current clock in two ways: isScheduledNow looks only at the dates, while isValid also needs the
 * advert enabled and its media asset valid.
 */
package io.brararen.domain.model

import java.util.Date

data class Advert(
    val id: String,
    val playlistId: String,
    val title: String,
    val description: String? = null,
    val mediaAsset: MediaAsset,
    val duration: Long,
    val order: Int,
    val isEnabled: Boolean = true,
    val startDate: Date? = null,
    val endDate: Date? = null,
    val createdAt: Date,
    val updatedAt: Date
) {
    /**
     * Bounds here are inclusive, so at exactly startDate or endDate this still returns true, while
     * isValid returns false at those instants.
     */
    fun isScheduledNow(): Boolean {
        val now = Date()
        
        if (startDate != null && now.before(startDate)) {
            return false
        }
        
        if (endDate != null && now.after(endDate)) {
            return false
        }
        
        return true
    }
    
    fun isValid(): Boolean {
        val now = Date()
        // Strict bounds: the start and end instants themselves are outside the window
        val withinDates = when {
            startDate != null && endDate != null -> now.after(startDate) && now.before(endDate)
            startDate != null -> now.after(startDate)
            endDate != null -> now.before(endDate)
            else -> true
        }
        return isEnabled && withinDates && mediaAsset.isValid()
    }
}
