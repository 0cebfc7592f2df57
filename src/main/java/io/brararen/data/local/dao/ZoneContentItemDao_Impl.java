/*
 * Stores, reads and deletes zone content item rows in the `zone_content_items` table through the
 * Room library on SQLite. The constructor builds one insert adapter, one update adapter, one
 * delete adapter and two reusable DELETE statements, all tied to the same database. Every write
 * runs inside a database transaction through `CoroutinesRoom.execute`, so a failure part way rolls
 * the whole call back. The two `Flow` queries re-run whenever the table is written, and each row
 * turns into an entity through the single cursor converter at the end of the class.
 */
package io.brararen.data.local.dao;

import android.database.Cursor;
import android.os.CancellationSignal;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import io.brararen.data.local.entity.ZoneContentItemEntity;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ZoneContentItemDao_Impl implements ZoneContentItemDao {
  // The database every adapter, statement and query in this class runs against; the transactions
  // the write methods open are taken on it.
  private final RoomDatabase __db;

  // Writes a whole entity as an INSERT OR REPLACE, so a second insert of a row that clashes on a
  // unique column overwrites the stored row instead of failing.
  private final EntityInsertionAdapter<ZoneContentItemEntity> __insertionAdapterOfZoneContentItemEntity;

  // Deletes by the entity's `id` only; every other field of the passed entity is ignored.
  private final EntityDeletionOrUpdateAdapter<ZoneContentItemEntity> __deletionAdapterOfZoneContentItemEntity;

  // Rewrites every column of the row whose `id` matches the passed entity.
  private final EntityDeletionOrUpdateAdapter<ZoneContentItemEntity> __updateAdapterOfZoneContentItemEntity;

  // A compiled DELETE by id that is acquired, bound and released on each call instead of being
  // compiled again.
  private final SharedSQLiteStatement __preparedStmtOfDeleteContentItemById;

  // A compiled DELETE of every row of one zone, reused the same way as the by-id statement.
  private final SharedSQLiteStatement __preparedStmtOfDeleteContentItemsForZone;

  // Only builds the adapters and statements; their SQL is compiled later, when they are first used
  // on the database.
  public ZoneContentItemDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfZoneContentItemEntity = new EntityInsertionAdapter<ZoneContentItemEntity>(__db) {
      @Override
      protected String createQuery() {
        // The 24 placeholders follow the column order listed here, and `bind` below must fill them
        // in exactly that order.
        return "INSERT OR REPLACE INTO `zone_content_items` (`id`,`zoneId`,`type`,`contentId`,`duration`,`order`,`title`,`url`,`mimeType`,`isMultiscreen`,`multiscreenSettingsJson`,`containerJson`,`filename`,`indexPath`,`localHtmlPath`,`version`,`fit`,`scheduledTime`,`scheduledTimesJson`,`deliveryMode`,`timeoutMs`,`refreshIntervalMs`,`headersJson`,`createdAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final ZoneContentItemEntity entity) {
        // `id`, `zoneId` and `type` are bound with `bindString` and no null check, so the entity
        // must hold non-null values for them; the optional fields that follow bind SQL NULL when
        // absent.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getZoneId());
        statement.bindString(3, entity.getType());
        if (entity.getContentId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getContentId());
        }
        if (entity.getDuration() == null) {
          statement.bindNull(5);
        } else {
          // `duration` is a boxed number here, so NULL and 0 stay different: a null duration is
          // stored as NULL, not as 0.
          statement.bindLong(5, entity.getDuration());
        }
        // `order` is bound as a plain value with no null branch; the by-zone query sorts on this
        // column.
        statement.bindLong(6, entity.getOrder());
        if (entity.getTitle() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getTitle());
        }
        if (entity.getUrl() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getUrl());
        }
        if (entity.getMimeType() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getMimeType());
        }
        // SQLite has no boolean type, so the flag is stored as 1 or 0; the cursor converter reads
        // any non-zero value back as true.
        final int _tmp_10 = entity.isMultiscreen() ? 1 : 0;
        statement.bindLong(10, _tmp_10);
        if (entity.getMultiscreenSettingsJson() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getMultiscreenSettingsJson());
        }
        if (entity.getContainerJson() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getContainerJson());
        }
        if (entity.getFilename() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getFilename());
        }
        if (entity.getIndexPath() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getIndexPath());
        }
        if (entity.getLocalHtmlPath() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getLocalHtmlPath());
        }
        if (entity.getVersion() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getVersion());
        }
        if (entity.getFit() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.getFit());
        }
        if (entity.getScheduledTime() == null) {
          statement.bindNull(18);
        } else {
          statement.bindLong(18, entity.getScheduledTime());
        }
        if (entity.getScheduledTimesJson() == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, entity.getScheduledTimesJson());
        }
        if (entity.getDeliveryMode() == null) {
          statement.bindNull(20);
        } else {
          statement.bindString(20, entity.getDeliveryMode());
        }
        if (entity.getTimeoutMs() == null) {
          statement.bindNull(21);
        } else {
          statement.bindLong(21, entity.getTimeoutMs());
        }
        if (entity.getRefreshIntervalMs() == null) {
          statement.bindNull(22);
        } else {
          statement.bindLong(22, entity.getRefreshIntervalMs());
        }
        if (entity.getHeadersJson() == null) {
          statement.bindNull(23);
        } else {
          statement.bindString(23, entity.getHeadersJson());
        }
        // `createdAt` is always bound as a number, so every written row carries it.
        statement.bindLong(24, entity.getCreatedAt());
      }
    };
    this.__deletionAdapterOfZoneContentItemEntity = new EntityDeletionOrUpdateAdapter<ZoneContentItemEntity>(__db) {
      @Override
      protected String createQuery() {
        // The one placeholder takes the entity's id, the only field this delete reads.
        return "DELETE FROM `zone_content_items` WHERE `id` = ?";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final ZoneContentItemEntity entity) {
        statement.bindString(1, entity.getId());
      }
    };
    this.__updateAdapterOfZoneContentItemEntity = new EntityDeletionOrUpdateAdapter<ZoneContentItemEntity>(__db) {
      @Override
      protected String createQuery() {
        // UPDATE OR ABORT makes a constraint clash abort the statement and raise an error instead
        // of replacing a row; if no row has the given id, nothing changes.
        return "UPDATE OR ABORT `zone_content_items` SET `id` = ?,`zoneId` = ?,`type` = ?,`contentId` = ?,`duration` = ?,`order` = ?,`title` = ?,`url` = ?,`mimeType` = ?,`isMultiscreen` = ?,`multiscreenSettingsJson` = ?,`containerJson` = ?,`filename` = ?,`indexPath` = ?,`localHtmlPath` = ?,`version` = ?,`fit` = ?,`scheduledTime` = ?,`scheduledTimesJson` = ?,`deliveryMode` = ?,`timeoutMs` = ?,`refreshIntervalMs` = ?,`headersJson` = ?,`createdAt` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final ZoneContentItemEntity entity) {
        // Placeholders 1 to 24 repeat the insert binding field for field; only placeholder 25 is
        // added.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getZoneId());
        statement.bindString(3, entity.getType());
        if (entity.getContentId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getContentId());
        }
        if (entity.getDuration() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getDuration());
        }
        statement.bindLong(6, entity.getOrder());
        if (entity.getTitle() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getTitle());
        }
        if (entity.getUrl() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getUrl());
        }
        if (entity.getMimeType() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getMimeType());
        }
        final int _tmp_10 = entity.isMultiscreen() ? 1 : 0;
        statement.bindLong(10, _tmp_10);
        if (entity.getMultiscreenSettingsJson() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getMultiscreenSettingsJson());
        }
        if (entity.getContainerJson() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getContainerJson());
        }
        if (entity.getFilename() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getFilename());
        }
        if (entity.getIndexPath() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getIndexPath());
        }
        if (entity.getLocalHtmlPath() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getLocalHtmlPath());
        }
        if (entity.getVersion() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getVersion());
        }
        if (entity.getFit() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.getFit());
        }
        if (entity.getScheduledTime() == null) {
          statement.bindNull(18);
        } else {
          statement.bindLong(18, entity.getScheduledTime());
        }
        if (entity.getScheduledTimesJson() == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, entity.getScheduledTimesJson());
        }
        if (entity.getDeliveryMode() == null) {
          statement.bindNull(20);
        } else {
          statement.bindString(20, entity.getDeliveryMode());
        }
        if (entity.getTimeoutMs() == null) {
          statement.bindNull(21);
        } else {
          statement.bindLong(21, entity.getTimeoutMs());
        }
        if (entity.getRefreshIntervalMs() == null) {
          statement.bindNull(22);
        } else {
          statement.bindLong(22, entity.getRefreshIntervalMs());
        }
        if (entity.getHeadersJson() == null) {
          statement.bindNull(23);
        } else {
          statement.bindString(23, entity.getHeadersJson());
        }
        statement.bindLong(24, entity.getCreatedAt());
        // The WHERE id is the same value as the SET id in placeholder 1, so an update never moves
        // a row to another id. To change an id, the row has to be deleted and inserted again.
        statement.bindString(25, entity.getId());
      }
    };
    // The query has one placeholder, which `deleteContentItemById` binds to the item id before
    // each run.
    this.__preparedStmtOfDeleteContentItemById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM zone_content_items WHERE id = ?";
        return _query;
      }
    };
    // The one placeholder takes a zone id; running it removes every item of that zone in a single
    // statement.
    this.__preparedStmtOfDeleteContentItemsForZone = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM zone_content_items WHERE zoneId = ?";
        return _query;
      }
    };
  }

  @Override
  public Flow<List<ZoneContentItemEntity>> getContentItemsForZone(final String zoneId) {
    // Items come back sorted by their `order` value, lowest first. The column is quoted because
    // ORDER is an SQL keyword.
    final String _sql = "SELECT * FROM zone_content_items WHERE zoneId = ? ORDER BY `order` ASC";
    // The query object is acquired once per call and bound here, so every re-run of the flow uses
    // the same zone id.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, zoneId);
    // Listing the table makes Room re-run the query and emit a new list after any write to
    // `zone_content_items`. The `false` means the read does not run inside a transaction.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"zone_content_items"}, new Callable<List<ZoneContentItemEntity>>() {
      @Override
      public List<ZoneContentItemEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // The list is sized to the row count up front; a zone with no items yields an empty
          // list, never null.
          final List<ZoneContentItemEntity> _result = new ArrayList<ZoneContentItemEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ZoneContentItemEntity _item;
            // Each row is turned into an entity by the shared converter, which looks up the column
            // positions by name again for every row.
            _item = __entityCursorConverter_ioBrararenDataLocalEntityZoneContentItemEntity(_cursor);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The flow may run this query many times, so the pooled query object is released only once
      // the callable itself is garbage collected, not after each run.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Flow<ZoneContentItemEntity> getContentItemById(final String itemId) {
    // `id` is matched exactly, so at most the first matching row is used.
    final String _sql = "SELECT * FROM zone_content_items WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, itemId);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"zone_content_items"}, new Callable<ZoneContentItemEntity>() {
      @Override
      public ZoneContentItemEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final ZoneContentItemEntity _result;
          // When no row matches, for example because the item was deleted, the flow emits null
          // instead of ending, and it emits again if the row shows up later.
          if (_cursor.moveToFirst()) {
            _result = __entityCursorConverter_ioBrararenDataLocalEntityZoneContentItemEntity(_cursor);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Object getContentItemCountForZone(final String zoneId, final Continuation<? super Integer> $completion) {
    // `COUNT(*)` always returns a single row, which holds 0 when the zone has no items.
    final String _sql = "SELECT COUNT(*) FROM zone_content_items WHERE zoneId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, zoneId);
    // Tying the query to a cancellation signal lets cancelling the calling coroutine stop the
    // query while it is running.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, _cancellationSignal);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
            // The null checks cover an empty result or a NULL cell; for a count they return null
            // only if the query yields no value.
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // Unlike the flow queries, this one runs exactly once, so the pooled query object goes
          // back to the pool as soon as the cursor is closed.
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object insertContentItem(final ZoneContentItemEntity item, final Continuation<? super Unit> $completion) {
    // `true` makes Room run the callable as a write on its transaction path; the call suspends
    // until the row is written.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The transaction makes the insert atomic. If `insert` throws, `setTransactionSuccessful`
        // is skipped and `endTransaction` rolls back.
        __db.beginTransaction();
        try {
          __insertionAdapterOfZoneContentItemEntity.insert(item);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object insertContentItems(final List<ZoneContentItemEntity> items, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // Rows go in list order through the INSERT OR REPLACE statement, so when two items clash
          // on a unique column, the later one in the list wins.
          __insertionAdapterOfZoneContentItemEntity.insert(items);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object updateContentItem(final ZoneContentItemEntity item, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // The number of rows changed is discarded, so updating an item that does not exist
          // completes without error and without effect.
          __updateAdapterOfZoneContentItemEntity.handle(item);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteContentItemById(final String itemId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The shared statement is acquired and bound before the transaction opens, and the outer
        // `finally` hands it back even if the delete throws, so it can be reused by later calls.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteContentItemById.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, itemId);
        try {
          __db.beginTransaction();
          try {
            // Deleting an id that has no row removes nothing and is not reported as an error.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteContentItemById.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteContentItem(final ZoneContentItemEntity item, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // Only the entity's id reaches the query, so an entity whose other fields differ from
          // the stored row still deletes that row.
          __deletionAdapterOfZoneContentItemEntity.handle(item);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteContentItemsForZone(final String zoneId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The acquire, bind, transaction and release pattern is the same as in the by-id delete;
        // here the bound value selects a whole zone.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteContentItemsForZone.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, zoneId);
        try {
          __db.beginTransaction();
          try {
            // Clears every item of the zone at once; for a zone with no items it completes and
            // changes nothing.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteContentItemsForZone.release(_stmt);
        }
      }
    }, $completion);
  }

  // Returns an empty list because every column maps to a plain string, number or boolean that
  // needs no type converter.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  // Builds one entity from the cursor's current row; callers must move the cursor to a valid row
  // first.
  private ZoneContentItemEntity __entityCursorConverter_ioBrararenDataLocalEntityZoneContentItemEntity(final Cursor cursor) {
    // Column positions are looked up by name and a missing column throws, so the `SELECT *`
    // queries keep working even if the table's column order changes.
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "id");
    final int _cursorIndexOfZoneId = CursorUtil.getColumnIndexOrThrow(cursor, "zoneId");
    final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(cursor, "type");
    final int _cursorIndexOfContentId = CursorUtil.getColumnIndexOrThrow(cursor, "contentId");
    final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(cursor, "duration");
    final int _cursorIndexOfOrder = CursorUtil.getColumnIndexOrThrow(cursor, "order");
    final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(cursor, "title");
    final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(cursor, "url");
    final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(cursor, "mimeType");
    final int _cursorIndexOfIsMultiscreen = CursorUtil.getColumnIndexOrThrow(cursor, "isMultiscreen");
    final int _cursorIndexOfMultiscreenSettingsJson = CursorUtil.getColumnIndexOrThrow(cursor, "multiscreenSettingsJson");
    final int _cursorIndexOfContainerJson = CursorUtil.getColumnIndexOrThrow(cursor, "containerJson");
    final int _cursorIndexOfFilename = CursorUtil.getColumnIndexOrThrow(cursor, "filename");
    final int _cursorIndexOfIndexPath = CursorUtil.getColumnIndexOrThrow(cursor, "indexPath");
    final int _cursorIndexOfLocalHtmlPath = CursorUtil.getColumnIndexOrThrow(cursor, "localHtmlPath");
    final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(cursor, "version");
    final int _cursorIndexOfFit = CursorUtil.getColumnIndexOrThrow(cursor, "fit");
    final int _cursorIndexOfScheduledTime = CursorUtil.getColumnIndexOrThrow(cursor, "scheduledTime");
    final int _cursorIndexOfScheduledTimesJson = CursorUtil.getColumnIndexOrThrow(cursor, "scheduledTimesJson");
    final int _cursorIndexOfDeliveryMode = CursorUtil.getColumnIndexOrThrow(cursor, "deliveryMode");
    final int _cursorIndexOfTimeoutMs = CursorUtil.getColumnIndexOrThrow(cursor, "timeoutMs");
    final int _cursorIndexOfRefreshIntervalMs = CursorUtil.getColumnIndexOrThrow(cursor, "refreshIntervalMs");
    final int _cursorIndexOfHeadersJson = CursorUtil.getColumnIndexOrThrow(cursor, "headersJson");
    final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(cursor, "createdAt");
    final String _tmpId;
    // `id`, `zoneId` and `type` are read with no null check, which matches the insert side, where
    // they are never bound as NULL.
    _tmpId = cursor.getString(_cursorIndexOfId);
    final String _tmpZoneId;
    _tmpZoneId = cursor.getString(_cursorIndexOfZoneId);
    final String _tmpType;
    _tmpType = cursor.getString(_cursorIndexOfType);
    final String _tmpContentId;
    if (cursor.isNull(_cursorIndexOfContentId)) {
      _tmpContentId = null;
    } else {
      _tmpContentId = cursor.getString(_cursorIndexOfContentId);
    }
    final Integer _tmpDuration;
    if (cursor.isNull(_cursorIndexOfDuration)) {
      _tmpDuration = null;
    } else {
      // `duration` is read as an int into an Integer, so a stored NULL comes back as null, not as
      // 0.
      _tmpDuration = cursor.getInt(_cursorIndexOfDuration);
    }
    final int _tmpOrder;
    _tmpOrder = cursor.getInt(_cursorIndexOfOrder);
    final String _tmpTitle;
    if (cursor.isNull(_cursorIndexOfTitle)) {
      _tmpTitle = null;
    } else {
      _tmpTitle = cursor.getString(_cursorIndexOfTitle);
    }
    final String _tmpUrl;
    if (cursor.isNull(_cursorIndexOfUrl)) {
      _tmpUrl = null;
    } else {
      _tmpUrl = cursor.getString(_cursorIndexOfUrl);
    }
    final String _tmpMimeType;
    if (cursor.isNull(_cursorIndexOfMimeType)) {
      _tmpMimeType = null;
    } else {
      _tmpMimeType = cursor.getString(_cursorIndexOfMimeType);
    }
    final boolean _tmpIsMultiscreen;
    final int _tmp_isMultiscreen;
    _tmp_isMultiscreen = cursor.getInt(_cursorIndexOfIsMultiscreen);
    // Any non-zero stored value counts as true: 1 gives true and 0 gives false, which mirrors the
    // 1/0 written by `bind`.
    _tmpIsMultiscreen = _tmp_isMultiscreen != 0;
    final String _tmpMultiscreenSettingsJson;
    if (cursor.isNull(_cursorIndexOfMultiscreenSettingsJson)) {
      _tmpMultiscreenSettingsJson = null;
    } else {
      _tmpMultiscreenSettingsJson = cursor.getString(_cursorIndexOfMultiscreenSettingsJson);
    }
    final String _tmpContainerJson;
    if (cursor.isNull(_cursorIndexOfContainerJson)) {
      _tmpContainerJson = null;
    } else {
      _tmpContainerJson = cursor.getString(_cursorIndexOfContainerJson);
    }
    final String _tmpFilename;
    if (cursor.isNull(_cursorIndexOfFilename)) {
      _tmpFilename = null;
    } else {
      _tmpFilename = cursor.getString(_cursorIndexOfFilename);
    }
    final String _tmpIndexPath;
    if (cursor.isNull(_cursorIndexOfIndexPath)) {
      _tmpIndexPath = null;
    } else {
      _tmpIndexPath = cursor.getString(_cursorIndexOfIndexPath);
    }
    final String _tmpLocalHtmlPath;
    if (cursor.isNull(_cursorIndexOfLocalHtmlPath)) {
      _tmpLocalHtmlPath = null;
    } else {
      _tmpLocalHtmlPath = cursor.getString(_cursorIndexOfLocalHtmlPath);
    }
    final String _tmpVersion;
    if (cursor.isNull(_cursorIndexOfVersion)) {
      _tmpVersion = null;
    } else {
      _tmpVersion = cursor.getString(_cursorIndexOfVersion);
    }
    final String _tmpFit;
    if (cursor.isNull(_cursorIndexOfFit)) {
      _tmpFit = null;
    } else {
      _tmpFit = cursor.getString(_cursorIndexOfFit);
    }
    final Long _tmpScheduledTime;
    if (cursor.isNull(_cursorIndexOfScheduledTime)) {
      _tmpScheduledTime = null;
    } else {
      // `scheduledTime` is read as a long into a Long, keeping NULL apart from 0.
      _tmpScheduledTime = cursor.getLong(_cursorIndexOfScheduledTime);
    }
    final String _tmpScheduledTimesJson;
    if (cursor.isNull(_cursorIndexOfScheduledTimesJson)) {
      _tmpScheduledTimesJson = null;
    } else {
      _tmpScheduledTimesJson = cursor.getString(_cursorIndexOfScheduledTimesJson);
    }
    final String _tmpDeliveryMode;
    if (cursor.isNull(_cursorIndexOfDeliveryMode)) {
      _tmpDeliveryMode = null;
    } else {
      _tmpDeliveryMode = cursor.getString(_cursorIndexOfDeliveryMode);
    }
    final Integer _tmpTimeoutMs;
    if (cursor.isNull(_cursorIndexOfTimeoutMs)) {
      _tmpTimeoutMs = null;
    } else {
      // `timeoutMs` is read as an int, while `refreshIntervalMs` just below is read as a long,
      // matching the types `bind` writes for them.
      _tmpTimeoutMs = cursor.getInt(_cursorIndexOfTimeoutMs);
    }
    final Long _tmpRefreshIntervalMs;
    if (cursor.isNull(_cursorIndexOfRefreshIntervalMs)) {
      _tmpRefreshIntervalMs = null;
    } else {
      _tmpRefreshIntervalMs = cursor.getLong(_cursorIndexOfRefreshIntervalMs);
    }
    final String _tmpHeadersJson;
    if (cursor.isNull(_cursorIndexOfHeadersJson)) {
      _tmpHeadersJson = null;
    } else {
      _tmpHeadersJson = cursor.getString(_cursorIndexOfHeadersJson);
    }
    final long _tmpCreatedAt;
    _tmpCreatedAt = cursor.getLong(_cursorIndexOfCreatedAt);
    // The arguments follow the same 24-column order as the insert statement, from `id` to
    // `createdAt`.
    return new ZoneContentItemEntity(_tmpId, _tmpZoneId, _tmpType, _tmpContentId, _tmpDuration, _tmpOrder, _tmpTitle, _tmpUrl, _tmpMimeType, _tmpIsMultiscreen, _tmpMultiscreenSettingsJson, _tmpContainerJson, _tmpFilename, _tmpIndexPath, _tmpLocalHtmlPath, _tmpVersion, _tmpFit, _tmpScheduledTime, _tmpScheduledTimesJson, _tmpDeliveryMode, _tmpTimeoutMs, _tmpRefreshIntervalMs, _tmpHeadersJson, _tmpCreatedAt);
  }
}
