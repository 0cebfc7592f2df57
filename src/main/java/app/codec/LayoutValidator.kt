package app.codec

import android.graphics.RectF
import io.brararen.domain.model.Layout
import io.brararen.domain.model.Zone

/**
 * LayoutValidator validates Layout configurations.
 * 
 * Validation rules:
 * - Layout name is not blank and at most 100 characters
 * - Resolution values are positive if specified
 * - Layout has at least one zone and no more than [maxZones]
 * - Zone IDs are unique
 * - Zones stay within [0, 1] bounds unless they allow offscreen placement
 * - Each zone has at least one ContentItem or ScheduleEntry
 * - No zones overlap (zones allowing offscreen placement are not checked)
 */
class LayoutValidator(
    private val maxZones: Int = 6
) {
    /**
     * Validate a layout and return detailed validation results.
     * 
     * @param layout The Layout to validate
     * @return ValidationResult with Valid or Invalid status and error list
     */
    fun validate(layout: Layout): ValidationResult {
        // Every check appends to this list and none returns early, so a single layout can report
        // several errors at once.
        val errors = mutableListOf<ValidationError>()

        // Check layout name
        if (layout.name.isNullOrBlank()) {
            errors.add(ValidationError.InvalidName("Layout name cannot be blank"))
        }
        if (layout.name.length > 100) {
            errors.add(ValidationError.InvalidName("Layout name cannot exceed 100 characters"))
        }

        // Check resolution
        if (layout.resolutionWidth != null && layout.resolutionHeight != null) {
            if (layout.resolutionWidth <= 0 || layout.resolutionHeight <= 0) {
                errors.add(ValidationError.InvalidResolution("Resolution dimensions must be positive"))
            }
        } else if (layout.resolutionWidth != null || layout.resolutionHeight != null) {
            errors.add(ValidationError.InvalidResolution("Both width and height must be set if resolution is specified"))
        }

        // Check zones count
        if (layout.zones.isEmpty()) {
            errors.add(ValidationError.NoZones(layout.id))
        }
        if (layout.zones.size > maxZones) {
            errors.add(ValidationError.TooManyZones(layout.zones.size, maxZones))
        }

        // Check for duplicate zone IDs
        layout.zones.map { it.id }
            .groupingBy { it }
            .eachCount()
            .filter { it.value > 1 }
            .keys
            .forEach { zoneId ->
                errors.add(ValidationError.DuplicateZoneId(zoneId))
            }

        // Check zone bounds and requirements
        layout.zones.forEach { zone ->
            // Negative origin is only allowed for offscreen zones
            if (zone.xPercent < 0f && !zone.allowOffscreen) {
                // Offscreen zones may have a negative origin and may extend past 1, but their
                // width and height must still be positive.
                errors.add(ValidationError.InvalidPercentage(zone.id, "xPercent", zone.xPercent))
            }
            if (zone.yPercent < 0f && !zone.allowOffscreen) {
                errors.add(ValidationError.InvalidPercentage(zone.id, "yPercent", zone.yPercent))
            }

            // Check zone dimensions are positive
            if (zone.widthPercent <= 0f) {
                errors.add(ValidationError.InvalidPercentage(zone.id, "widthPercent", zone.widthPercent))
            }
            if (zone.heightPercent <= 0f) {
                errors.add(ValidationError.InvalidPercentage(zone.id, "heightPercent", zone.heightPercent))
            }

            // Check zone bounds (unless offscreen zones are allowed)
            if (!zone.allowOffscreen) {
                // A zone may end exactly on the edge: x 0.5 plus width 0.5 is 1.0 and passes,
                // while x 0.6 plus width 0.5 is 1.1 and reports the right edge.
                if (zone.xPercent + zone.widthPercent > 1f) {
                    errors.add(ValidationError.ZoneOutOfBounds(zone.id, "right edge"))
                }
                if (zone.yPercent + zone.heightPercent > 1f) {
                    errors.add(ValidationError.ZoneOutOfBounds(zone.id, "bottom edge"))
                }
            }

            // Check z-index is reasonable
            if (zone.zIndex < 0 || zone.zIndex > 100) {
                // zIndex and transitionDurationMs reuse InvalidPercentage. The field name tells
                // them apart.
                errors.add(ValidationError.InvalidPercentage(zone.id, "zIndex", zone.zIndex.toFloat()))
            }

            // Check transition duration
            if (zone.transitionDurationMs < 0 || zone.transitionDurationMs > 5000) {
                // Both limits are inclusive, so 0 and 5000 ms are accepted.
                errors.add(ValidationError.InvalidPercentage(zone.id, "transitionDurationMs", zone.transitionDurationMs.toFloat()))
            }

            // Check zone has content
            if (zone.contentItems.isEmpty() && zone.schedules.isEmpty()) {
                // A zone with either content items or schedules passes.
                errors.add(ValidationError.NoContentItems(zone.id))
            }
        }

        // Check for zone overlaps
        val overlappingZones = findOverlappingZones(layout.zones)
        // This check also runs on zones that already failed the bounds or size checks. Each pair
        // is reported in list order, as (earlier, later).
        overlappingZones.forEach { (zone1, zone2) ->
            errors.add(ValidationError.ZonesOverlap(zone1, zone2))
        }

        return if (errors.isEmpty()) {
            ValidationResult.Valid
        } else {
            ValidationResult.Invalid(errors)
        }
    }

    /**
     * Find overlapping zones in a list of zones.
     * Returns the IDs of each pair of overlapping zones.
     */
    private fun findOverlappingZones(zones: List<Zone>): List<Pair<String, String>> {
        val overlaps = mutableListOf<Pair<String, String>>()
        
        // Each unordered pair is visited once. Six zones give 15 pairs.
        for (i in zones.indices) {
            for (j in i + 1 until zones.size) {
                val zone1 = zones[i]
                val zone2 = zones[j]
                
                // Skip if either zone allows offscreen
                if (zone1.allowOffscreen || zone2.allowOffscreen) continue
                
                // Check if zones overlap using bounding box test
                val rect1 = RectF(
                    zone1.xPercent,
                    zone1.yPercent,
                    zone1.xPercent + zone1.widthPercent,
                    zone1.yPercent + zone1.heightPercent
                )
                val rect2 = RectF(
                    zone2.xPercent,
                    zone2.yPercent,
                    zone2.xPercent + zone2.widthPercent,
                    zone2.yPercent + zone2.heightPercent
                )
                
                // RectF.intersects uses strict comparisons, so zones that only share an edge do
                // not count as overlapping. For example, 0..0.5 and 0.5..1 are not reported. A
                // float sum may end just past the edge (0.4f + 0.3f is 0.70000005f), so an overlap
                // counts only beyond a hundredth of a percent.
                rect1.inset(1e-4f, 1e-4f)
                if (RectF.intersects(rect1, rect2)) {
                    overlaps.add(Pair(zone1.id, zone2.id))
                }
            }
        }
        
        return overlaps
    }
}
