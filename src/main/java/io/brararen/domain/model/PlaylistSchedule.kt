/*
 * Named, versioned playlist of items; version defaults to 0 and items to an empty list.
 */
package io.brararen.domain.model

data class PlaylistSchedule(
    val id: Int,
    val name: String,
    val version: Int = 0,
    val items: List<PlaylistItemSchedule> = emptyList(),
)
