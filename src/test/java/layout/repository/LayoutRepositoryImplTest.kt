/*
 * Checks the layout repository provided by the application's own dependency graph, backed by Room,
 * in three tests: a round trip of saving, listing, activating and deleting layouts, the rejection
 * of a layout with no zones, and the overlap rule for zones whose edges touch. Each test builds
 * its layouts with layout(), so two calls with the same id give equal values that can be compared
 * with what the repository returns. activeId() waits for the active-layout flow to settle on the
 * expected id.
 */
package layout.repository

import androidx.test.core.app.ApplicationProvider
import app.di.AppComponentImpl
import io.brararen.BrararenApplication
import io.brararen.domain.model.ContentItemType
import io.brararen.domain.model.ItemScheduleRule
import io.brararen.domain.model.Layout
import io.brararen.domain.model.ScheduledTimeSlot
import io.brararen.domain.model.Zone
import io.brararen.domain.model.ZoneContentItem
import java.time.Instant
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Layouts saved, listed, activated and deleted through the graph's LayoutRepositoryImpl on Room. */
@RunWith(RobolectricTestRunner::class)
class LayoutRepositoryImplTest {
    /**
     * The application's generated component is cast to AppComponentImpl to reach its providers, so
     * the repository under test is wired as in the running program.
     */
    private val graph = ApplicationProvider.getApplicationContext<BrararenApplication>().generatedComponent() as AppComponentImpl
    private val repository = graph.layoutRepositoryProvider.get()
    /**
     * A fixed instant, so layouts built at different moments by layout() compare equal.
     */
    private val now = Instant.ofEpochMilli(1_700_000_000_000)

    /**
     * Each layout has one full-screen zone (0 to 1 on both axes) holding one schedule rule and one
     * media item. Zone and item ids are derived from the layout id, so two layouts never share
     * child ids.
     */
    private fun layout(id: String) = Layout(
        id = id, name = "Layout $id", createdAt = now, updatedAt = now,
        zones = listOf(
            Zone(
                id = "$id-z", layoutId = id, name = "Main", xPercent = 0f, yPercent = 0f,
                widthPercent = 1f, heightPercent = 1f, zIndex = 0, createdAt = now, updatedAt = now,
                schedules = listOf(ItemScheduleRule(id = 3, startTime = "08:00", endTime = "18:00", daysOfWeek = listOf(1, 2))),
                contentItems = listOf(
                    ZoneContentItem(
                        id = "$id-i", zoneId = "$id-z", type = ContentItemType.MEDIA, order = 0, duration = 10,
                        url = "http://127.0.0.1/v.mp4", createdAt = now,
                        scheduledTimes = listOf(ScheduledTimeSlot(1_000, 2_000, 1))
                    )
                )
            )
        )
    )

    /**
     * getActiveLayout() may first emit an older value, so this waits up to 5 seconds for an
     * emission whose id matches, null included, and returns it. On timeout it throws, which fails
     * the test.
     */
    private suspend fun activeId(expected: String?) =
        withTimeout(5_000) { repository.getActiveLayout().first { it?.id == expected } }

    @Test
    fun layoutsAreSavedListedActivatedAndDeleted() = runBlocking {
        assertTrue(repository.createLayout(layout("a")).isSuccess)
        assertTrue(repository.createLayout(layout("b")).isSuccess)
        // This compares whole values, so zones, schedules, items and time slots must all come back
        // unchanged. The list is sorted by id because the listing order is not asserted.
        assertEquals(listOf(layout("a"), layout("b")), repository.getAllLayouts().first().sortedBy { it.id })

        repository.setActiveLayout("a")
        // Only the active flag differs from what was stored.
        assertEquals(layout("a").copy(isActive = true), activeId("a"))
        repository.setActiveLayout("b")
        activeId("b")
        // Activating b cleared a's flag: read by id, a equals the inactive value built by
        // layout().
        assertEquals(layout("a"), repository.getLayoutById("a").first())

        repository.deleteLayout("b")
        // Deleting the active layout leaves no active layout, so the flow emits null.
        activeId(null)
        assertEquals(listOf("a"), repository.getAllLayouts().first().map { it.id })
    }

    @Test
    fun anInvalidLayoutIsRejectedBeforeAnythingIsStored() = runBlocking {
        // A layout without zones fails validation, and the empty listing that follows shows that
        // nothing was written.
        val result = repository.createLayout(layout("c").copy(zones = emptyList()))
        assertTrue(result.isFailure)
        assertEquals(emptyList<Layout>(), repository.getAllLayouts().first())
    }

    @Test
    fun zonesThatOnlyShareAnEdgeAreAcceptedAndOverlappingOnesRefused() = runBlocking {
        // Builds layout d with one zone per (x, width) pair, copying the first zone's other fields
        // and dropping its items.
        fun split(vararg xAndWidth: Pair<Float, Float>) = layout("d").let { l ->
            l.copy(zones = xAndWidth.mapIndexed { i, (x, width) -> l.zones[0].copy(id = "d-z$i", xPercent = x, widthPercent = width, contentItems = emptyList()) })
        }
        // Zone 0 ends at 0.4 while zone 1 starts at 0.39, so they overlap by 0.01.
        val overlapping = repository.createLayout(split(0f to 0.4f, 0.39f to 0.31f, 0.7f to 0.3f))
        // The exact message shows that only the d-z0 and d-z1 pair is reported, not the edge zones
        // 1 and 2 share at 0.7.
        assertEquals("Layout validation failed: [ZonesOverlap(zone1Id=d-z0, zone2Id=d-z1)]", overlapping.exceptionOrNull()?.message)
        // Here every pair only shares an edge, and success shows that the check tolerates the
        // float rounding noted alongside.
        assertTrue(repository.createLayout(split(0f to 0.4f, 0.4f to 0.3f, 0.7f to 0.3f)).isSuccess)   // 0.4f + 0.3f is 0.70000005f
    }
}
