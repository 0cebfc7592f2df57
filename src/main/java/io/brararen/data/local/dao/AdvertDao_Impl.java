/*
 * Stores adverts in Room's adverts table and reads them back as AdvertEntity objects. Writes go
 * through three entity adapters (insert-or-replace, delete by id, update) and three shared
 * statements for bulk deletes, each run inside a transaction on Room's coroutine executor. Each
 * query comes in two forms: a Flow that re-runs whenever the adverts table changes, and a suspend
 * call that runs it once and can be cancelled. Every read maps cursor rows through one private
 * converter, which turns stored integers back into booleans and, via Converters, timestamps back
 * into Dates.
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
import io.brararen.data.local.Converters;
import io.brararen.data.local.entity.AdvertEntity;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AdvertDao_Impl implements AdvertDao {
  // Every adapter, shared statement and query here runs against this database, and each write
  // opens its transaction on it.
  private final RoomDatabase __db;

  // Writes whole rows with INSERT OR REPLACE, so inserting an advert whose id already exists
  // replaces that row instead of failing.
  private final EntityInsertionAdapter<AdvertEntity> __insertionAdapterOfAdvertEntity;

  // This single Converters instance handles every Date and Long conversion for both writes and
  // reads.
  private final Converters __converters = new Converters();

  // Deletes by the entity's id alone. Its other fields play no part.
  private final EntityDeletionOrUpdateAdapter<AdvertEntity> __deletionAdapterOfAdvertEntity;

  // Rewrites all twelve columns of the row whose id matches the entity's id. With UPDATE OR ABORT,
  // a constraint conflict fails the statement.
  private final EntityDeletionOrUpdateAdapter<AdvertEntity> __updateAdapterOfAdvertEntity;

  // Each shared statement is compiled once and handed out by acquire. A caller must release it
  // afterwards so the next call can reuse it.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAdvertById;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAdvertsByPlaylistId;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllAdverts;

  // All adapters and statements are created once per DAO instance and reused by every call.
  public AdvertDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAdvertEntity = new EntityInsertionAdapter<AdvertEntity>(__db) {
      @Override
      protected String createQuery() {
        // The column order here fixes the parameter indexes 1 to 12 that bind fills below.
        return "INSERT OR REPLACE INTO `adverts` (`id`,`playlistId`,`title`,`description`,`mediaAssetId`,`duration`,`order`,`isEnabled`,`startDate`,`endDate`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final AdvertEntity entity) {
        // Non-null text columns are bound directly. Description, at index 4, is the only string
        // that may be bound as NULL.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getPlaylistId());
        statement.bindString(3, entity.getTitle());
        if (entity.getDescription() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getDescription());
        }
        statement.bindString(5, entity.getMediaAssetId());
        statement.bindLong(6, entity.getDuration());
        statement.bindLong(7, entity.getOrder());
        // isEnabled is stored as the integer 1 or 0.
        final int _tmp_8 = entity.isEnabled() ? 1 : 0;
        statement.bindLong(8, _tmp_8);
        // Each Date is turned into a Long by Converters. A null result is bound as SQL NULL, so
        // any date column can be written as NULL, although the reader rejects NULL in createdAt
        // and updatedAt.
        final Long _tmp_9 = __converters.dateToTimestamp(entity.getStartDate());
        if (_tmp_9 == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, _tmp_9);
        }
        final Long _tmp_10 = __converters.dateToTimestamp(entity.getEndDate());
        if (_tmp_10 == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, _tmp_10);
        }
        final Long _tmp_11 = __converters.dateToTimestamp(entity.getCreatedAt());
        if (_tmp_11 == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, _tmp_11);
        }
        final Long _tmp_12 = __converters.dateToTimestamp(entity.getUpdatedAt());
        if (_tmp_12 == null) {
          statement.bindNull(12);
        } else {
          statement.bindLong(12, _tmp_12);
        }
      }
    };
    this.__deletionAdapterOfAdvertEntity = new EntityDeletionOrUpdateAdapter<AdvertEntity>(__db) {
      @Override
      protected String createQuery() {
        return "DELETE FROM `adverts` WHERE `id` = ?";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final AdvertEntity entity) {
        statement.bindString(1, entity.getId());
      }
    };
    this.__updateAdapterOfAdvertEntity = new EntityDeletionOrUpdateAdapter<AdvertEntity>(__db) {
      @Override
      protected String createQuery() {
        // The id is both set (parameter 1) and matched (parameter 13) with the entity's own value,
        // so an update cannot move a row to another id. An unknown id changes no row.
        return "UPDATE OR ABORT `adverts` SET `id` = ?,`playlistId` = ?,`title` = ?,`description` = ?,`mediaAssetId` = ?,`duration` = ?,`order` = ?,`isEnabled` = ?,`startDate` = ?,`endDate` = ?,`createdAt` = ?,`updatedAt` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final AdvertEntity entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getPlaylistId());
        statement.bindString(3, entity.getTitle());
        if (entity.getDescription() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getDescription());
        }
        statement.bindString(5, entity.getMediaAssetId());
        statement.bindLong(6, entity.getDuration());
        statement.bindLong(7, entity.getOrder());
        final int _tmp_8 = entity.isEnabled() ? 1 : 0;
        statement.bindLong(8, _tmp_8);
        final Long _tmp_9 = __converters.dateToTimestamp(entity.getStartDate());
        if (_tmp_9 == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, _tmp_9);
        }
        final Long _tmp_10 = __converters.dateToTimestamp(entity.getEndDate());
        if (_tmp_10 == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, _tmp_10);
        }
        final Long _tmp_11 = __converters.dateToTimestamp(entity.getCreatedAt());
        if (_tmp_11 == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, _tmp_11);
        }
        final Long _tmp_12 = __converters.dateToTimestamp(entity.getUpdatedAt());
        if (_tmp_12 == null) {
          statement.bindNull(12);
        } else {
          statement.bindLong(12, _tmp_12);
        }
        // Parameter 13 supplies the WHERE clause.
        statement.bindString(13, entity.getId());
      }
    };
    this.__preparedStmtOfDeleteAdvertById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes a row from a bare id string, without needing a whole entity.
        final String _query = "DELETE FROM adverts WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAdvertsByPlaylistId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every advert of one playlist in a single statement. A playlist with no adverts
        // deletes nothing.
        final String _query = "DELETE FROM adverts WHERE playlistId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllAdverts = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Has no WHERE clause, so it empties the whole table.
        final String _query = "DELETE FROM adverts";
        return _query;
      }
    };
  }

  @Override
  public Object deleteAdvert(final AdvertEntity advert, final Continuation<? super Unit> $completion) {
    // The true flag runs the callable inside a transaction on Room's executor, so the suspend call
    // does not block the caller's thread.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // If handle throws, setTransactionSuccessful is skipped and endTransaction rolls the
        // change back.
        __db.beginTransaction();
        try {
          __deletionAdapterOfAdvertEntity.handle(advert);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteAdvertById(final String id, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The statement is acquired and bound before the transaction opens. The outer finally
        // returns it to the pool even when the delete or the transaction throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAdvertById.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            // Deleting an id that does not exist changes no rows and raises no error.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteAdvertById.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteAdvertsByPlaylistId(final String playlistId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAdvertsByPlaylistId.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, playlistId);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteAdvertsByPlaylistId.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteAllAdverts(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // There is nothing to bind, because this statement removes every row.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllAdverts.acquire();
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteAllAdverts.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Flow<AdvertEntity> getAdvertById(final String id) {
    final String _sql = "SELECT * FROM adverts WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, id);
    // The flow watches the whole adverts table, so a write to any advert re-runs this query and
    // emits again, not only a write to this id.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"adverts"}, new Callable<AdvertEntity>() {
      @Override
      public AdvertEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final AdvertEntity _result;
          // Only the first row is read. With no match, the emitted value is null.
          if (_cursor.moveToFirst()) {
            _result = __entityCursorConverter_ioBrararenDataLocalEntityAdvertEntity(_cursor);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The bound query is released only when this callable is finalized, because the flow may run
      // it many times.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Object getAdvertByIdSync(final String id, final Continuation<? super AdvertEntity> $completion) {
    final String _sql = "SELECT * FROM adverts WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, id);
    // The signal lets cancelling the calling coroutine abort a query that is already running.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false means the read runs outside a transaction.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<AdvertEntity>() {
      @Override
      public AdvertEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, _cancellationSignal);
        try {
          final AdvertEntity _result;
          if (_cursor.moveToFirst()) {
            _result = __entityCursorConverter_ioBrararenDataLocalEntityAdvertEntity(_cursor);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // A one-shot read releases its query right after its single run, unlike the flow
          // versions.
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Flow<List<AdvertEntity>> getAdvertsByPlaylistId(final String playlistId) {
    // `order` is quoted because ORDER is an SQL keyword. Rows with order values 3, 1 and 2 come
    // back as 1, 2, 3.
    final String _sql = "SELECT * FROM adverts WHERE playlistId = ? ORDER BY `order` ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, playlistId);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"adverts"}, new Callable<List<AdvertEntity>>() {
      @Override
      public List<AdvertEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // The list is sized to the row count in advance. No matching rows give an empty list,
          // not null.
          final List<AdvertEntity> _result = new ArrayList<AdvertEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final AdvertEntity _item;
            _item = __entityCursorConverter_ioBrararenDataLocalEntityAdvertEntity(_cursor);
            _result.add(_item);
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
  public Object getAdvertsByPlaylistIdSync(final String playlistId, final Continuation<? super List<AdvertEntity>> $completion) {
    final String _sql = "SELECT * FROM adverts WHERE playlistId = ? ORDER BY `order` ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, playlistId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<AdvertEntity>>() {
      @Override
      public List<AdvertEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, _cancellationSignal);
        try {
          final List<AdvertEntity> _result = new ArrayList<AdvertEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final AdvertEntity _item;
            _item = __entityCursorConverter_ioBrararenDataLocalEntityAdvertEntity(_cursor);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object insertAdvert(final AdvertEntity advert, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // Because of insert-or-replace, re-inserting an existing id overwrites that row.
          __insertionAdapterOfAdvertEntity.insert(advert);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object insertAdverts(final List<AdvertEntity> list, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // The whole list is written in one transaction, so a failure partway rolls back every
          // row of the batch.
          __insertionAdapterOfAdvertEntity.insert(list);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object updateAdvert(final AdvertEntity advert, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle runs the UPDATE for this entity's id. A missing id updates nothing.
          __updateAdapterOfAdvertEntity.handle(advert);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Converters is created inside this class, so no converter has to be supplied from outside.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  // Columns are found by name, so the mapping does not depend on their position in SELECT *. A
  // missing column throws.
  private AdvertEntity __entityCursorConverter_ioBrararenDataLocalEntityAdvertEntity(final Cursor cursor) {
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "id");
    final int _cursorIndexOfPlaylistId = CursorUtil.getColumnIndexOrThrow(cursor, "playlistId");
    final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(cursor, "title");
    final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(cursor, "description");
    final int _cursorIndexOfMediaAssetId = CursorUtil.getColumnIndexOrThrow(cursor, "mediaAssetId");
    final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(cursor, "duration");
    final int _cursorIndexOfOrder = CursorUtil.getColumnIndexOrThrow(cursor, "order");
    final int _cursorIndexOfIsEnabled = CursorUtil.getColumnIndexOrThrow(cursor, "isEnabled");
    final int _cursorIndexOfStartDate = CursorUtil.getColumnIndexOrThrow(cursor, "startDate");
    final int _cursorIndexOfEndDate = CursorUtil.getColumnIndexOrThrow(cursor, "endDate");
    final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(cursor, "createdAt");
    final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(cursor, "updatedAt");
    final String _tmpId;
    _tmpId = cursor.getString(_cursorIndexOfId);
    final String _tmpPlaylistId;
    _tmpPlaylistId = cursor.getString(_cursorIndexOfPlaylistId);
    final String _tmpTitle;
    _tmpTitle = cursor.getString(_cursorIndexOfTitle);
    final String _tmpDescription;
    // Nullable columns are checked with isNull first, because getLong would otherwise read a NULL
    // as 0.
    if (cursor.isNull(_cursorIndexOfDescription)) {
      _tmpDescription = null;
    } else {
      _tmpDescription = cursor.getString(_cursorIndexOfDescription);
    }
    final String _tmpMediaAssetId;
    _tmpMediaAssetId = cursor.getString(_cursorIndexOfMediaAssetId);
    final long _tmpDuration;
    _tmpDuration = cursor.getLong(_cursorIndexOfDuration);
    final int _tmpOrder;
    _tmpOrder = cursor.getInt(_cursorIndexOfOrder);
    final boolean _tmpIsEnabled;
    final int _tmp_isEnabled;
    _tmp_isEnabled = cursor.getInt(_cursorIndexOfIsEnabled);
    // Any nonzero value reads as true: 1 gives true and 0 gives false.
    _tmpIsEnabled = _tmp_isEnabled != 0;
    final Date _tmpStartDate;
    final Long _tmp_startDate;
    if (cursor.isNull(_cursorIndexOfStartDate)) {
      _tmp_startDate = null;
    } else {
      _tmp_startDate = cursor.getLong(_cursorIndexOfStartDate);
    }
    // startDate and endDate may stay null on the entity.
    _tmpStartDate = __converters.fromTimestamp(_tmp_startDate);
    final Date _tmpEndDate;
    final Long _tmp_endDate;
    if (cursor.isNull(_cursorIndexOfEndDate)) {
      _tmp_endDate = null;
    } else {
      _tmp_endDate = cursor.getLong(_cursorIndexOfEndDate);
    }
    _tmpEndDate = __converters.fromTimestamp(_tmp_endDate);
    final Date _tmpCreatedAt;
    final Long _tmp_createdAt;
    if (cursor.isNull(_cursorIndexOfCreatedAt)) {
      _tmp_createdAt = null;
    } else {
      _tmp_createdAt = cursor.getLong(_cursorIndexOfCreatedAt);
    }
    _tmpCreatedAt = __converters.fromTimestamp(_tmp_createdAt);
    // createdAt must be present. A NULL, or a converter returning null, throws
    // IllegalStateException and fails the whole read, including every row of a list query.
    if (_tmpCreatedAt == null) {
      throw new IllegalStateException("Expected NON-NULL 'java.util.Date', but it was NULL.");
    }
    final Date _tmpUpdatedAt;
    final Long _tmp_updatedAt;
    if (cursor.isNull(_cursorIndexOfUpdatedAt)) {
      _tmp_updatedAt = null;
    } else {
      _tmp_updatedAt = cursor.getLong(_cursorIndexOfUpdatedAt);
    }
    _tmpUpdatedAt = __converters.fromTimestamp(_tmp_updatedAt);
    // updatedAt has the same requirement, with the same failure.
    if (_tmpUpdatedAt == null) {
      throw new IllegalStateException("Expected NON-NULL 'java.util.Date', but it was NULL.");
    }
    // The arguments follow the table's column order, and that order must match AdvertEntity's
    // constructor parameters.
    return new AdvertEntity(_tmpId, _tmpPlaylistId, _tmpTitle, _tmpDescription, _tmpMediaAssetId, _tmpDuration, _tmpOrder, _tmpIsEnabled, _tmpStartDate, _tmpEndDate, _tmpCreatedAt, _tmpUpdatedAt);
  }
}
