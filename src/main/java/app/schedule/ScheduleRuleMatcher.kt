/*
 * Decides whether a schedule rule applies at a given instant by converting the instant to the wall
 * clock of the rule's zone. It then rejects the instant on the date range, weekday, time window or
 * monthly/custom recurrence checks, in that order. isRuleActive only unpacks an ItemScheduleRule
 * into matchesRule's parameters. A null field skips its check, so a rule with every field null
 * always matches. Malformed zone, date or time strings make the java.time parse calls throw rather
 * than return false.
 */
package app.schedule

import io.brararen.domain.model.ItemScheduleRule
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class ScheduleRuleMatcher @Inject constructor() {

    companion object {
        @JvmStatic
        fun matchesRule(
            startTime: String?,
            endTime: String?,
            daysOfWeek: List<Int>?,
            recurrenceType: String?,
            recurrenceSettings: Map<String, Any?>?,
            timezoneStr: String?,
            startDate: String?,
            endDate: String?,
            nowMillis: Long,
        ): Boolean {
            // Day, date and time checks all use the wall clock of this zone, or of UTC (the rule's
            // default) when none is given.
            val zoneId = ZoneId.of(timezoneStr ?: "UTC")
            val zonedNow = ZonedDateTime.ofInstant(Instant.ofEpochMilli(nowMillis), zoneId)
            val today = zonedNow.toLocalDate()

            // Both date bounds are inclusive: a today equal to startDate or endDate passes.
            if (startDate != null && today.isBefore(LocalDate.parse(startDate))) return false
            if (endDate != null && today.isAfter(LocalDate.parse(endDate))) return false

            // An empty day list matches no day
            if (daysOfWeek != null) {
                if (daysOfWeek.isEmpty()) return false
                // Monday's value 1 stays 1, and Sunday's 7 becomes 0, matching the 0-to-6
                // numbering that daysOfWeek holds.
                val dayValue = today.dayOfWeek.value % 7 // 0=Sunday ... 6=Saturday (Java's Sunday=7 becomes 0)
                if (dayValue !in daysOfWeek) return false
            }

            if (startTime != null || endTime != null) {
                val now = zonedNow.toLocalTime()
                val start = if (startTime != null) LocalTime.parse(startTime, DateTimeFormatter.ISO_LOCAL_TIME) else LocalTime.MIDNIGHT
                val end = if (endTime != null) LocalTime.parse(endTime, DateTimeFormatter.ISO_LOCAL_TIME) else LocalTime.MAX

                // Only times strictly outside the window are rejected, so both ends are inclusive;
                // a missing end defaults to LocalTime.MAX, which runs the window to the end of the
                // day.
                if (end.isAfter(start)) {
                    if (now.isBefore(start) || now.isAfter(end)) return false
                } else {
                    // Overnight
                    if (now.isBefore(start) && now.isAfter(end)) return false
                }
            }

            // Other recurrence types are treated as matching;
            // only monthly and custom add exclusions.
            if (recurrenceType != null && recurrenceType != "daily" && recurrenceType != "once" && recurrenceType != "weekly") {
                if (recurrenceType == "monthly") {
                    // Any Number type is accepted, so a decoded 15.0 compares as 15; an absent or
                    // non-numeric value skips the check.
                    val dayOfMonth = recurrenceSettings?.get("day_of_month") as? Number
                    if (dayOfMonth != null && today.dayOfMonth != dayOfMonth.toInt()) return false
                } else if (recurrenceType == "custom") {
                    val interval = recurrenceSettings?.get("interval_days") as? Number
                    if (interval != null && interval.toInt() > 1 && startDate != null) {
                        val start = LocalDate.parse(startDate)
                        // Counts days from startDate: with interval_days 3, a diff of 6 passes and
                        // a diff of 7 fails.
                        val diff = today.toEpochDay() - start.toEpochDay()
                        if (diff % interval.toInt() != 0L) return false
                    }
                }
            }

            return true
        }

        @JvmStatic
        fun isRuleActive(rule: io.brararen.domain.model.ItemScheduleRule, nowMillis: Long): Boolean {
            return matchesRule(
                startTime = rule.startTime,
                endTime = rule.endTime,
                daysOfWeek = rule.daysOfWeek,
                recurrenceType = rule.recurrenceType,
                recurrenceSettings = rule.recurrenceSettings,
                timezoneStr = rule.timezone,
                startDate = rule.startDate,
                endDate = rule.endDate,
                nowMillis = nowMillis
            )
        }
    }
}
