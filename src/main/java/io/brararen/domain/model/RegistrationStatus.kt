/*
 * Closed set of registration states; only Completed carries data: the screen id, the screen name
 * and the bearer token.
 */
package io.brararen.domain.model

sealed class RegistrationStatus {
    object NotStarted : RegistrationStatus()

    object Pending : RegistrationStatus()

    data class Completed(
        val screenId: String,
        val bearerToken: String,
        val screenName: String,
    ) : RegistrationStatus()

    object Expired : RegistrationStatus()
}
