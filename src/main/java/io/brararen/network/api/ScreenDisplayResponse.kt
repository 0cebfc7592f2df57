/*
 * Wraps one ScreenDisplayData in a single non-null data field.
 */
package io.brararen.network.api

data class ScreenDisplayResponse(
    val data: ScreenDisplayData
)
