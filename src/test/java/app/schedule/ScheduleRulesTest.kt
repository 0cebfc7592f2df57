/*
 * Checks ScheduleRuleMatcher.isRuleActive at one fixed instant, Sunday night in Berlin, and
 * ScheduleCalculator.computePosition against anchors set relative to the current time. The first
 * test reads weekdays and time windows in the rule's timezone. The second bounds the days a rule
 * runs with dates and recurrences. The third finds the item and offset within a looping playlist
 * of fixed durations.
 */
package app.schedule

import com.google.gson.Gson
import io.brararen.domain.model.ContentItemType
import io.brararen.domain.model.ItemScheduleRule
import io.brararen.domain.model.ZoneContentItem
import java.time.Instant
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules schedules rest on: when a rule matches, and where a time-anchored playlist stands. */
@RunWith(RobolectricTestRunner::class)
class ScheduleRulesTest {
    // Sunday 2024-03-10, 23:30 in Berlin (22:30 UTC).
    private val sundayNight = ZonedDateTime.parse("2024-03-10T23:30:00+01:00[Europe/Berlin]").toInstant().toEpochMilli()

    /**
     * Every check uses the fixed instant unless another time is passed.
     */
    private fun active(rule: ItemScheduleRule, at: Long = sundayNight) = ScheduleRuleMatcher.isRuleActive(rule, at)

    @Test
    fun daysAndTimesAreReadInTheRulesTimezone() {
        val berlin = ItemScheduleRule(id = 1, timezone = "Europe/Berlin")
        assertTrue(active(berlin.copy(daysOfWeek = listOf(0))))          // Sunday is 0
        // Sunday is 0, so days 1–6 miss the Sunday instant.
        assertFalse(active(berlin.copy(daysOfWeek = listOf(1, 2, 3, 4, 5, 6))))
        assertFalse(active(berlin.copy(daysOfWeek = emptyList())))
        // 22:30 UTC is 07:30 in Tokyo (UTC+9).
        assertFalse(active(berlin.copy(daysOfWeek = listOf(0), timezone = "Asia/Tokyo"))) // Monday there
        assertTrue(active(berlin.copy(startTime = "22:00", endTime = "06:00")))           // across midnight
        assertFalse(active(berlin.copy(startTime = "06:00", endTime = "22:00")))
        assertTrue(active(berlin.copy(startTime = "23:30:00", endTime = "23:45")))        // bounds inclusive
        assertFalse(active(berlin.copy(endTime = "23:00")))                               // end alone
        // A rule stored or sent without a timezone (Gson leaves it null) is read in UTC, 22:30 here.
        assertTrue(active(Gson().fromJson("""{"id":1,"startTime":"22:00","endTime":"23:00"}""", ItemScheduleRule::class.java)))
    }

    @Test
    fun datesAndRecurrencesBoundTheDaysARuleRuns() {
        val utc = ItemScheduleRule(id = 2)
        // In UTC the instant falls on 2024-03-10, so a one-day range on that date matches and
        // dates on either side do not.
        assertTrue(active(utc.copy(startDate = "2024-03-10", endDate = "2024-03-10")))
        assertFalse(active(utc.copy(startDate = "2024-03-11")))
        assertFalse(active(utc.copy(endDate = "2024-03-09")))
        // The day of month is given once as a Double and once as a Long; both are compared against
        // the 10th.
        assertTrue(active(utc.copy(recurrenceType = "monthly", recurrenceSettings = mapOf("day_of_month" to 10.0))))
        assertFalse(active(utc.copy(recurrenceType = "monthly", recurrenceSettings = mapOf("day_of_month" to 11L))))   // whole numbers from the CMS are Longs
        // From 2024-03-04 to 03-10 is 6 days, a multiple of 3; from 03-05 it is 5 days, which is
        // not.
        val everyThirdDay = utc.copy(recurrenceType = "custom", recurrenceSettings = mapOf("interval_days" to 3L))
        assertTrue(active(everyThirdDay.copy(startDate = "2024-03-04")))
        assertFalse(active(everyThirdDay.copy(startDate = "2024-03-05")))
        // A weekly rule reads daysOfWeek, with Sunday 0.
        assertTrue(active(utc.copy(recurrenceType = "weekly", daysOfWeek = listOf(0))))
    }

    @Test
    fun positionInTheCycleFollowsTheAnchor() {
        val calculator = ScheduleCalculator(NtpSyncManager())
        val items = listOf(10, 20, 30).mapIndexed { i, seconds ->
            ZoneContentItem(id = "i$i", zoneId = "z", type = ContentItemType.MEDIA, duration = seconds, order = i, createdAt = Instant.EPOCH)
        }
        // Two full cycles of 60 s and 10.5 s more: the second item, 0.5 s in.
        val position = calculator.computePosition(System.currentTimeMillis() - 130_500, items)!!
        assertEquals(1, position.itemIndex)
        assertTrue(position.offsetMs in 500L..1_500L)
        assertEquals(60_000L, position.totalCycleDurationMs)

        // An anchor in the future, items without durations and an empty list each give null.
        assertNull(calculator.computePosition(System.currentTimeMillis() + 60_000, items)) // not started
        assertNull(calculator.computePosition(0, items.map { it.copy(duration = null) }))   // no length
        assertNull(calculator.computePosition(0, emptyList()))
    }
}
