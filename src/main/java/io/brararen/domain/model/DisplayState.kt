package io.brararen.domain.model

/**
 * Display state values sent to server.
 *
 * @property DISPLAYING Content is being displayed
 * @property IDLE Display is ready but no content loaded
 * @property OFF Display is turned off
 * @property ERROR Display is in error state
 */
enum class DisplayState(val value: String) {
    DISPLAYING("displaying"),
    IDLE("idle"),
    OFF("off"),
    ERROR("error");

    companion object {
        fun fromValue(value: String): DisplayState? {
            // Matches the wire string exactly and case-sensitively; an unknown value returns null
            // instead of throwing.
            return entries.find { it.value == value }
        }
    }
}
