/*
 * Tests the Room AppDatabase that the app's DI graph provides. One test stores a layout tree
 * through the DAOs and checks read order, the active layout and cascading deletes. The other two
 * tests write an older schema file with plain SQLiteDatabase at the database's path and set its
 * user version, then open the database through the graph so Room migrates it to version 17. The
 * layout, zone and item builders use fixed values for everything except ids, parents, order and
 * the active flag. V16_SCHEMA holds the version-16 DDL, and the version-1 test uses only its first
 * six statements.
 */
package io.brararen.data.local

import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import app.di.AppComponentImpl
import io.brararen.BrararenApplication
import io.brararen.data.local.entity.LayoutEntity
import io.brararen.data.local.entity.ZoneContentItemEntity
import io.brararen.data.local.entity.ZoneEntity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {
    private val context = ApplicationProvider.getApplicationContext<BrararenApplication>()

    /** The app's database from its DI graph (AppComponentImpl, provider 10). */
    private fun open(): AppDatabase = (context.generatedComponent() as AppComponentImpl).appDatabaseProvider.get()

    /**
     * Each layout is 1920x1080 with createdAt and updatedAt set to 1.
     */
    private fun layout(id: String, active: Boolean) = LayoutEntity(id, "L $id", null, 1920, 1080, isActive = active, createdAt = 1, updatedAt = 1)

    /**
     * Each zone covers the left half, at x 0, y 0, 50 wide and 100 high. The order argument fills
     * both the zIndex and order columns.
     */
    private fun zone(id: String, layoutId: String, order: Int) =
        ZoneEntity(id, layoutId, "Z $id", 0f, 0f, 50f, 100f, order, "fade", 300, false, order, null, 1, 1)

    /**
     * Each item is a 10-unit video with contentId "c" plus the id. Fields that are not named keep
     * their constructor defaults.
     */
    private fun item(id: String, zoneId: String, order: Int) =
        ZoneContentItemEntity(id, zoneId, "video", "c$id", 10, order, "T $id", "http://127.0.0.1/$id.mp4", "video/mp4", createdAt = 1)

    @Test
    fun layoutWithZonesAndItemsIsStoredReadInOrderAndDeletedWithCascade() = runBlocking {
        val db = open()
        val layouts = db.layoutDao()
        val zones = db.zoneDao()
        val items = db.zoneContentItemDao()
        // Layouts go in before zones, and zones before items, so each foreign key finds its parent
        // row.
        layouts.insertLayout(layout("a", active = false))
        layouts.insertLayout(layout("b", active = false))
        // Zones and items are inserted out of order (z2 before z1, i3 before i1), so the ordered
        // reads below come from the queries and not from insertion order.
        zones.insertZones(listOf(zone("z2", "a", 1), zone("z1", "a", 0), zone("zb", "b", 0)))
        items.insertContentItems(listOf(item("i3", "z1", 2), item("i1", "z1", 0), item("i2", "z1", 1), item("j1", "z2", 0)))
        // Both layouts start inactive. The test clears all active flags and then marks one, the
        // two steps a switch of active layout takes.
        layouts.deactivateAllLayouts()
        layouts.setActiveLayout("a")

        assertEquals("a", layouts.getActiveLayout().first().id)
        assertEquals(listOf("z1", "z2"), zones.getZonesForLayout("a").first().map { it.id })
        assertEquals(listOf("i1", "i2", "i3"), items.getContentItemsForZone("z1").first().map { it.id })
        // Compares the stored row with a freshly built entity, so every field, defaults included,
        // must survive the round trip.
        assertEquals(item("i2", "z1", 1), items.getContentItemById("i2").first())

        // The cascade removes z1 and z2 and, through them, i1, i2, i3 and j1. Layout b and its
        // zone zb are left in place, so the counts afterwards are 0, 0 and 1.
        layouts.deleteLayoutById("a")
        assertNull(layouts.getActiveLayout().first())
        assertEquals(emptyList<ZoneEntity>(), zones.getZonesForLayout("a").first())
        assertEquals(0, items.getContentItemCountForZone("z1"))
        assertEquals(0, items.getContentItemCountForZone("z2"))
        assertEquals(1, zones.getZoneCountForLayout("b"))
    }

    @Test
    fun version1DatabaseOpensThroughEveryMigration() = runBlocking {
        // mkdirs creates the databases directory, because nothing has opened a database yet when
        // this runs.
        val file = context.getDatabasePath(AppDatabase.DATABASE_NAME).apply { parentFile?.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { v1 ->
            V16_SCHEMA.take(6).forEach(v1::execSQL)   // playlists, adverts, media_assets: no migration makes them
            // This sets SQLite's user_version, which Room reads to choose the migration steps. use
            // closes the file before Room opens it.
            v1.version = 1
        }

        val db = open()
        db.layoutDao().insertLayout(layout("a", active = true))
        assertEquals("a", db.layoutDao().getActiveLayout().first().id)
        // Version 17 shows that the chain ran all the way from 1 to the current version.
        assertEquals(17, db.openHelper.readableDatabase.version)
    }

    @Test
    fun version16DatabaseOpensThroughMigrationWithRowsKept() = runBlocking {
        val file = context.getDatabasePath(AppDatabase.DATABASE_NAME).apply { parentFile?.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { v16 ->
            V16_SCHEMA.forEach(v16::execSQL)
            // The row follows the v16 column order: rotation 90, version '3' and isActive 1, so
            // getActiveLayout finds it.
            v16.execSQL("INSERT INTO layouts VALUES ('a', 'L a', NULL, 1920, 1080, 90, '3', 1, 1, 1)")
            v16.execSQL("INSERT INTO zones VALUES ('z1', 'a', 'Z', 0, 0, 100, 100, 0, 'fade', 300, 0, 0, NULL, 1, 1)")
            // The 20 values match the 20 columns of the version-16 zone_content_items table, with
            // type 'web-page', version '2' and fit 'cover'.
            v16.execSQL(
                "INSERT INTO zone_content_items VALUES ('i1', 'z1', 'web-page', 'c1', 10, 0, 'T', 'http://127.0.0.1/p', " +
                    "'text/html', 0, NULL, NULL, NULL, NULL, NULL, '2', 'cover', NULL, NULL, 1)",
            )
            v16.version = 16
        }

        val db = open()
        assertEquals(90, db.layoutDao().getActiveLayout().first().rotation)
        // single() also asserts that exactly one item row survived the migration.
        val kept = db.zoneContentItemDao().getContentItemsForZone("z1").first().single()
        assertEquals(listOf("i1", "web-page", "http://127.0.0.1/p", "cover"), listOf(kept.id, kept.type, kept.url, kept.fit))
        // Both of these columns are among those the 16 to 17 step adds, so a row that existed
        // before the migration reads null for them.
        assertNull(kept.deliveryMode)
        assertNull(kept.headersJson)
        assertEquals(17, db.openHelper.readableDatabase.version)
    }

    /**
     * The statements run in list order. The adverts table may reference media_assets before that
     * table is created, because SQLite resolves foreign-key parents only when rows are written.
     */
    private companion object {
        /** Version 16: the version-17 schema without the four zone_content_items columns 16->17 adds. */
        val V16_SCHEMA = listOf(
            "CREATE TABLE `playlists` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `description` TEXT, `isActive` INTEGER NOT NULL, `loopEnabled` INTEGER NOT NULL, `shuffleEnabled` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `lastPlayedAt` INTEGER, PRIMARY KEY(`id`))",
            "CREATE TABLE `adverts` (`id` TEXT NOT NULL, `playlistId` TEXT NOT NULL, `title` TEXT NOT NULL, `description` TEXT, `mediaAssetId` TEXT NOT NULL, `duration` INTEGER NOT NULL, `order` INTEGER NOT NULL, `isEnabled` INTEGER NOT NULL, `startDate` INTEGER, `endDate` INTEGER, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`playlistId`) REFERENCES `playlists`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`mediaAssetId`) REFERENCES `media_assets`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )",
            "CREATE INDEX `index_adverts_playlistId` ON `adverts` (`playlistId`)",
            "CREATE INDEX `index_adverts_mediaAssetId` ON `adverts` (`mediaAssetId`)",
            "CREATE INDEX `index_adverts_order` ON `adverts` (`order`)",
            "CREATE TABLE `media_assets` (`id` TEXT NOT NULL, `url` TEXT NOT NULL, `type` TEXT NOT NULL, `fileName` TEXT NOT NULL, `fileSize` INTEGER NOT NULL, `mimeType` TEXT NOT NULL, `width` INTEGER, `height` INTEGER, `duration` INTEGER, `thumbnailUrl` TEXT, `localPath` TEXT, `isCached` INTEGER NOT NULL, `checksum` TEXT, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))",
            "CREATE TABLE `layouts` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `description` TEXT, `resolutionWidth` INTEGER, `resolutionHeight` INTEGER, `rotation` INTEGER, `version` TEXT, `isActive` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))",
            "CREATE TABLE `zones` (`id` TEXT NOT NULL, `layoutId` TEXT NOT NULL, `name` TEXT NOT NULL, `xPercent` REAL NOT NULL, `yPercent` REAL NOT NULL, `widthPercent` REAL NOT NULL, `heightPercent` REAL NOT NULL, `zIndex` INTEGER NOT NULL, `transitionType` TEXT NOT NULL, `transitionDurationMs` INTEGER NOT NULL, `allowOffscreen` INTEGER NOT NULL, `order` INTEGER NOT NULL, `schedulesJson` TEXT, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`layoutId`) REFERENCES `layouts`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )",
            "CREATE INDEX `index_zones_layoutId` ON `zones` (`layoutId`)",
            "CREATE TABLE `zone_content_items` (`id` TEXT NOT NULL, `zoneId` TEXT NOT NULL, `type` TEXT NOT NULL, `contentId` TEXT, `duration` INTEGER, `order` INTEGER NOT NULL, `title` TEXT, `url` TEXT, `mimeType` TEXT, `isMultiscreen` INTEGER NOT NULL, `multiscreenSettingsJson` TEXT, `containerJson` TEXT, `filename` TEXT, `indexPath` TEXT, `localHtmlPath` TEXT, `version` TEXT, `fit` TEXT, `scheduledTime` INTEGER, `scheduledTimesJson` TEXT, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`zoneId`) REFERENCES `zones`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )",
            "CREATE INDEX `index_zone_content_items_zoneId` ON `zone_content_items` (`zoneId`)",
            "CREATE INDEX `index_zone_content_items_zoneId_order` ON `zone_content_items` (`zoneId`, `order`)",
            "CREATE TABLE `layout_configuration` (`id` INTEGER NOT NULL, `activeLayoutId` TEXT, `errorHandlingMode` TEXT NOT NULL, `maxZonesPerLayout` INTEGER NOT NULL, `defaultTransitionDurationMs` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))",
            "CREATE TABLE `proof_of_play_events` (`id` TEXT NOT NULL, `screenId` TEXT NOT NULL, `zoneId` TEXT NOT NULL, `contentId` TEXT NOT NULL, `contentTitle` TEXT, `contentUrl` TEXT, `mimeType` TEXT, `startedAt` INTEGER NOT NULL, `endedAt` INTEGER, `durationSeconds` INTEGER, `eventType` TEXT NOT NULL, `synced` INTEGER NOT NULL, `syncedAt` INTEGER, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))",
            "CREATE INDEX `index_proof_of_play_events_synced` ON `proof_of_play_events` (`synced`)",
            "CREATE INDEX `index_proof_of_play_events_createdAt` ON `proof_of_play_events` (`createdAt`)",
            "CREATE INDEX `index_proof_of_play_events_screenId_createdAt` ON `proof_of_play_events` (`screenId`, `createdAt`)",
            "CREATE TABLE `error_logs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `screenId` TEXT NOT NULL, `errorType` TEXT NOT NULL, `message` TEXT NOT NULL, `stackTrace` TEXT, `appVersion` TEXT NOT NULL, `osVersion` TEXT NOT NULL, `deviceInfo` TEXT NOT NULL, `errorTimestamp` INTEGER NOT NULL, `sentToServer` INTEGER NOT NULL DEFAULT 0, `sendAttempts` INTEGER NOT NULL DEFAULT 0, `createdAt` INTEGER NOT NULL)",
            "CREATE INDEX `index_error_logs_sentToServer` ON `error_logs` (`sentToServer`)",
            "CREATE INDEX `index_error_logs_createdAt` ON `error_logs` (`createdAt`)",
            "CREATE INDEX `index_error_logs_screenId_createdAt` ON `error_logs` (`screenId`, `createdAt`)",
        )
    }
}
