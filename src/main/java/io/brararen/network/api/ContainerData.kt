/*
 * Keeps width, height, x and y as strings, so callers must parse them before doing any arithmetic.
 */
package io.brararen.network.api

data class ContainerData(
    val width: String,
    val height: String,
    val x: String,
    val y: String
)
