/*
 * Defines the SQLite store behind AppDatabase through Room's open-helper lifecycle: it creates
 * nine tables and their indexes, checks an existing file against the same schema, and hands out
 * one lazily built DAO per table group. Opening runs in a fixed order: the helper factory builds a
 * SupportSQLiteOpenHelper whose callback creates the tables or runs migrations, validates the
 * schema, and then runs onOpen. onOpen stores the connection, turns on foreign keys and starts the
 * invalidation tracker. The DAOs all receive this database instance, so their queries share its
 * connection, transactions and table-change notifications. clearAllTables empties every table in
 * one transaction and then compacts the file.
 */
package io.brararen.data.local

import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenHelper
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo

import io.brararen.data.local.dao.AdvertDao
import io.brararen.data.local.dao.AdvertDao_Impl
import io.brararen.data.local.dao.ErrorLogDao
import io.brararen.data.local.dao.ErrorLogDao_Impl
import io.brararen.data.local.dao.LayoutDao
import io.brararen.data.local.dao.LayoutDao_Impl
import io.brararen.data.local.dao.MediaAssetDao
import io.brararen.data.local.dao.MediaAssetDao_Impl
import io.brararen.data.local.dao.PlaylistDao
import io.brararen.data.local.dao.PlaylistDao_Impl
import io.brararen.data.local.dao.ProofOfPlayEventDao
import io.brararen.data.local.dao.ProofOfPlayEventDao_Impl
import io.brararen.data.local.dao.ZoneContentItemDao
import io.brararen.data.local.dao.ZoneContentItemDao_Impl
import io.brararen.data.local.dao.ZoneDao
import io.brararen.data.local.dao.ZoneDao_Impl

import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper

