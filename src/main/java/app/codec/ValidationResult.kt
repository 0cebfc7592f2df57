/*
 * Holds a check's outcome: the single Valid object, or Invalid with every collected error.
 */
package app.codec

sealed class ValidationResult {
    object Valid : ValidationResult()
    data class Invalid(val errors: List<ValidationError>) : ValidationResult()
}
