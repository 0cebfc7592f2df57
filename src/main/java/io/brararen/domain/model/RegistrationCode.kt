package io.brararen.domain.model

// Domain models for registration flow

data class RegistrationCode(
    val code: String,
    val expiresAt: String,
    val registrationUrl: String,
)
