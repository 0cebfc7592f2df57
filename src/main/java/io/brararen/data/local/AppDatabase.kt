/*
 * Defines the Room database holding adverts, layouts, zones and their content items, media assets,
 * playback events, error logs and playlists, together with sixteen Migration objects that each
 * move the schema one version forward, from 1 to 17. The abstract class exposes one accessor per
 * DAO, and the companion holds the migrations plus a private column lookup used only by the 5→6
 * step. Room runs registered migrations in version order, so each step may assume that the tables
 * it alters already exist. Room then checks the migrated tables against the entities, so column
 * names, types and nullability written here must match them.
 */
package io.brararen.data.local

import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import io.brararen.data.local.dao.AdvertDao
import io.brararen.data.local.dao.ErrorLogDao
import io.brararen.data.local.dao.LayoutDao
import io.brararen.data.local.dao.MediaAssetDao
import io.brararen.data.local.dao.PlaylistDao
import io.brararen.data.local.dao.ProofOfPlayEventDao
import io.brararen.data.local.dao.ZoneContentItemDao
import io.brararen.data.local.dao.ZoneDao

/**
 * Room implements the eight abstract accessors, and each returns the DAO for one group of tables.
 * Callers reach the tables only through these methods and never construct a DAO themselves.
 */
abstract class AppDatabase : RoomDatabase() {
    abstract fun advertDao(): AdvertDao

    abstract fun layoutDao(): LayoutDao

    abstract fun zoneDao(): ZoneDao

    abstract fun zoneContentItemDao(): ZoneContentItemDao

    abstract fun mediaAssetDao(): MediaAssetDao

    abstract fun proofOfPlayEventDao(): ProofOfPlayEventDao

    abstract fun errorLogDao(): ErrorLogDao

    abstract fun playlistDao(): PlaylistDao

