/*
 * Pairs standard and multiscreen zone templates, either of which may be null.
 */
package io.brararen.network.api

data class ZoneTemplatesData(
    val standard: ZoneData?,
    val multiscreen: ZoneData?
)
