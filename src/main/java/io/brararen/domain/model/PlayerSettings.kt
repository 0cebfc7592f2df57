/*
 * Carries two player flags, which default to audio disabled and screen control enabled.
 */
package io.brararen.domain.model

data class PlayerSettings(
    val disableAudio: Boolean = true,
    val screenControlEnabled: Boolean = true
)
