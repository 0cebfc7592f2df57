/*
 * Carries out ProofOfPlayEventDao against the proof_of_play_events table, where each row records
 * one content event with long timestamps and a synced flag. insertEvent and insertEvents store
 * rows with whatever synced value the caller set. getUnsyncedEvents returns the unsynced rows
 * oldest first, markEventsSynced sets the flag and stamps syncedAt for a list of ids, and
 * deleteSyncedEventsOlderThan removes synced rows past a cutoff. getUnsyncedEventCount and
 * getEventsForScreen are Flows that re-query whenever the table changes. Every entity read goes
 * through one private cursor reader, and every write runs in its own transaction through
 * CoroutinesRoom.execute.
 */
package io.brararen.data.local.dao;

import android.database.Cursor;
import android.os.CancellationSignal;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import io.brararen.data.local.entity.ProofOfPlayEventEntity;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ProofOfPlayEventDao_Impl implements ProofOfPlayEventDao {
  // The database that all queries, statements and transactions in this class run against.
  private final RoomDatabase __db;

  // INSERT OR REPLACE: re-inserting an event with an existing id overwrites the whole row,
  // including its synced flag and syncedAt.
  private final EntityInsertionAdapter<ProofOfPlayEventEntity> __insertionAdapterOfProofOfPlayEventEntity;

  // Shared statement for pruning, compiled once; each use must acquire, bind, execute and release
  // it in that order.
  private final SharedSQLiteStatement __preparedStmtOfDeleteSyncedEventsOlderThan;

  // Shared statement with no parameters that empties the table.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllEvents;

  public ProofOfPlayEventDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfProofOfPlayEventEntity = new EntityInsertionAdapter<ProofOfPlayEventEntity>(__db) {
      @Override
      protected String createQuery() {
        // Fourteen placeholders, filled by bind below in column order, from id at 1 to createdAt
        // at 14.
        return "INSERT OR REPLACE INTO `proof_of_play_events` (`id`,`screenId`,`zoneId`,`contentId`,`contentTitle`,`contentUrl`,`mimeType`,`startedAt`,`endedAt`,`durationSeconds`,`eventType`,`synced`,`syncedAt`,`createdAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final ProofOfPlayEventEntity entity) {
        // id, screenId, zoneId and contentId are bound as text with no null branch.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getScreenId());
        statement.bindString(3, entity.getZoneId());
        statement.bindString(4, entity.getContentId());
        // contentTitle, contentUrl and mimeType are optional; a null becomes SQL NULL.
        if (entity.getContentTitle() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getContentTitle());
        }
        if (entity.getContentUrl() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getContentUrl());
        }
        if (entity.getMimeType() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getMimeType());
        }
        // startedAt is bound directly as a long, while endedAt and durationSeconds are nullable
        // and bound as NULL when absent.
        statement.bindLong(8, entity.getStartedAt());
        if (entity.getEndedAt() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getEndedAt());
        }
        if (entity.getDurationSeconds() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getDurationSeconds());
        }
        statement.bindString(11, entity.getEventType());
        // synced is stored as 1 or 0, which the synced = 0 and synced = 1 filters in the queries
        // and the prune statement rely on.
        final int _tmp_12 = entity.getSynced() ? 1 : 0;
        statement.bindLong(12, _tmp_12);
        if (entity.getSyncedAt() == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, entity.getSyncedAt());
        }
        // createdAt is the sort key for getUnsyncedEvents and getEventsForScreen and the age
        // cutoff for pruning.
        statement.bindLong(14, entity.getCreatedAt());
      }
    };
    this.__preparedStmtOfDeleteSyncedEventsOlderThan = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Both conditions must hold, so unsynced rows are kept however old; the comparison is
        // strict, so with a cutoff of 1000 a synced row created at 1000 stays and one created at
        // 999 is removed.
        final String _query = "DELETE FROM proof_of_play_events WHERE synced = 1 AND createdAt < ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllEvents = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every event, synced or not.
        final String _query = "DELETE FROM proof_of_play_events";
        return _query;
      }
    };
  }

  // Returns at most limit unsynced events, oldest createdAt first; a limit of 0 yields an empty
  // list.
  @Override
  public Object getUnsyncedEvents(final int limit, final Continuation<? super List<ProofOfPlayEventEntity>> $completion) {
    final String _sql = "SELECT * FROM proof_of_play_events WHERE synced = 0 ORDER BY createdAt ASC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    // The cancellation signal lets Room abort the query if the calling coroutine is cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ProofOfPlayEventEntity>>() {
      @Override
      public List<ProofOfPlayEventEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, _cancellationSignal);
        try {
          // Presizing to the row count avoids regrowing the list while the cursor is walked.
          final List<ProofOfPlayEventEntity> _result = new ArrayList<ProofOfPlayEventEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ProofOfPlayEventEntity _item;
            _item = __entityCursorConverter_ioBrararenDataLocalEntityProofOfPlayEventEntity(_cursor);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // Released right after the single run, unlike the Flow queries, which keep their
          // statement until finalize.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Same query without LIMIT, returning every unsynced event oldest first.
  @Override
  public Object getUnsyncedEvents(final Continuation<? super List<ProofOfPlayEventEntity>> $completion) {
    final String _sql = "SELECT * FROM proof_of_play_events WHERE synced = 0 ORDER BY createdAt ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ProofOfPlayEventEntity>>() {
      @Override
      public List<ProofOfPlayEventEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, _cancellationSignal);
        try {
          final List<ProofOfPlayEventEntity> _result = new ArrayList<ProofOfPlayEventEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ProofOfPlayEventEntity _item;
            _item = __entityCursorConverter_ioBrararenDataLocalEntityProofOfPlayEventEntity(_cursor);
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
  public Flow<Integer> getUnsyncedEventCount() {
    // COUNT(*) always yields exactly one row, so the Flow emits 0 when nothing is pending; the
    // null branches cover only a cursor with no row.
    final String _sql = "SELECT COUNT(*) FROM proof_of_play_events WHERE synced = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Runs again and emits after any write to proof_of_play_events, including inserts, sync marks
    // and deletes.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"proof_of_play_events"}, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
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
        }
      }

      @Override
      protected void finalize() {
        // Released only when the Callable is garbage-collected, because each emission re-executes
        // the same bound statement.
        _statement.release();
      }
    });
  }

  // A one-shot read that returns null when no event has that id.
  @Override
  public Object getEventById(final String eventId, final Continuation<? super ProofOfPlayEventEntity> $completion) {
    final String _sql = "SELECT * FROM proof_of_play_events WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, eventId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<ProofOfPlayEventEntity>() {
      @Override
      public ProofOfPlayEventEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, _cancellationSignal);
        try {
          final ProofOfPlayEventEntity _result;
          // id is the key, so only the first row is converted.
          if (_cursor.moveToFirst()) {
            _result = __entityCursorConverter_ioBrararenDataLocalEntityProofOfPlayEventEntity(_cursor);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Emits the events for one screen, newest createdAt first; screenId is bound once and reused on
  // every re-run.
  @Override
  public Flow<List<ProofOfPlayEventEntity>> getEventsForScreen(final String screenId) {
    final String _sql = "SELECT * FROM proof_of_play_events WHERE screenId = ? ORDER BY createdAt DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, screenId);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"proof_of_play_events"}, new Callable<List<ProofOfPlayEventEntity>>() {
      @Override
      public List<ProofOfPlayEventEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<ProofOfPlayEventEntity> _result = new ArrayList<ProofOfPlayEventEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ProofOfPlayEventEntity _item;
            _item = __entityCursorConverter_ioBrararenDataLocalEntityProofOfPlayEventEntity(_cursor);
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

  // Stores one event in its own transaction; an exception before setTransactionSuccessful rolls it
  // back.
  @Override
  public Object insertEvent(final ProofOfPlayEventEntity event, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfProofOfPlayEventEntity.insert(event);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // One transaction covers the whole list, so a failure on any row leaves none of them written.
  @Override
  public Object insertEvents(final List<ProofOfPlayEventEntity> events, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfProofOfPlayEventEntity.insert(events);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Sets synced to 1 and the same syncedAt on every row whose id is in the list, in one UPDATE;
  // ids with no stored row match nothing.
  @Override
  public Object markEventsSynced(final List<String> eventIds, final long syncedAt, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The SQL is built on each call because the IN list needs one placeholder per id; three
        // ids give WHERE id IN (?,?,?).
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("UPDATE proof_of_play_events SET synced = 1, syncedAt = ");
        _stringBuilder.append("?");
        _stringBuilder.append(" WHERE id IN (");
        final int _inputSize = eventIds.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // Compiled fresh each time instead of using a shared statement, since its text depends on
        // the list size.
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        // syncedAt takes index 1, so the ids start at index 2; with three ids they fill indexes 2,
        // 3 and 4.
        _stmt.bindLong(_argIndex, syncedAt);
        _argIndex = 2;
        for (String _item : eventIds) {
          // A null entry is bound as NULL; id IN (NULL) never evaluates to true, so that entry
          // marks nothing.
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindString(_argIndex, _item);
          }
          _argIndex++;
        }
        // The transaction opens only after all binding is done and covers the single UPDATE.
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Unlike the other writes, this returns a value: the number of rows the DELETE removed.
  @Override
  public Object deleteSyncedEventsOlderThan(final long timestamp, final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteSyncedEventsOlderThan.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, timestamp);
        try {
          __db.beginTransaction();
          try {
            // executeUpdateDelete gives the affected row count, which is returned once the
            // transaction has been marked successful.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // The statement goes back for reuse even when the delete or the transaction throws.
          __preparedStmtOfDeleteSyncedEventsOlderThan.release(_stmt);
        }
      }
    }, $completion);
  }

  // Empties the table through the shared statement, using the same acquire, transaction and
  // release order as the prune method.
  @Override
  public Object deleteAllEvents(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllEvents.acquire();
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
          __preparedStmtOfDeleteAllEvents.release(_stmt);
        }
      }
    }, $completion);
  }

  // Reports no converters to be supplied from outside; every column here maps to text, an integer
  // or a boolean.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  // Looks up each of the fourteen columns by name, so the column order of SELECT * does not
  // matter; a missing column makes getColumnIndexOrThrow throw.
  private ProofOfPlayEventEntity __entityCursorConverter_ioBrararenDataLocalEntityProofOfPlayEventEntity(final Cursor cursor) {
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "id");
    final int _cursorIndexOfScreenId = CursorUtil.getColumnIndexOrThrow(cursor, "screenId");
    final int _cursorIndexOfZoneId = CursorUtil.getColumnIndexOrThrow(cursor, "zoneId");
    final int _cursorIndexOfContentId = CursorUtil.getColumnIndexOrThrow(cursor, "contentId");
    final int _cursorIndexOfContentTitle = CursorUtil.getColumnIndexOrThrow(cursor, "contentTitle");
    final int _cursorIndexOfContentUrl = CursorUtil.getColumnIndexOrThrow(cursor, "contentUrl");
    final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(cursor, "mimeType");
    final int _cursorIndexOfStartedAt = CursorUtil.getColumnIndexOrThrow(cursor, "startedAt");
    final int _cursorIndexOfEndedAt = CursorUtil.getColumnIndexOrThrow(cursor, "endedAt");
    final int _cursorIndexOfDurationSeconds = CursorUtil.getColumnIndexOrThrow(cursor, "durationSeconds");
    final int _cursorIndexOfEventType = CursorUtil.getColumnIndexOrThrow(cursor, "eventType");
    final int _cursorIndexOfSynced = CursorUtil.getColumnIndexOrThrow(cursor, "synced");
    final int _cursorIndexOfSyncedAt = CursorUtil.getColumnIndexOrThrow(cursor, "syncedAt");
    final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(cursor, "createdAt");
    final String _tmpId;
    // The four id columns and eventType are read with no null check, matching the plain bindString
    // calls used when writing them.
    _tmpId = cursor.getString(_cursorIndexOfId);
    final String _tmpScreenId;
    _tmpScreenId = cursor.getString(_cursorIndexOfScreenId);
    final String _tmpZoneId;
    _tmpZoneId = cursor.getString(_cursorIndexOfZoneId);
    final String _tmpContentId;
    _tmpContentId = cursor.getString(_cursorIndexOfContentId);
    final String _tmpContentTitle;
    if (cursor.isNull(_cursorIndexOfContentTitle)) {
      _tmpContentTitle = null;
    } else {
      _tmpContentTitle = cursor.getString(_cursorIndexOfContentTitle);
    }
    final String _tmpContentUrl;
    if (cursor.isNull(_cursorIndexOfContentUrl)) {
      _tmpContentUrl = null;
    } else {
      _tmpContentUrl = cursor.getString(_cursorIndexOfContentUrl);
    }
    final String _tmpMimeType;
    if (cursor.isNull(_cursorIndexOfMimeType)) {
      _tmpMimeType = null;
    } else {
      _tmpMimeType = cursor.getString(_cursorIndexOfMimeType);
    }
    final long _tmpStartedAt;
    // startedAt and createdAt are read as primitive longs with no null check, matching their
    // direct bindLong on write.
    _tmpStartedAt = cursor.getLong(_cursorIndexOfStartedAt);
    final Long _tmpEndedAt;
    if (cursor.isNull(_cursorIndexOfEndedAt)) {
      _tmpEndedAt = null;
    } else {
      _tmpEndedAt = cursor.getLong(_cursorIndexOfEndedAt);
    }
    final Integer _tmpDurationSeconds;
    if (cursor.isNull(_cursorIndexOfDurationSeconds)) {
      _tmpDurationSeconds = null;
    } else {
      // durationSeconds is read with getInt into an Integer, although it was written with
      // bindLong.
      _tmpDurationSeconds = cursor.getInt(_cursorIndexOfDurationSeconds);
    }
    final String _tmpEventType;
    _tmpEventType = cursor.getString(_cursorIndexOfEventType);
    final boolean _tmpSynced;
    final int _tmp_synced;
    _tmp_synced = cursor.getInt(_cursorIndexOfSynced);
    // Any nonzero stored value reads as synced.
    _tmpSynced = _tmp_synced != 0;
    final Long _tmpSyncedAt;
    if (cursor.isNull(_cursorIndexOfSyncedAt)) {
      _tmpSyncedAt = null;
    } else {
      _tmpSyncedAt = cursor.getLong(_cursorIndexOfSyncedAt);
    }
    final long _tmpCreatedAt;
    _tmpCreatedAt = cursor.getLong(_cursorIndexOfCreatedAt);
    return new ProofOfPlayEventEntity(_tmpId, _tmpScreenId, _tmpZoneId, _tmpContentId, _tmpContentTitle, _tmpContentUrl, _tmpMimeType, _tmpStartedAt, _tmpEndedAt, _tmpDurationSeconds, _tmpEventType, _tmpSynced, _tmpSyncedAt, _tmpCreatedAt);
  }
}
