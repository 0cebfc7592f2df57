/*
 * Immutable rectangle whose width, height and x and y offsets are all kept as strings.
 */
package io.brararen.network.api

data class ViewportData(
    val width: String,
    val height: String,
    val x: String,
    val y: String,
)
