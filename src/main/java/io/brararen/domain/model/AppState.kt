/*
 * Maps each app state to its lowercase string; fromValue matches case-sensitively and returns null
 * for any other string.
 */
package io.brararen.domain.model

/**
 * App state values
 */
enum class AppState(val value: String) {
    RUNNING("running"),
    BACKGROUNDED("backgrounded"),
    STOPPED("stopped"),
    ERROR("error");
    
    companion object {
        fun fromValue(value: String): AppState? {
            return values().find { it.value == value }
        }
    }
}
