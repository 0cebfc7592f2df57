/*
 * Immutable playlist record holding a name, version number and its entries.
 */
package io.brararen.network.api

/**
 * Only id and name are required; version defaults to 0 and items to an empty list.
 */
data class PlaylistScheduleData(
    val id: Int,
    val name: String,
    val version: Int = 0,
    val items: List<PlaylistItemScheduleData> = emptyList()
)