/**
 * Concrete AppDatabase that Room instantiates; the suppressions cover the unchecked generic casts
 * and deprecated Room APIs used below, so removing them only produces warnings.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Each DAO is built on first access and then reused; Kotlin's default lazy is synchronized, so
   * concurrent first calls still yield a single instance per database object. Passing `this` ties
   * the DAO to this database's connection and transactions.
   */
  private val _playlistDao: Lazy<PlaylistDao> = lazy {
    PlaylistDao_Impl(this)
  }

  /**
   * Same one-instance-per-database rule as the playlist DAO; the adverts it serves depend on both
   * playlists and media assets through cascading foreign keys.
   */
  private val _advertDao: Lazy<AdvertDao> = lazy {
    AdvertDao_Impl(this)
  }

  private val _mediaAssetDao: Lazy<MediaAssetDao> = lazy {
    MediaAssetDao_Impl(this)
  }

  /**
   * Layout DAO, created lazily; layouts sit at the top of the layout to zone to content-item
   * cascade chain.
   */
  private val _layoutDao: Lazy<LayoutDao> = lazy {
    LayoutDao_Impl(this)
  }

  private val _zoneDao: Lazy<ZoneDao> = lazy {
    ZoneDao_Impl(this)
  }

  private val _zoneContentItemDao: Lazy<ZoneContentItemDao> = lazy {
    ZoneContentItemDao_Impl(this)
  }

  /**
   * Proof-of-play DAO, created lazily; its table has no foreign keys, so its rows outlive deleted
   * zones or content.
   */
  private val _proofOfPlayEventDao: Lazy<ProofOfPlayEventDao> = lazy {
    ProofOfPlayEventDao_Impl(this)
  }

  /**
   * Error-log DAO, created lazily; its table uses an autoincrement integer key, unlike the
   * text-keyed tables.
   */
  private val _errorLogDao: Lazy<ErrorLogDao> = lazy {
    ErrorLogDao_Impl(this)
  }

  /**
   * Room calls this once while building the database; the returned helper opens the file lazily,
   * so none of the callbacks below run until a readable or writable database is first requested.
   */
  public override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper {
    // The delegate carries schema version 17. The first hash after the delegate must equal the
    // value written into room_master_table by createAllTables; the helper compares that stored
    // value on open to detect a schema that differs from this code. If the create SQL or the
    // validation tables change, the version, hashes and both methods have to change together.
    val _openCallback: SupportSQLiteOpenHelper.Callback = RoomOpenHelper(config, object :
        RoomOpenHelper.Delegate(17) {
      // Runs only when the file has no schema yet, or after dropAllTables during a destructive
      // migration. Every statement uses IF NOT EXISTS, so running it against partly built tables
      // adds only what is missing.
      public override fun createAllTables(db: SupportSQLiteDatabase) {
        // Booleans such as isActive are stored as INTEGER and timestamps as INTEGER; lastPlayedAt
        // and description are the only nullable columns, which matches the nullable flags checked
        // in onValidateSchema.
        db.execSQL("CREATE TABLE IF NOT EXISTS `playlists` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `description` TEXT, `isActive` INTEGER NOT NULL, `loopEnabled` INTEGER NOT NULL, `shuffleEnabled` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `lastPlayedAt` INTEGER, PRIMARY KEY(`id`))")
        // adverts names media_assets in a foreign key before that table is created; SQLite accepts
        // this because foreign keys are resolved when rows change, not at CREATE time. Both keys
        // cascade on delete, so deleting a playlist or a media asset also deletes every advert
        // that points to it.
        db.execSQL("CREATE TABLE IF NOT EXISTS `adverts` (`id` TEXT NOT NULL, `playlistId` TEXT NOT NULL, `title` TEXT NOT NULL, `description` TEXT, `mediaAssetId` TEXT NOT NULL, `duration` INTEGER NOT NULL, `order` INTEGER NOT NULL, `isEnabled` INTEGER NOT NULL, `startDate` INTEGER, `endDate` INTEGER, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`playlistId`) REFERENCES `playlists`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`mediaAssetId`) REFERENCES `media_assets`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // SQLite does not index foreign-key child columns on its own; without these, every
        // cascading delete from playlists or media_assets would scan all of adverts.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_adverts_playlistId` ON `adverts` (`playlistId`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_adverts_mediaAssetId` ON `adverts` (`mediaAssetId`)")
        // The `order` column is backquoted here and in every statement because ORDER is an SQL
        // keyword.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_adverts_order` ON `adverts` (`order`)")
        // Parent table for adverts.mediaAssetId; width, height, duration, checksum and the cache
        // paths are nullable, while isCached is a required INTEGER flag.
        db.execSQL("CREATE TABLE IF NOT EXISTS `media_assets` (`id` TEXT NOT NULL, `url` TEXT NOT NULL, `type` TEXT NOT NULL, `fileName` TEXT NOT NULL, `fileSize` INTEGER NOT NULL, `mimeType` TEXT NOT NULL, `width` INTEGER, `height` INTEGER, `duration` INTEGER, `thumbnailUrl` TEXT, `localPath` TEXT, `isCached` INTEGER NOT NULL, `checksum` TEXT, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // Parent of zones; resolution, rotation and version are all nullable, so a layout row can
        // exist with only an id, a name, the active flag and timestamps.
        db.execSQL("CREATE TABLE IF NOT EXISTS `layouts` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `description` TEXT, `resolutionWidth` INTEGER, `resolutionHeight` INTEGER, `rotation` INTEGER, `version` TEXT, `isActive` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // The zone rectangle is stored as four REAL percentages plus zIndex. Deleting a layout
        // cascades to its zones, and from there to their content items, so removing one layout row
        // clears its whole subtree when foreign keys are on.
        db.execSQL("CREATE TABLE IF NOT EXISTS `zones` (`id` TEXT NOT NULL, `layoutId` TEXT NOT NULL, `name` TEXT NOT NULL, `xPercent` REAL NOT NULL, `yPercent` REAL NOT NULL, `widthPercent` REAL NOT NULL, `heightPercent` REAL NOT NULL, `zIndex` INTEGER NOT NULL, `transitionType` TEXT NOT NULL, `transitionDurationMs` INTEGER NOT NULL, `allowOffscreen` INTEGER NOT NULL, `order` INTEGER NOT NULL, `schedulesJson` TEXT, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`layoutId`) REFERENCES `layouts`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_zones_layoutId` ON `zones` (`layoutId`)")
        // Most columns are nullable because one table holds several item kinds; only id, zoneId,
        // type, order, isMultiscreen and createdAt are required. Fields with a Json suffix are
        // plain TEXT to SQLite. Deleting the zone deletes its items.
        db.execSQL("CREATE TABLE IF NOT EXISTS `zone_content_items` (`id` TEXT NOT NULL, `zoneId` TEXT NOT NULL, `type` TEXT NOT NULL, `contentId` TEXT, `duration` INTEGER, `order` INTEGER NOT NULL, `title` TEXT, `url` TEXT, `mimeType` TEXT, `isMultiscreen` INTEGER NOT NULL, `multiscreenSettingsJson` TEXT, `containerJson` TEXT, `filename` TEXT, `indexPath` TEXT, `localHtmlPath` TEXT, `version` TEXT, `fit` TEXT, `scheduledTime` INTEGER, `scheduledTimesJson` TEXT, `deliveryMode` TEXT, `timeoutMs` INTEGER, `refreshIntervalMs` INTEGER, `headersJson` TEXT, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`zoneId`) REFERENCES `zones`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_zone_content_items_zoneId` ON `zone_content_items` (`zoneId`)")
        // Composite index on (zoneId, order); a query that filters by zone and sorts by order can
        // read rows straight from it. It duplicates the leading column of the single-column zoneId
        // index, and both must exist because validation expects both.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_zone_content_items_zoneId_order` ON `zone_content_items` (`zoneId`, `order`)")
        // Its id is a caller-chosen INTEGER primary key without AUTOINCREMENT. activeLayoutId is
        // nullable TEXT with no foreign key, so deleting the layout it names leaves that value
        // unchanged.
        db.execSQL("CREATE TABLE IF NOT EXISTS `layout_configuration` (`id` INTEGER NOT NULL, `activeLayoutId` TEXT, `errorHandlingMode` TEXT NOT NULL, `maxZonesPerLayout` INTEGER NOT NULL, `defaultTransitionDurationMs` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // No foreign keys: screenId, zoneId and contentId are plain TEXT, so events remain after
        // the zone or content they describe is deleted. endedAt and durationSeconds are nullable,
        // so an event can be stored before it finishes.
        db.execSQL("CREATE TABLE IF NOT EXISTS `proof_of_play_events` (`id` TEXT NOT NULL, `screenId` TEXT NOT NULL, `zoneId` TEXT NOT NULL, `contentId` TEXT NOT NULL, `contentTitle` TEXT, `contentUrl` TEXT, `mimeType` TEXT, `startedAt` INTEGER NOT NULL, `endedAt` INTEGER, `durationSeconds` INTEGER, `eventType` TEXT NOT NULL, `synced` INTEGER NOT NULL, `syncedAt` INTEGER, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // Index on the synced flag, so that rows still waiting to be synced can be found without
        // reading the whole table.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_proof_of_play_events_synced` ON `proof_of_play_events` (`synced`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_proof_of_play_events_createdAt` ON `proof_of_play_events` (`createdAt`)")
        // Index on (screenId, createdAt), which a query can use to filter one screen's events and
        // read them in time order.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_proof_of_play_events_screenId_createdAt` ON `proof_of_play_events` (`screenId`, `createdAt`)")
        // The only table with AUTOINCREMENT, so SQLite never reuses an id from a deleted row.
        // sentToServer and sendAttempts default to 0 when an insert omits them, and
        // onValidateSchema expects those "0" defaults; dropping either DEFAULT would fail
        // validation on new installs.
        db.execSQL("CREATE TABLE IF NOT EXISTS `error_logs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `screenId` TEXT NOT NULL, `errorType` TEXT NOT NULL, `message` TEXT NOT NULL, `stackTrace` TEXT, `appVersion` TEXT NOT NULL, `osVersion` TEXT NOT NULL, `deviceInfo` TEXT NOT NULL, `errorTimestamp` INTEGER NOT NULL, `sentToServer` INTEGER NOT NULL DEFAULT 0, `sendAttempts` INTEGER NOT NULL DEFAULT 0, `createdAt` INTEGER NOT NULL)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_error_logs_sentToServer` ON `error_logs` (`sentToServer`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_error_logs_createdAt` ON `error_logs` (`createdAt`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_error_logs_screenId_createdAt` ON `error_logs` (`screenId`, `createdAt`)")
        // Room's bookkeeping table; dropAllTables leaves it in place, and the next statement
        // overwrites its single row.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps exactly one row with id 42, so rerunning table creation after a
        // destructive migration overwrites the stored hash instead of failing on the primary key.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '9506c60b2aa250f8fafc8481e86c04b5')")
      }

      // Used for destructive migrations: every app table is dropped and createAllTables then
      // rebuilds them empty. Drop order does not matter, and all stored data is lost.
      public override fun dropAllTables(db: SupportSQLiteDatabase) {
        db.execSQL("DROP TABLE IF EXISTS `playlists`")
        db.execSQL("DROP TABLE IF EXISTS `adverts`")
        db.execSQL("DROP TABLE IF EXISTS `media_assets`")
        db.execSQL("DROP TABLE IF EXISTS `layouts`")
        db.execSQL("DROP TABLE IF EXISTS `zones`")
        db.execSQL("DROP TABLE IF EXISTS `zone_content_items`")
        db.execSQL("DROP TABLE IF EXISTS `layout_configuration`")
        db.execSQL("DROP TABLE IF EXISTS `proof_of_play_events`")
        db.execSQL("DROP TABLE IF EXISTS `error_logs`")
        // mCallbacks is null when the builder registered no callbacks, so each hook checks for
        // null before looping. Here callbacks are told after the drops have run.
        val _callbacks: List<RoomDatabase.Callback>? = mCallbacks
        if (_callbacks != null) {
          for (_callback in _callbacks) {
            _callback.onDestructiveMigration(db)
          }
        }
      }

      // Runs after createAllTables on a brand-new file, so registered callbacks can seed rows into
      // tables that already exist.
      public override fun onCreate(db: SupportSQLiteDatabase) {
        val _callbacks: List<RoomDatabase.Callback>? = mCallbacks
        if (_callbacks != null) {
          for (_callback in _callbacks) {
            _callback.onCreate(db)
          }
        }
      }

      // Runs on every open, after any create or migration step has finished and the schema has
      // been validated.
      public override fun onOpen(db: SupportSQLiteDatabase) {
        // Stores the open connection on the database object before anything below runs, so the
        // tracker setup and callbacks see a live connection.
        mDatabase = db
        // SQLite keeps foreign-key enforcement off per connection unless asked. Without this line
        // none of the ON DELETE CASCADE rules above fire, and deleting a layout would leave orphan
        // zones and content items.
        db.execSQL("PRAGMA foreign_keys = ON")
        // Sets up the change tracking that createInvalidationTracker's table list feeds; this
        // needs the connection stored two lines above.
        internalInitInvalidationTracker(db)
        // User onOpen callbacks run last, so their writes already get foreign-key enforcement and
        // change tracking.
        val _callbacks: List<RoomDatabase.Callback>? = mCallbacks
        if (_callbacks != null) {
          for (_callback in _callbacks) {
            _callback.onOpen(db)
          }
        }
      }

      // Before migrations run, any FTS sync triggers are removed so they cannot act on tables
      // while migrations change them.
      public override fun onPreMigrate(db: SupportSQLiteDatabase) {
        dropFtsSyncTriggers(db)
      }

      // Nothing runs after migrations; onValidateSchema still checks the final shape.
      public override fun onPostMigrate(db: SupportSQLiteDatabase) {
      }

      // Builds the expected description of each table, reads the actual one with TableInfo.read,
      // and returns a failed result at the first table that differs, naming it with expected and
      // found text. Only when all nine match does it return a valid result.
      public override fun onValidateSchema(db: SupportSQLiteDatabase): RoomOpenHelper.ValidationResult {
        // Initial capacity 9 matches the nine playlist columns; each map is sized to its table's
        // column count in the same way.
        val _columnsPlaylists: MutableMap<String, TableInfo.Column> = HashMap<String, TableInfo.Column>(9)
        // Column arguments: name, SQL type, NOT NULL flag, position in the primary key (1 for the
        // only key column, 0 for all others), default value, and where the description came from.
        _columnsPlaylists.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaylists.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaylists.put("description", TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaylists.put("isActive", TableInfo.Column("isActive", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaylists.put("loopEnabled", TableInfo.Column("loopEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaylists.put("shuffleEnabled", TableInfo.Column("shuffleEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaylists.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaylists.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaylists.put("lastPlayedAt", TableInfo.Column("lastPlayedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Capacity 0 because playlists has no foreign keys or indexes; the comparison still checks
        // that the real table has none either.
        val _foreignKeysPlaylists: MutableSet<TableInfo.ForeignKey> = HashSet<TableInfo.ForeignKey>(0)
        val _indicesPlaylists: MutableSet<TableInfo.Index> = HashSet<TableInfo.Index>(0)
        val _infoPlaylists: TableInfo = TableInfo("playlists", _columnsPlaylists, _foreignKeysPlaylists, _indicesPlaylists)
        // Reads the columns, foreign keys and indexes of the table as it exists in the file.
        val _existingPlaylists: TableInfo = TableInfo.read(db, "playlists")
        // Any difference in a column's type, nullability, key position or default, or in the set
        // of foreign keys or indexes, counts as a mismatch.
        if (!_infoPlaylists.equals(_existingPlaylists)) {
          // The message joins the table and entity names with the expected and found descriptions,
          // and the remaining tables are not checked.
          return RoomOpenHelper.ValidationResult(false, """
              |playlists(io.brararen.data.local.entity.PlaylistEntity).
              | Expected:
              |""".trimMargin() + _infoPlaylists + """
              |
              | Found:
              |""".trimMargin() + _existingPlaylists)
        }
        // Twelve advert columns; startDate, endDate and description are the nullable ones.
        val _columnsAdverts: MutableMap<String, TableInfo.Column> = HashMap<String, TableInfo.Column>(12)
        _columnsAdverts.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAdverts.put("playlistId", TableInfo.Column("playlistId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAdverts.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAdverts.put("description", TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAdverts.put("mediaAssetId", TableInfo.Column("mediaAssetId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAdverts.put("duration", TableInfo.Column("duration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAdverts.put("order", TableInfo.Column("order", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAdverts.put("isEnabled", TableInfo.Column("isEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAdverts.put("startDate", TableInfo.Column("startDate", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAdverts.put("endDate", TableInfo.Column("endDate", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAdverts.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAdverts.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The two foreign keys must repeat the create SQL: referenced table, ON DELETE CASCADE, ON
        // UPDATE NO ACTION, child column and parent column, in that order of arguments.
        val _foreignKeysAdverts: MutableSet<TableInfo.ForeignKey> = HashSet<TableInfo.ForeignKey>(2)
        _foreignKeysAdverts.add(TableInfo.ForeignKey("playlists", "CASCADE", "NO ACTION",
            listOf("playlistId"), listOf("id")))
        _foreignKeysAdverts.add(TableInfo.ForeignKey("media_assets", "CASCADE", "NO ACTION",
            listOf("mediaAssetId"), listOf("id")))
        // Index arguments: name, unique flag (false for all three), columns and sort orders. Each
        // must match the CREATE INDEX statements, including ASC.
        val _indicesAdverts: MutableSet<TableInfo.Index> = HashSet<TableInfo.Index>(3)
        _indicesAdverts.add(TableInfo.Index("index_adverts_playlistId", false, listOf("playlistId"),
            listOf("ASC")))
        _indicesAdverts.add(TableInfo.Index("index_adverts_mediaAssetId", false,
            listOf("mediaAssetId"), listOf("ASC")))
        _indicesAdverts.add(TableInfo.Index("index_adverts_order", false, listOf("order"),
            listOf("ASC")))
        val _infoAdverts: TableInfo = TableInfo("adverts", _columnsAdverts, _foreignKeysAdverts,
            _indicesAdverts)
        val _existingAdverts: TableInfo = TableInfo.read(db, "adverts")
        if (!_infoAdverts.equals(_existingAdverts)) {
          return RoomOpenHelper.ValidationResult(false, """
              |adverts(io.brararen.data.local.entity.AdvertEntity).
              | Expected:
              |""".trimMargin() + _infoAdverts + """
              |
              | Found:
              |""".trimMargin() + _existingAdverts)
        }
        // Fifteen media-asset columns, matching the create SQL one for one; no foreign keys or
        // indexes are expected.
        val _columnsMediaAssets: MutableMap<String, TableInfo.Column> = HashMap<String, TableInfo.Column>(15)
        _columnsMediaAssets.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaAssets.put("url", TableInfo.Column("url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaAssets.put("type", TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaAssets.put("fileName", TableInfo.Column("fileName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaAssets.put("fileSize", TableInfo.Column("fileSize", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaAssets.put("mimeType", TableInfo.Column("mimeType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaAssets.put("width", TableInfo.Column("width", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaAssets.put("height", TableInfo.Column("height", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaAssets.put("duration", TableInfo.Column("duration", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaAssets.put("thumbnailUrl", TableInfo.Column("thumbnailUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaAssets.put("localPath", TableInfo.Column("localPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaAssets.put("isCached", TableInfo.Column("isCached", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaAssets.put("checksum", TableInfo.Column("checksum", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaAssets.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaAssets.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMediaAssets: MutableSet<TableInfo.ForeignKey> = HashSet<TableInfo.ForeignKey>(0)
        val _indicesMediaAssets: MutableSet<TableInfo.Index> = HashSet<TableInfo.Index>(0)
        val _infoMediaAssets: TableInfo = TableInfo("media_assets", _columnsMediaAssets,
            _foreignKeysMediaAssets, _indicesMediaAssets)
        val _existingMediaAssets: TableInfo = TableInfo.read(db, "media_assets")
        if (!_infoMediaAssets.equals(_existingMediaAssets)) {
          return RoomOpenHelper.ValidationResult(false, """
              |media_assets(io.brararen.data.local.entity.MediaAssetEntity).
              | Expected:
              |""".trimMargin() + _infoMediaAssets + """
              |
              | Found:
              |""".trimMargin() + _existingMediaAssets)
        }
        // Ten layout columns; as with playlists and media_assets, the table must have no foreign
        // keys or indexes.
        val _columnsLayouts: MutableMap<String, TableInfo.Column> = HashMap<String, TableInfo.Column>(10)
        _columnsLayouts.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLayouts.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLayouts.put("description", TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLayouts.put("resolutionWidth", TableInfo.Column("resolutionWidth", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLayouts.put("resolutionHeight", TableInfo.Column("resolutionHeight", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLayouts.put("rotation", TableInfo.Column("rotation", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLayouts.put("version", TableInfo.Column("version", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLayouts.put("isActive", TableInfo.Column("isActive", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLayouts.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLayouts.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLayouts: MutableSet<TableInfo.ForeignKey> = HashSet<TableInfo.ForeignKey>(0)
        val _indicesLayouts: MutableSet<TableInfo.Index> = HashSet<TableInfo.Index>(0)
        val _infoLayouts: TableInfo = TableInfo("layouts", _columnsLayouts, _foreignKeysLayouts,
            _indicesLayouts)
        val _existingLayouts: TableInfo = TableInfo.read(db, "layouts")
        if (!_infoLayouts.equals(_existingLayouts)) {
          return RoomOpenHelper.ValidationResult(false, """
              |layouts(io.brararen.data.local.entity.LayoutEntity).
              | Expected:
              |""".trimMargin() + _infoLayouts + """
              |
              | Found:
              |""".trimMargin() + _existingLayouts)
        }
        // Fifteen zone columns; the four placement percentages are REAL and all NOT NULL.
        val _columnsZones: MutableMap<String, TableInfo.Column> = HashMap<String, TableInfo.Column>(15)
        _columnsZones.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsZones.put("layoutId", TableInfo.Column("layoutId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsZones.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsZones.put("xPercent", TableInfo.Column("xPercent", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsZones.put("yPercent", TableInfo.Column("yPercent", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsZones.put("widthPercent", TableInfo.Column("widthPercent", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsZones.put("heightPercent", TableInfo.Column("heightPercent", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsZones.put("zIndex", TableInfo.Column("zIndex", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsZones.put("transitionType", TableInfo.Column("transitionType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsZones.put("transitionDurationMs", TableInfo.Column("transitionDurationMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsZones.put("allowOffscreen", TableInfo.Column("allowOffscreen", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsZones.put("order", TableInfo.Column("order", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsZones.put("schedulesJson", TableInfo.Column("schedulesJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsZones.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsZones.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // One foreign key to layouts with cascading delete, mirroring the create SQL for zones.
        val _foreignKeysZones: MutableSet<TableInfo.ForeignKey> = HashSet<TableInfo.ForeignKey>(1)
        _foreignKeysZones.add(TableInfo.ForeignKey("layouts", "CASCADE", "NO ACTION",
            listOf("layoutId"), listOf("id")))
        val _indicesZones: MutableSet<TableInfo.Index> = HashSet<TableInfo.Index>(1)
        _indicesZones.add(TableInfo.Index("index_zones_layoutId", false, listOf("layoutId"),
            listOf("ASC")))
        val _infoZones: TableInfo = TableInfo("zones", _columnsZones, _foreignKeysZones,
            _indicesZones)
        val _existingZones: TableInfo = TableInfo.read(db, "zones")
        if (!_infoZones.equals(_existingZones)) {
          return RoomOpenHelper.ValidationResult(false, """
              |zones(io.brararen.data.local.entity.ZoneEntity).
              | Expected:
              |""".trimMargin() + _infoZones + """
              |
              | Found:
              |""".trimMargin() + _existingZones)
        }
        // Twenty-four content-item columns, the widest table; eighteen of them are nullable.
        val _columnsZoneContentItems: MutableMap<String, TableInfo.Column> = HashMap<String, TableInfo.Column>(24)
        _columnsZoneContentItems.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsZoneContentItems.put("zoneId", TableInfo.Column("zoneId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsZoneContentItems.put("type", TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsZoneContentItems.put("contentId", TableInfo.Column("contentId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsZoneContentItems.put("duration", TableInfo.Column("duration", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsZoneContentItems.put("order", TableInfo.Column("order", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsZoneContentItems.put("title", TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsZoneContentItems.put("url", TableInfo.Column("url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsZoneContentItems.put("mimeType", TableInfo.Column("mimeType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsZoneContentItems.put("isMultiscreen", TableInfo.Column("isMultiscreen", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsZoneContentItems.put("multiscreenSettingsJson", TableInfo.Column("multiscreenSettingsJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsZoneContentItems.put("containerJson", TableInfo.Column("containerJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsZoneContentItems.put("filename", TableInfo.Column("filename", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsZoneContentItems.put("indexPath", TableInfo.Column("indexPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsZoneContentItems.put("localHtmlPath", TableInfo.Column("localHtmlPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsZoneContentItems.put("version", TableInfo.Column("version", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsZoneContentItems.put("fit", TableInfo.Column("fit", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsZoneContentItems.put("scheduledTime", TableInfo.Column("scheduledTime", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsZoneContentItems.put("scheduledTimesJson", TableInfo.Column("scheduledTimesJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsZoneContentItems.put("deliveryMode", TableInfo.Column("deliveryMode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsZoneContentItems.put("timeoutMs", TableInfo.Column("timeoutMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsZoneContentItems.put("refreshIntervalMs", TableInfo.Column("refreshIntervalMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsZoneContentItems.put("headersJson", TableInfo.Column("headersJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsZoneContentItems.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The single foreign key, to zones; dropping or changing it in either place makes
        // validation fail.
        val _foreignKeysZoneContentItems: MutableSet<TableInfo.ForeignKey> = HashSet<TableInfo.ForeignKey>(1)
        _foreignKeysZoneContentItems.add(TableInfo.ForeignKey("zones", "CASCADE", "NO ACTION",
            listOf("zoneId"), listOf("id")))
        // Two indexes, the second listing zoneId then order, each ascending; column order in the
        // list matters for the comparison.
        val _indicesZoneContentItems: MutableSet<TableInfo.Index> = HashSet<TableInfo.Index>(2)
        _indicesZoneContentItems.add(TableInfo.Index("index_zone_content_items_zoneId", false,
            listOf("zoneId"), listOf("ASC")))
        _indicesZoneContentItems.add(TableInfo.Index("index_zone_content_items_zoneId_order",
            false, listOf("zoneId", "order"), listOf("ASC", "ASC")))
        val _infoZoneContentItems: TableInfo = TableInfo("zone_content_items",
            _columnsZoneContentItems, _foreignKeysZoneContentItems, _indicesZoneContentItems)
        val _existingZoneContentItems: TableInfo = TableInfo.read(db, "zone_content_items")
        if (!_infoZoneContentItems.equals(_existingZoneContentItems)) {
          return RoomOpenHelper.ValidationResult(false, """
              |zone_content_items(io.brararen.data.local.entity.ZoneContentItemEntity).
              | Expected:
              |""".trimMargin() + _infoZoneContentItems + """
              |
              | Found:
              |""".trimMargin() + _existingZoneContentItems)
        }
        // Six configuration columns, where id is an INTEGER key rather than the TEXT keys used
        // elsewhere.
        val _columnsLayoutConfiguration: MutableMap<String, TableInfo.Column> = HashMap<String, TableInfo.Column>(6)
        _columnsLayoutConfiguration.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLayoutConfiguration.put("activeLayoutId", TableInfo.Column("activeLayoutId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLayoutConfiguration.put("errorHandlingMode", TableInfo.Column("errorHandlingMode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLayoutConfiguration.put("maxZonesPerLayout", TableInfo.Column("maxZonesPerLayout", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLayoutConfiguration.put("defaultTransitionDurationMs", TableInfo.Column("defaultTransitionDurationMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLayoutConfiguration.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLayoutConfiguration: MutableSet<TableInfo.ForeignKey> = HashSet<TableInfo.ForeignKey>(0)
        val _indicesLayoutConfiguration: MutableSet<TableInfo.Index> = HashSet<TableInfo.Index>(0)
        val _infoLayoutConfiguration: TableInfo = TableInfo("layout_configuration",
            _columnsLayoutConfiguration, _foreignKeysLayoutConfiguration,
            _indicesLayoutConfiguration)
        val _existingLayoutConfiguration: TableInfo = TableInfo.read(db, "layout_configuration")
        if (!_infoLayoutConfiguration.equals(_existingLayoutConfiguration)) {
          return RoomOpenHelper.ValidationResult(false, """
              |layout_configuration(io.brararen.data.local.entity.LayoutConfigurationEntity).
              | Expected:
              |""".trimMargin() + _infoLayoutConfiguration + """
              |
              | Found:
              |""".trimMargin() + _existingLayoutConfiguration)
        }
        // Fourteen event columns and no foreign keys.
        val _columnsProofOfPlayEvents: MutableMap<String, TableInfo.Column> = HashMap<String, TableInfo.Column>(14)
        _columnsProofOfPlayEvents.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProofOfPlayEvents.put("screenId", TableInfo.Column("screenId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProofOfPlayEvents.put("zoneId", TableInfo.Column("zoneId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProofOfPlayEvents.put("contentId", TableInfo.Column("contentId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProofOfPlayEvents.put("contentTitle", TableInfo.Column("contentTitle", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProofOfPlayEvents.put("contentUrl", TableInfo.Column("contentUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProofOfPlayEvents.put("mimeType", TableInfo.Column("mimeType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProofOfPlayEvents.put("startedAt", TableInfo.Column("startedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProofOfPlayEvents.put("endedAt", TableInfo.Column("endedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProofOfPlayEvents.put("durationSeconds", TableInfo.Column("durationSeconds", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProofOfPlayEvents.put("eventType", TableInfo.Column("eventType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProofOfPlayEvents.put("synced", TableInfo.Column("synced", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProofOfPlayEvents.put("syncedAt", TableInfo.Column("syncedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProofOfPlayEvents.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // An empty set, so a real proof_of_play_events table carrying any foreign key fails
        // validation.
        val _foreignKeysProofOfPlayEvents: MutableSet<TableInfo.ForeignKey> = HashSet<TableInfo.ForeignKey>(0)
        val _indicesProofOfPlayEvents: MutableSet<TableInfo.Index> = HashSet<TableInfo.Index>(3)
        _indicesProofOfPlayEvents.add(TableInfo.Index("index_proof_of_play_events_synced", false,
            listOf("synced"), listOf("ASC")))
        _indicesProofOfPlayEvents.add(TableInfo.Index("index_proof_of_play_events_createdAt",
            false, listOf("createdAt"), listOf("ASC")))
        _indicesProofOfPlayEvents.add(TableInfo.Index("index_proof_of_play_events_screenId_createdAt",
            false, listOf("screenId", "createdAt"), listOf("ASC", "ASC")))
        val _infoProofOfPlayEvents: TableInfo = TableInfo("proof_of_play_events",
            _columnsProofOfPlayEvents, _foreignKeysProofOfPlayEvents, _indicesProofOfPlayEvents)
        val _existingProofOfPlayEvents: TableInfo = TableInfo.read(db, "proof_of_play_events")
        if (!_infoProofOfPlayEvents.equals(_existingProofOfPlayEvents)) {
          return RoomOpenHelper.ValidationResult(false, """
              |proof_of_play_events(io.brararen.data.local.entity.ProofOfPlayEventEntity).
              | Expected:
              |""".trimMargin() + _infoProofOfPlayEvents + """
              |
              | Found:
              |""".trimMargin() + _existingProofOfPlayEvents)
        }
        // Twelve error-log columns; the INTEGER id is the autoincrement key.
        val _columnsErrorLogs: MutableMap<String, TableInfo.Column> = HashMap<String, TableInfo.Column>(12)
        _columnsErrorLogs.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsErrorLogs.put("screenId", TableInfo.Column("screenId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsErrorLogs.put("errorType", TableInfo.Column("errorType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsErrorLogs.put("message", TableInfo.Column("message", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsErrorLogs.put("stackTrace", TableInfo.Column("stackTrace", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsErrorLogs.put("appVersion", TableInfo.Column("appVersion", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsErrorLogs.put("osVersion", TableInfo.Column("osVersion", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsErrorLogs.put("deviceInfo", TableInfo.Column("deviceInfo", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsErrorLogs.put("errorTimestamp", TableInfo.Column("errorTimestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Unlike every other column, these two expect the default "0"; it has to match the DEFAULT
        // 0 in the create SQL exactly.
        _columnsErrorLogs.put("sentToServer", TableInfo.Column("sentToServer", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsErrorLogs.put("sendAttempts", TableInfo.Column("sendAttempts", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsErrorLogs.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysErrorLogs: MutableSet<TableInfo.ForeignKey> = HashSet<TableInfo.ForeignKey>(0)
        // Three indexes, the same shape as those on proof_of_play_events but under error_logs
        // names.
        val _indicesErrorLogs: MutableSet<TableInfo.Index> = HashSet<TableInfo.Index>(3)
        _indicesErrorLogs.add(TableInfo.Index("index_error_logs_sentToServer", false,
            listOf("sentToServer"), listOf("ASC")))
        _indicesErrorLogs.add(TableInfo.Index("index_error_logs_createdAt", false,
            listOf("createdAt"), listOf("ASC")))
        _indicesErrorLogs.add(TableInfo.Index("index_error_logs_screenId_createdAt", false,
            listOf("screenId", "createdAt"), listOf("ASC", "ASC")))
        val _infoErrorLogs: TableInfo = TableInfo("error_logs", _columnsErrorLogs,
            _foreignKeysErrorLogs, _indicesErrorLogs)
        val _existingErrorLogs: TableInfo = TableInfo.read(db, "error_logs")
        if (!_infoErrorLogs.equals(_existingErrorLogs)) {
          return RoomOpenHelper.ValidationResult(false, """
              |error_logs(io.brararen.data.local.entity.ErrorLogEntity).
              | Expected:
              |""".trimMargin() + _infoErrorLogs + """
              |
              | Found:
              |""".trimMargin() + _existingErrorLogs)
        }
        // Reached only when every table matched; a null message means no error.
        return RoomOpenHelper.ValidationResult(true, null)
      }
    }, "9506c60b2aa250f8fafc8481e86c04b5", "de136816c03748b9024c75a5ab82d2d3")
    // When config.name is null, SupportSQLiteOpenHelper opens an in-memory database; otherwise it
    // uses the named file. The callback built above drives create, migrate, validate and open.
    val _sqliteConfig: SupportSQLiteOpenHelper.Configuration = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build()
    // The factory comes from the builder configuration, so the concrete SQLite implementation is
    // whatever the builder was given.
    val _helper: SupportSQLiteOpenHelper = config.sqliteOpenHelperFactory.create(_sqliteConfig)
    return _helper
  }

  /**
   * Lists every table whose writes should notify observers; there are no FTS shadow tables or
   * views, so both maps are empty.
   */
  public override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: HashMap<String, String> = HashMap<String, String>(0)
    val _viewTables: HashMap<String, Set<String>> = HashMap<String, Set<String>>(0)
    // A table missing from this list would be written without notifying observers of its DAO
    // queries; the nine names match createAllTables.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "playlists", "adverts",
        "media_assets", "layouts", "zones", "zone_content_items", "layout_configuration",
        "proof_of_play_events", "error_logs")
  }

  /**
   * Deletes every row in every table but keeps the schema and the room_master_table row.
   */
  public override fun clearAllTables() {
    // Throws if called on the main thread, because the deletes and the VACUUM below can take long
    // on a large file.
    super.assertNotMainThread()
    // Getting the writable database may open the file first, running the create, migrate and open
    // callbacks above.
    val _db: SupportSQLiteDatabase = super.openHelper.writableDatabase
    try {
      super.beginTransaction()
      // Delays foreign-key checks until commit. By commit every table is empty, so no violation
      // can remain, whatever the order of the DELETE statements below.
      _db.execSQL("PRAGMA defer_foreign_keys = TRUE")
      // Deleting playlists first also cascades to their adverts; the later DELETE on adverts
      // removes any that remain.
      _db.execSQL("DELETE FROM `playlists`")
      _db.execSQL("DELETE FROM `adverts`")
      _db.execSQL("DELETE FROM `media_assets`")
      _db.execSQL("DELETE FROM `layouts`")
      _db.execSQL("DELETE FROM `zones`")
      _db.execSQL("DELETE FROM `zone_content_items`")
      _db.execSQL("DELETE FROM `layout_configuration`")
      _db.execSQL("DELETE FROM `proof_of_play_events`")
      _db.execSQL("DELETE FROM `error_logs`")
      // Without this call endTransaction rolls back, and every delete above is undone.
      super.setTransactionSuccessful()
    } finally {
      // Runs even when a delete throws, so the transaction is always closed.
      super.endTransaction()
      _db.query("PRAGMA wal_checkpoint(FULL)").close()
      // VACUUM cannot run inside a transaction. If the caller had its own outer transaction open,
      // endTransaction leaves it open, this check is true, and compaction is skipped.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM")
      }
    }
  }

  /**
   * Maps each DAO interface to the converter classes its implementation reports, so Room can check
   * that every required converter was supplied.
   */
  public override fun getRequiredTypeConverters(): Map<Class<*>, List<Class<*>>> {
    val _typeConvertersMap: MutableMap<Class<*>, List<Class<*>>> = HashMap<Class<*>, List<Class<*>>>()
    _typeConvertersMap.put(PlaylistDao::class.java, PlaylistDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(AdvertDao::class.java, AdvertDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MediaAssetDao::class.java, MediaAssetDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(LayoutDao::class.java, LayoutDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ZoneDao::class.java, ZoneDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ZoneContentItemDao::class.java,
        ZoneContentItemDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ProofOfPlayEventDao::class.java,
        ProofOfPlayEventDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ErrorLogDao::class.java, ErrorLogDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set, so no auto-migration spec classes have to be provided.
   */
  public override fun getRequiredAutoMigrationSpecs(): Set<Class<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<Class<out AutoMigrationSpec>> = HashSet<Class<out AutoMigrationSpec>>()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list, so this class supplies no automatic steps between schema versions.
   */
  public override fun getAutoMigrations(autoMigrationSpecs: Map<Class<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf<Migration>()
    return _autoMigrations
  }

  /**
   * Every DAO accessor returns the lazily created instance, so repeated calls return the same
   * object for this database.
   */
  public override fun playlistDao(): PlaylistDao = _playlistDao.value

  public override fun advertDao(): AdvertDao = _advertDao.value

  public override fun mediaAssetDao(): MediaAssetDao = _mediaAssetDao.value

  public override fun layoutDao(): LayoutDao = _layoutDao.value

  public override fun zoneDao(): ZoneDao = _zoneDao.value

  public override fun zoneContentItemDao(): ZoneContentItemDao = _zoneContentItemDao.value

  public override fun proofOfPlayEventDao(): ProofOfPlayEventDao = _proofOfPlayEventDao.value

  public override fun errorLogDao(): ErrorLogDao = _errorLogDao.value
}
