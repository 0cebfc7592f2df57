/*
 * Names each kind of problem a layout check can report; being sealed, a `when` over it can cover
 * every case, and each case carries the ids and values that describe the problem.
 */
package app.codec

/**
 * ValidationError represents a specific validation issue with a layout.
 */
sealed class ValidationError {
    data class InvalidName(val reason: String) : ValidationError()
    data class InvalidResolution(val reason: String) : ValidationError()
    data class NoZones(val layoutId: String) : ValidationError()
    data class TooManyZones(val count: Int, val max: Int) : ValidationError()
    data class DuplicateZoneId(val zoneId: String) : ValidationError()
    data class ZoneOutOfBounds(val zoneId: String, val edge: String) : ValidationError()
    data class ZonesOverlap(val zone1Id: String, val zone2Id: String) : ValidationError()
    /**
     * Also used for out-of-range zIndex and transitionDurationMs values, converted to Float.
     */
    data class InvalidPercentage(val zoneId: String, val field: String, val value: Float) : ValidationError()
    data class NoContentItems(val zoneId: String) : ValidationError()
}