    companion object {
        const val DATABASE_NAME = "adgen_database"

        /**
         * Migration from version 1 to version 2
         *
         * Adds multi-zone layout support:
         * - layouts table: Layout configurations for zone packages
         * - zones table: Individual zones within layouts
         * - zone_content_items table: Content playlist items for each zone
         * - layout_configuration table: Global layout system configuration (singleton)
         *
         * This migration is additive only - no existing data is modified.
         */
        val MIGRATION_1_2 =
            object : Migration(1, 2) {
                // The tables are created in this order: layouts first, then zones that reference
                // layouts, then zone_content_items that reference zones. When SQLite foreign key
                // enforcement is on, deleting a layout removes its zones and their content items
                // through the ON DELETE CASCADE chain. The column order is quoted with backticks
                // because ORDER is an SQL keyword. CREATE TABLE IF NOT EXISTS leaves any table
                // that already exists untouched, including its current columns.
                override fun migrate(database: SupportSQLiteDatabase) {
                    // Create layouts table
                    database.execSQL(
                        """
                        CREATE TABLE IF NOT EXISTS layouts (
                            id TEXT PRIMARY KEY NOT NULL,
                            name TEXT NOT NULL,
                            description TEXT,
                            resolutionWidth INTEGER,
                            resolutionHeight INTEGER,
                            isActive INTEGER NOT NULL DEFAULT 0,
                            createdAt INTEGER NOT NULL,
                            updatedAt INTEGER NOT NULL
                        )
                        """.trimIndent(),
                    )

                    // Create zones table
                    database.execSQL(
                        """
                        CREATE TABLE IF NOT EXISTS zones (
                            id TEXT PRIMARY KEY NOT NULL,
                            layoutId TEXT NOT NULL,
                            name TEXT NOT NULL,
                            xPercent REAL NOT NULL,
                            yPercent REAL NOT NULL,
                            widthPercent REAL NOT NULL,
                            heightPercent REAL NOT NULL,
                            zIndex INTEGER NOT NULL,
                            transitionType TEXT NOT NULL,
                            transitionDurationMs INTEGER NOT NULL,
                            allowOffscreen INTEGER NOT NULL DEFAULT 0,
                            `order` INTEGER NOT NULL,
                            createdAt INTEGER NOT NULL,
                            updatedAt INTEGER NOT NULL,
                            FOREIGN KEY(layoutId) REFERENCES layouts(id) ON DELETE CASCADE
                        )
                        """.trimIndent(),
                    )

                    // Create zone_content_items table
                    database.execSQL(
                        """
                        CREATE TABLE IF NOT EXISTS zone_content_items (
                            id TEXT PRIMARY KEY NOT NULL,
                            zoneId TEXT NOT NULL,
                            type TEXT NOT NULL,
                            contentId TEXT,
                            duration INTEGER,
                            `order` INTEGER NOT NULL,
                            title TEXT,
                            url TEXT,
                            mimeType TEXT,
                            createdAt INTEGER NOT NULL,
                            FOREIGN KEY(zoneId) REFERENCES zones(id) ON DELETE CASCADE
                        )
                        """.trimIndent(),
                    )

                    // Create layout_configuration table (singleton)
                    database.execSQL(
                        """
                        CREATE TABLE IF NOT EXISTS layout_configuration (
                            id INTEGER PRIMARY KEY NOT NULL DEFAULT 1,
                            activeLayoutId TEXT,
                            errorHandlingMode TEXT NOT NULL,
                            maxZonesPerLayout INTEGER NOT NULL,
                            defaultTransitionDurationMs INTEGER NOT NULL,
                            updatedAt INTEGER NOT NULL
                        )
                        """.trimIndent(),
                    )

                    // Create indices for performance
                    database.execSQL(
                        "CREATE INDEX IF NOT EXISTS index_zones_layoutId ON zones(layoutId)",
                    )

                    // Looking up a zone's items by zoneId uses this index. A cascading delete from
                    // zones also searches zone_content_items by zoneId.
                    database.execSQL(
                        "CREATE INDEX IF NOT EXISTS index_zone_content_items_zoneId ON zone_content_items(zoneId)",
                    )

                    // The composite index lets a zone's items be read in position order, as in
                    // WHERE zoneId = ? ORDER BY `order`, without a separate sort. After the
                    // indices, one layout_configuration row is inserted with id 1, ISOLATE error
                    // handling, 6 zones per layout, 300 ms transitions and the current epoch
                    // milliseconds as updatedAt. Because the id is fixed, the table holds a single
                    // row, and the insert needs no row with id 1 to exist yet.
                    database.execSQL(
                        "CREATE INDEX IF NOT EXISTS index_zone_content_items_zoneId_order ON zone_content_items(zoneId, `order`)",
                    )

                    // Insert default layout configuration
                    database.execSQL(
                        """
                        INSERT INTO layout_configuration (id, errorHandlingMode, maxZonesPerLayout, defaultTransitionDurationMs, updatedAt)
                        VALUES (1, 'ISOLATE', 6, 300, ${System.currentTimeMillis()})
                        """.trimIndent(),
                    )
                }
            }

        /**
         * Migration from version 2 to version 3
         *
         * Adds proof of play tracking:
         * - proof_of_play_events table: Records all content playback events
         *
         * This migration is additive only - no existing data is modified.
         */
        val MIGRATION_2_3 =
            object : Migration(2, 3) {
                // proof_of_play_events has no foreign key to zones, so a stored event stays when
                // the zone it names is deleted. synced starts at 0 unless a value is given. The
                // index on synced and the (screenId, createdAt) index let unsynced events, and one
                // screen's events in time order, be found without scanning the whole table.
                override fun migrate(database: SupportSQLiteDatabase) {
                    // Create proof_of_play_events table
                    database.execSQL(
                        """
                        CREATE TABLE IF NOT EXISTS proof_of_play_events (
                            id TEXT PRIMARY KEY NOT NULL,
                            screenId TEXT NOT NULL,
                            zoneId TEXT NOT NULL,
                            contentId TEXT NOT NULL,
                            contentTitle TEXT,
                            contentUrl TEXT,
                            mimeType TEXT,
                            startedAt INTEGER NOT NULL,
                            endedAt INTEGER,
                            durationSeconds INTEGER,
                            eventType TEXT NOT NULL,
                            synced INTEGER NOT NULL DEFAULT 0,
                            syncedAt INTEGER,
                            createdAt INTEGER NOT NULL
                        )
                        """.trimIndent(),
                    )

                    // Create indices for performance
                    database.execSQL(
                        "CREATE INDEX IF NOT EXISTS index_proof_of_play_events_synced ON proof_of_play_events(synced)",
                    )

                    database.execSQL(
                        "CREATE INDEX IF NOT EXISTS index_proof_of_play_events_createdAt ON proof_of_play_events(createdAt)",
                    )

                    database.execSQL(
                        "CREATE INDEX IF NOT EXISTS index_proof_of_play_events_screenId_createdAt ON proof_of_play_events(screenId, createdAt)",
                    )
                }
            }

        /**
         * Migration from version 3 to version 4
         *
         * Adds isMultiscreen flag to zone content items:
         * - zone_content_items.isMultiscreen (NOT NULL, default 0)
         *
         * This migration is additive only - no existing data is modified.
         */
        val MIGRATION_3_4 =
            object : Migration(3, 4) {
                override fun migrate(database: SupportSQLiteDatabase) {
                    // SQLite accepts ADD COLUMN with NOT NULL only when a non-null default is
                    // given. DEFAULT 0 meets that rule and fills every existing row with 0, which
                    // means false.
                    database.execSQL(
                        """
                        ALTER TABLE zone_content_items 
                        ADD COLUMN isMultiscreen INTEGER NOT NULL DEFAULT 0
                        """.trimIndent(),
                    )
                }
            }

        /**
         * Migration from version 4 to version 5
         *
         * Adds multiscreenSettingsJson to zone_content_items.
         *
         * This migration is additive only — existing rows get NULL.
         */
        val MIGRATION_4_5 =
            object : Migration(4, 5) {
                // The column is nullable and has no default, so existing rows read NULL and new
                // inserts may leave it out.
                override fun migrate(database: SupportSQLiteDatabase) {
                    database.execSQL(
                        """
                        ALTER TABLE zone_content_items 
                        ADD COLUMN multiscreenSettingsJson TEXT
                        """.trimIndent(),
                    )
                }
            }

        /**
         * Migration from version 5 to version 6
         *
         * Renames viewportJson → containerJson in zone_content_items.
         *
         * No data is lost — only the column name changes.
         */
        val MIGRATION_5_6 =
            object : Migration(5, 6) {
                override fun migrate(database: SupportSQLiteDatabase) {
                    // When viewportJson exists at version 5 it is renamed; otherwise containerJson
                    // is added as a nullable column. Indices and values on the column carry over
                    // under the new name.
                    if (hasColumn(database, "zone_content_items", "viewportJson")) {
                        database.execSQL(
                            """
                            ALTER TABLE zone_content_items 
                            RENAME COLUMN viewportJson TO containerJson
                            """.trimIndent(),
                        )
                    } else {
                        // When viewportJson is absent, the column is created empty, so every
                        // existing row reads NULL for containerJson.
                        database.execSQL(
                            """
                            ALTER TABLE zone_content_items
                            ADD COLUMN containerJson TEXT
                            """.trimIndent(),
                        )
                    }
                }
            }

        private fun hasColumn(
            database: SupportSQLiteDatabase,
            table: String,
            column: String,
        ): Boolean {
            // use closes the cursor both when the loop returns true early and when it runs to the
            // end without a match.
            database.query("PRAGMA table_info($table)").use { cursor ->
                val nameIndex = cursor.getColumnIndex("name")
                while (cursor.moveToNext()) {
                    if (cursor.getString(nameIndex) == column) return true
                }
            }
            return false
        }

        /**
         * Migration from version 6 to version 7
         *
         * Adds filename, indexPath and localHtmlPath to zone_content_items.
         */
        val MIGRATION_6_7 =
            object : Migration(6, 7) {
                override fun migrate(database: SupportSQLiteDatabase) {
                    // SQLite's ALTER TABLE adds one column per statement, so the three nullable
                    // TEXT columns take three separate calls. Existing rows get NULL in each of
                    // them.
                    database.execSQL(
                        """
                        ALTER TABLE zone_content_items 
                        ADD COLUMN filename TEXT
                        """.trimIndent(),
                    )
                    database.execSQL(
                        """
                        ALTER TABLE zone_content_items 
                        ADD COLUMN indexPath TEXT
                        """.trimIndent(),
                    )
                    database.execSQL(
                        """
                        ALTER TABLE zone_content_items 
                        ADD COLUMN localHtmlPath TEXT
                        """.trimIndent(),
                    )
                }
            }

        /**
         * Migration from version 7 to version 8
         *
         * Adds scheduledTime field to zone_content_items.
         */
        val MIGRATION_7_8 =
            object : Migration(7, 8) {
                override fun migrate(database: SupportSQLiteDatabase) {
                    // scheduledTime is a nullable INTEGER, so rows stored before version 8 have no
                    // scheduled time.
                    database.execSQL(
                        """
                        ALTER TABLE zone_content_items 
                        ADD COLUMN scheduledTime INTEGER
                        """.trimIndent(),
                    )
                }
            }

        val MIGRATION_8_9 =
            object : Migration(8, 9) {
                override fun migrate(database: SupportSQLiteDatabase) {
                    // scheduledTimesJson is added beside scheduledTime and does not replace it.
                    // Both columns remain after version 9, and existing rows hold NULL in the new
                    // one.
                    database.execSQL(
                        """
                        ALTER TABLE zone_content_items
                        ADD COLUMN scheduledTimesJson TEXT
                        """.trimIndent(),
                    )
                }
            }

        val MIGRATION_9_10 =
            object : Migration(9, 10) {
                override fun migrate(database: SupportSQLiteDatabase) {
                    // rotation is nullable, so layouts stored before version 10 have none.
                    // SurfaceContentLambda in this program takes a nullable rotation and draws a
                    // null one at 0 degrees.
                    database.execSQL(
                        """
                        ALTER TABLE layouts
                        ADD COLUMN rotation INTEGER
                        """.trimIndent(),
                    )
                }
            }

        val MIGRATION_10_11 =
            object : Migration(10, 11) {
                override fun migrate(database: SupportSQLiteDatabase) {
                    // fit is nullable TEXT with no default, so rows stored before version 11 hold
                    // NULL.
                    database.execSQL(
                        """
                        ALTER TABLE zone_content_items
                        ADD COLUMN fit TEXT
                        """.trimIndent(),
                    )
                }
            }

        val MIGRATION_11_12 =
            object : Migration(11, 12) {
                override fun migrate(database: SupportSQLiteDatabase) {
                    // This version column belongs to zone_content_items. MIGRATION_12_13 adds a
                    // column with the same name to layouts, and the two columns are separate.
                    database.execSQL(
                        """
                        ALTER TABLE zone_content_items
                        ADD COLUMN version TEXT
                        """.trimIndent(),
                    )
                }
            }

        val MIGRATION_12_13 =
            object : Migration(12, 13) {
                override fun migrate(database: SupportSQLiteDatabase) {
                    database.execSQL(
                        """
                        ALTER TABLE layouts
                        ADD COLUMN version TEXT
                        """.trimIndent(),
                    )
                }
            }

        /**
         * Migration from version 13 to version 14
         *
         * Adds error_logs table.
         */
        val MIGRATION_13_14 =
            object : Migration(13, 14) {
                override fun migrate(database: SupportSQLiteDatabase) {
                    // The other tables use TEXT ids, but error_logs uses an INTEGER AUTOINCREMENT
                    // key, so SQLite assigns increasing ids and never reuses the id of a deleted
                    // row. sentToServer and sendAttempts start at 0 for each inserted row that
                    // does not supply them.
                    database.execSQL(
                        """
                        CREATE TABLE IF NOT EXISTS error_logs (
                            id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                            screenId TEXT NOT NULL,
                            errorType TEXT NOT NULL,
                            message TEXT NOT NULL,
                            stackTrace TEXT,
                            appVersion TEXT NOT NULL,
                            osVersion TEXT NOT NULL,
                            deviceInfo TEXT NOT NULL,
                            errorTimestamp INTEGER NOT NULL,
                            sentToServer INTEGER NOT NULL DEFAULT 0,
                            sendAttempts INTEGER NOT NULL DEFAULT 0,
                            createdAt INTEGER NOT NULL
                        )
                        """.trimIndent(),
                    )
                    // These three indices cover filtering by sentToServer, ordering by createdAt,
                    // and reading one screen's logs by createdAt.
                    database.execSQL(
                        "CREATE INDEX IF NOT EXISTS index_error_logs_sentToServer ON error_logs(sentToServer)",
                    )
                    database.execSQL(
                        "CREATE INDEX IF NOT EXISTS index_error_logs_createdAt ON error_logs(createdAt)",
                    )
                    database.execSQL(
                        "CREATE INDEX IF NOT EXISTS index_error_logs_screenId_createdAt ON error_logs(screenId, createdAt)",
                    )
                }
            }

        /**
         * Migration from version 14 to version 15
         *
         * Drops and recreates the error_logs table.
         */
        val MIGRATION_14_15 =
            object : Migration(14, 15) {
                override fun migrate(database: SupportSQLiteDatabase) {
                    // The drop must come first, because otherwise the CREATE TABLE IF NOT EXISTS
                    // that follows would find the table and do nothing. Every row stored in
                    // error_logs is lost in this step.
                    database.execSQL("DROP TABLE IF EXISTS error_logs")
                    // This definition repeats the version 14 table column for column. The three
                    // indices are created again because dropping a table also drops its indices.
                    database.execSQL(
                        """
                        CREATE TABLE IF NOT EXISTS error_logs (
                            id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                            screenId TEXT NOT NULL,
                            errorType TEXT NOT NULL,
                            message TEXT NOT NULL,
                            stackTrace TEXT,
                            appVersion TEXT NOT NULL,
                            osVersion TEXT NOT NULL,
                            deviceInfo TEXT NOT NULL,
                            errorTimestamp INTEGER NOT NULL,
                            sentToServer INTEGER NOT NULL DEFAULT 0,
                            sendAttempts INTEGER NOT NULL DEFAULT 0,
                            createdAt INTEGER NOT NULL
                        )
                        """.trimIndent(),
                    )
                    database.execSQL(
                        "CREATE INDEX IF NOT EXISTS index_error_logs_sentToServer ON error_logs(sentToServer)",
                    )
                    database.execSQL(
                        "CREATE INDEX IF NOT EXISTS index_error_logs_createdAt ON error_logs(createdAt)",
                    )
                    database.execSQL(
                        "CREATE INDEX IF NOT EXISTS index_error_logs_screenId_createdAt ON error_logs(screenId, createdAt)",
                    )
                }
            }

        /**
         * Migration from version 15 to version 16
         *
         * Adds schedulesJson column to zones table.
         */
        val MIGRATION_15_16 =
            object : Migration(15, 16) {
                override fun migrate(database: SupportSQLiteDatabase) {
                    // schedulesJson is nullable TEXT on zones, so zones stored before version 16
                    // hold NULL.
                    database.execSQL(
                        """
                        ALTER TABLE zones
                        ADD COLUMN schedulesJson TEXT
                        """.trimIndent(),
                    )
                }
            }

        /**
         * Migration from version 16 to version 17
         *
         * Adds deliveryMode, timeoutMs, refreshIntervalMs, and headersJson
         * to zone_content_items table.
         */
        val MIGRATION_16_17 =
            object : Migration(16, 17) {
                override fun migrate(database: SupportSQLiteDatabase) {
                    // Four columns are added in four statements, all nullable with no default:
                    // deliveryMode and headersJson as TEXT, timeoutMs and refreshIntervalMs as
                    // INTEGER. Existing rows get NULL in each, so code that reads items stored
                    // before version 17 must handle the missing values.
                    database.execSQL(
                        """
                        ALTER TABLE zone_content_items
                        ADD COLUMN deliveryMode TEXT
                        """.trimIndent(),
                    )
                    database.execSQL(
                        """
                        ALTER TABLE zone_content_items
                        ADD COLUMN timeoutMs INTEGER
                        """.trimIndent(),
                    )
                    database.execSQL(
                        """
                        ALTER TABLE zone_content_items
                        ADD COLUMN refreshIntervalMs INTEGER
                        """.trimIndent(),
                    )
                    database.execSQL(
                        """
                        ALTER TABLE zone_content_items
                        ADD COLUMN headersJson TEXT
                        """.trimIndent(),
                    )
                }
            }
    }
}
