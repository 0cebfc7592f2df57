/*
 * Keeps a box's size and position as raw, unparsed strings.
 */
package io.brararen.domain.model

data class Container(
    val width: String,
    val height: String,
    val x: String,
    val y: String
)
