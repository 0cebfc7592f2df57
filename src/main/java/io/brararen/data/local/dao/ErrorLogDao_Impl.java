/*
 * Stores error-log rows in the error_logs table through Room and serves them as a local queue of
 * errors that are later marked as delivered. Each suspend method wraps its SQL in a Callable
 * passed to CoroutinesRoom.execute, which runs it off the caller and resumes the given
 * Continuation with the result. Writes pass true to that call and also open their own explicit
 * transaction. A row is pending while sentToServer is 0: getPendingLogs and getPendingLogsFlow
 * read pending rows oldest first, incrementSendAttempts and markAsSent change one row by id, and
 * the two delete methods prune rows by createdAt.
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
import io.brararen.data.local.entity.ErrorLogEntity;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ErrorLogDao_Impl implements ErrorLogDao {
  // Database that every adapter and statement below is bound to; it supplies transactions and
  // query execution for all methods.
  private final RoomDatabase __db;

  // Insert adapter shared by insert and insertAll; its SQL replaces any existing row that has the
  // same id.
  private final EntityInsertionAdapter<ErrorLogEntity> __insertionAdapterOfErrorLogEntity;

  // Update adapter used by update; it finds the row to change by id.
  private final EntityDeletionOrUpdateAdapter<ErrorLogEntity> __updateAdapterOfErrorLogEntity;

  // Each SharedSQLiteStatement holds one compiled statement. It is handed out by acquire and must
  // be given back with release, so repeated calls reuse it instead of compiling the SQL again.
  private final SharedSQLiteStatement __preparedStmtOfDeleteOldLogs;

  private final SharedSQLiteStatement __preparedStmtOfDeleteOldSentLogs;

  private final SharedSQLiteStatement __preparedStmtOfIncrementSendAttempts;

  private final SharedSQLiteStatement __preparedStmtOfMarkAsSent;

  public ErrorLogDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfErrorLogEntity = new EntityInsertionAdapter<ErrorLogEntity>(__db) {
      @Override
      protected String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns a fresh row id. Any other id
        // is stored as given and, with OR REPLACE, overwrites the row that already has it. For
        // example, an entity with id 0 gets a new id such as 5, while one with id 5 replaces row
        // 5.
        return "INSERT OR REPLACE INTO `error_logs` (`id`,`screenId`,`errorType`,`message`,`stackTrace`,`appVersion`,`osVersion`,`deviceInfo`,`errorTimestamp`,`sentToServer`,`sendAttempts`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final ErrorLogEntity entity) {
        // Parameters are bound by position and must follow the column order in the INSERT list
        // above.
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getScreenId());
        statement.bindString(3, entity.getErrorType());
        statement.bindString(4, entity.getMessage());
        // stackTrace is the only field checked for null here; it is written as SQL NULL when
        // absent.
        if (entity.getStackTrace() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getStackTrace());
        }
        statement.bindString(6, entity.getAppVersion());
        statement.bindString(7, entity.getOsVersion());
        statement.bindString(8, entity.getDeviceInfo());
        statement.bindLong(9, entity.getErrorTimestamp());
        // SQLite has no boolean type, so the flag is stored as 1 for true and 0 for false; the
        // cursor converter reads any non-zero value back as true.
        final int _tmp_10 = entity.getSentToServer() ? 1 : 0;
        statement.bindLong(10, _tmp_10);
        statement.bindLong(11, entity.getSendAttempts());
        statement.bindLong(12, entity.getCreatedAt());
      }
    };
    this.__updateAdapterOfErrorLogEntity = new EntityDeletionOrUpdateAdapter<ErrorLogEntity>(__db) {
      @Override
      protected String createQuery() {
        // OR ABORT makes a constraint failure stop this statement and throw, rather than replacing
        // another row.
        return "UPDATE OR ABORT `error_logs` SET `id` = ?,`screenId` = ?,`errorType` = ?,`message` = ?,`stackTrace` = ?,`appVersion` = ?,`osVersion` = ?,`deviceInfo` = ?,`errorTimestamp` = ?,`sentToServer` = ?,`sendAttempts` = ?,`createdAt` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final ErrorLogEntity entity) {
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getScreenId());
        statement.bindString(3, entity.getErrorType());
        statement.bindString(4, entity.getMessage());
        if (entity.getStackTrace() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getStackTrace());
        }
        statement.bindString(6, entity.getAppVersion());
        statement.bindString(7, entity.getOsVersion());
        statement.bindString(8, entity.getDeviceInfo());
        statement.bindLong(9, entity.getErrorTimestamp());
        final int _tmp_10 = entity.getSentToServer() ? 1 : 0;
        statement.bindLong(10, _tmp_10);
        statement.bindLong(11, entity.getSendAttempts());
        statement.bindLong(12, entity.getCreatedAt());
        // The thirteenth parameter fills the WHERE clause. Because it is the same id as parameter
        // 1, the row keeps its id, and an entity whose id is not in the table changes nothing.
        statement.bindLong(13, entity.getId());
      }
    };
    this.__preparedStmtOfDeleteOldLogs = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // This is a strict less-than, so a row whose createdAt equals the cutoff is kept. Rows are
        // removed whether or not they were sent.
        final String _query = "DELETE FROM error_logs WHERE createdAt < ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteOldSentLogs = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Only sent rows are pruned, so pending logs older than the cutoff stay for a later send.
        final String _query = "DELETE FROM error_logs WHERE sentToServer = 1 AND createdAt < ?";
        return _query;
      }
    };
    this.__preparedStmtOfIncrementSendAttempts = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The increment happens inside SQL, so the count is not read and written back in two
        // separate steps. An id with no row updates nothing.
        final String _query = "UPDATE error_logs SET sendAttempts = sendAttempts + 1 WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfMarkAsSent = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Sets the flag on one row only; sendAttempts is left unchanged.
        final String _query = "UPDATE error_logs SET sentToServer = 1 WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public Object countDuplicates(final String type, final String message, final long since, final Continuation<? super Integer> $completion) {
    // Counts rows with the same errorType and message whose createdAt is at or after since. For
    // example, with since set ten minutes back, two matching rows created in that window give 2,
    // and none give 0.
    final String _sql = "SELECT COUNT(*) FROM error_logs WHERE errorType = ? AND message = ? AND createdAt >= ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, type);
    _argIndex = 2;
    _statement.bindString(_argIndex, message);
    _argIndex = 3;
    _statement.bindLong(_argIndex, since);
    // The signal lets coroutine cancellation stop the running query. The false passed below runs
    // the read without a transaction.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, _cancellationSignal);
        try {
          final Integer _result;
          // COUNT(*) without GROUP BY yields exactly one row, so the count is returned, 0 when
          // nothing matches. The null branches apply only if the cursor comes back empty or the
          // column holds NULL.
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
          // The cursor and the pooled query object are released in finally so they are returned
          // even if reading throws; the query is not reused after this call.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteOldLogs(final long before, final Continuation<? super Unit> $completion) {
    // true tells Room the Callable runs in a transaction, so Room runs it on its transaction
    // executor.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The statement is acquired and bound before the transaction opens and released in the
        // outer finally, so it goes back to its holder even when the delete fails.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOldLogs.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, before);
        try {
          // Without setTransactionSuccessful, endTransaction rolls back, so an exception from the
          // delete leaves the table unchanged.
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteOldLogs.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteOldSentLogs(final long before, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOldSentLogs.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, before);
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
          __preparedStmtOfDeleteOldSentLogs.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object getById(final long id, final Continuation<? super ErrorLogEntity> $completion) {
    final String _sql = "SELECT * FROM error_logs WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<ErrorLogEntity>() {
      @Override
      public ErrorLogEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, _cancellationSignal);
        try {
          final ErrorLogEntity _result;
          // Resumes with null rather than throwing when no row has the id.
          if (_cursor.moveToFirst()) {
            _result = __entityCursorConverter_ioBrararenDataLocalEntityErrorLogEntity(_cursor);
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

  @Override
  public Object getPendingCount(final Continuation<? super Integer> $completion) {
    // The count excludes rows already marked as sent; it drops by one for each markAsSent on a
    // pending row.
    final String _sql = "SELECT COUNT(*) FROM error_logs WHERE sentToServer = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, _cancellationSignal);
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
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getPendingLogs(final Continuation<? super List<ErrorLogEntity>> $completion) {
    // Rows come back oldest first by createdAt, so a sender works through the queue in the order
    // entries were stored. The result is an empty list, not null, when nothing is pending.
    final String _sql = "SELECT * FROM error_logs WHERE sentToServer = 0 ORDER BY createdAt ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ErrorLogEntity>>() {
      @Override
      public List<ErrorLogEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, _cancellationSignal);
        try {
          // The list is presized to the row count so it does not grow while it fills.
          final List<ErrorLogEntity> _result = new ArrayList<ErrorLogEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ErrorLogEntity _item;
            _item = __entityCursorConverter_ioBrararenDataLocalEntityErrorLogEntity(_cursor);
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
  public Flow<List<ErrorLogEntity>> getPendingLogsFlow() {
    // Same query as getPendingLogs, but the flow re-runs it and emits a new list each time the
    // error_logs table changes, starting with the current contents.
    final String _sql = "SELECT * FROM error_logs WHERE sentToServer = 0 ORDER BY createdAt ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // No cancellation signal is passed because the query belongs to the flow, which keeps
    // re-running it across table changes.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"error_logs"}, new Callable<List<ErrorLogEntity>>() {
      @Override
      public List<ErrorLogEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<ErrorLogEntity> _result = new ArrayList<ErrorLogEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ErrorLogEntity _item;
            _item = __entityCursorConverter_ioBrararenDataLocalEntityErrorLogEntity(_cursor);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Every re-run reuses the query object, so it is released only when this Callable is
      // finalized, not after each read.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Object incrementSendAttempts(final long id, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfIncrementSendAttempts.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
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
          __preparedStmtOfIncrementSendAttempts.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object insert(final ErrorLogEntity errorLogEntity, final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          // Returns the row id SQLite assigned or kept, which is the new id when the entity's id
          // was 0.
          final Long _result = __insertionAdapterOfErrorLogEntity.insertAndReturnId(errorLogEntity);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object insertAll(final List<ErrorLogEntity> list, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // One transaction covers the whole list, so if any row fails nothing is committed; an
        // empty list commits no rows.
        __db.beginTransaction();
        try {
          __insertionAdapterOfErrorLogEntity.insert(list);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object markAsSent(final long id, final Continuation<? super Unit> $completion) {
    // Writing 1 removes the row from getPendingLogs, getPendingCount and the pending flow, and
    // makes it eligible for deleteOldSentLogs.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkAsSent.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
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
          __preparedStmtOfMarkAsSent.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object update(final ErrorLogEntity errorLogEntity, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle runs the UPDATE bound from the entity; the number of changed rows is not passed
          // back to the caller.
          __updateAdapterOfErrorLogEntity.handle(errorLogEntity);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // The list is empty because no column of this table needs a type converter.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  // Builds an entity from the cursor's current row, so the caller positions the cursor first.
  // Columns are found by name, and a missing column throws instead of reading a wrong index.
  private ErrorLogEntity __entityCursorConverter_ioBrararenDataLocalEntityErrorLogEntity(final Cursor cursor) {
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "id");
    final int _cursorIndexOfScreenId = CursorUtil.getColumnIndexOrThrow(cursor, "screenId");
    final int _cursorIndexOfErrorType = CursorUtil.getColumnIndexOrThrow(cursor, "errorType");
    final int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(cursor, "message");
    final int _cursorIndexOfStackTrace = CursorUtil.getColumnIndexOrThrow(cursor, "stackTrace");
    final int _cursorIndexOfAppVersion = CursorUtil.getColumnIndexOrThrow(cursor, "appVersion");
    final int _cursorIndexOfOsVersion = CursorUtil.getColumnIndexOrThrow(cursor, "osVersion");
    final int _cursorIndexOfDeviceInfo = CursorUtil.getColumnIndexOrThrow(cursor, "deviceInfo");
    final int _cursorIndexOfErrorTimestamp = CursorUtil.getColumnIndexOrThrow(cursor, "errorTimestamp");
    final int _cursorIndexOfSentToServer = CursorUtil.getColumnIndexOrThrow(cursor, "sentToServer");
    final int _cursorIndexOfSendAttempts = CursorUtil.getColumnIndexOrThrow(cursor, "sendAttempts");
    final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(cursor, "createdAt");
    final long _tmpId;
    _tmpId = cursor.getLong(_cursorIndexOfId);
    final String _tmpScreenId;
    _tmpScreenId = cursor.getString(_cursorIndexOfScreenId);
    final String _tmpErrorType;
    _tmpErrorType = cursor.getString(_cursorIndexOfErrorType);
    final String _tmpMessage;
    _tmpMessage = cursor.getString(_cursorIndexOfMessage);
    final String _tmpStackTrace;
    // stackTrace is the only column read with a NULL check; the other columns are read directly.
    if (cursor.isNull(_cursorIndexOfStackTrace)) {
      _tmpStackTrace = null;
    } else {
      _tmpStackTrace = cursor.getString(_cursorIndexOfStackTrace);
    }
    final String _tmpAppVersion;
    _tmpAppVersion = cursor.getString(_cursorIndexOfAppVersion);
    final String _tmpOsVersion;
    _tmpOsVersion = cursor.getString(_cursorIndexOfOsVersion);
    final String _tmpDeviceInfo;
    _tmpDeviceInfo = cursor.getString(_cursorIndexOfDeviceInfo);
    final long _tmpErrorTimestamp;
    _tmpErrorTimestamp = cursor.getLong(_cursorIndexOfErrorTimestamp);
    final boolean _tmpSentToServer;
    final int _tmp_sentToServer;
    _tmp_sentToServer = cursor.getInt(_cursorIndexOfSentToServer);
    _tmpSentToServer = _tmp_sentToServer != 0;
    final int _tmpSendAttempts;
    _tmpSendAttempts = cursor.getInt(_cursorIndexOfSendAttempts);
    final long _tmpCreatedAt;
    _tmpCreatedAt = cursor.getLong(_cursorIndexOfCreatedAt);
    return new ErrorLogEntity(_tmpId, _tmpScreenId, _tmpErrorType, _tmpMessage, _tmpStackTrace, _tmpAppVersion, _tmpOsVersion, _tmpDeviceInfo, _tmpErrorTimestamp, _tmpSentToServer, _tmpSendAttempts, _tmpCreatedAt);
  }
}
