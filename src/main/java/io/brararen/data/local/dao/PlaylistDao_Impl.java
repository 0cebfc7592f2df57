/*
 * Carries out PlaylistDao against the playlists table of a Room database, turning PlaylistEntity
 * objects into SQL rows and back again. The constructor builds the insert, delete and update
 * adapters and three shared statements once, and later calls reuse them. The suspend methods hand
 * their work to CoroutinesRoom.execute, which runs it off the caller's thread and resumes the
 * continuation with the result. The methods returning Flow re-run their query each time the
 * playlists table is reported changed. Every entity read goes through one private cursor reader,
 * dates pass through the single Converters instance in both directions, and booleans are stored as
 * 1 or 0.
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
import io.brararen.data.local.entity.PlaylistEntity;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PlaylistDao_Impl implements PlaylistDao {
  // The database that every statement, query and transaction here runs against; the adapters and
  // shared statements are bound to it in the constructor.
  private final RoomDatabase __db;

  // Writes whole entities with INSERT OR REPLACE, so inserting an id that already exists replaces
  // that row instead of failing.
  private final EntityInsertionAdapter<PlaylistEntity> __insertionAdapterOfPlaylistEntity;

  // One converter instance, shared by both bind methods, updateLastPlayedAt and the cursor reader,
  // that turns Date values into long timestamps and back.
  private final Converters __converters = new Converters();

  // Deletes by primary key only; the other fields of the entity passed in play no part.
  private final EntityDeletionOrUpdateAdapter<PlaylistEntity> __deletionAdapterOfPlaylistEntity;

  // Rewrites every column of the row whose id matches the entity's id.
  private final EntityDeletionOrUpdateAdapter<PlaylistEntity> __updateAdapterOfPlaylistEntity;

  // Compiled once and reused; each caller must acquire it, bind, execute and then release it so
  // that the next caller can take it.
  private final SharedSQLiteStatement __preparedStmtOfDeletePlaylistById;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllPlaylists;

  // Sets lastPlayedAt for a single id without rewriting the rest of the row.
  private final SharedSQLiteStatement __preparedStmtOfUpdateLastPlayedAt;

  public PlaylistDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPlaylistEntity = new EntityInsertionAdapter<PlaylistEntity>(__db) {
      @Override
      protected String createQuery() {
        // Nine placeholders, filled by bind below in the same order: parameter 1 is id and
        // parameter 9 is lastPlayedAt.
        return "INSERT OR REPLACE INTO `playlists` (`id`,`name`,`description`,`isActive`,`loopEnabled`,`shuffleEnabled`,`createdAt`,`updatedAt`,`lastPlayedAt`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final PlaylistEntity entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getName());
        // description is the only nullable text column, so a null has to go through bindNull
        // rather than bindString.
        if (entity.getDescription() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getDescription());
        }
        // SQLite has no boolean type, so each flag is stored as 1 for true and 0 for false, which
        // is what the isActive = 1 filter in getAllActivePlaylists matches.
        final int _tmp_4 = entity.isActive() ? 1 : 0;
        statement.bindLong(4, _tmp_4);
        final int _tmp_5 = entity.getLoopEnabled() ? 1 : 0;
        statement.bindLong(5, _tmp_5);
        final int _tmp_6 = entity.getShuffleEnabled() ? 1 : 0;
        statement.bindLong(6, _tmp_6);
        // Each date goes through the converter; when the converter yields null the column gets SQL
        // NULL, which the cursor reader later rejects for createdAt and updatedAt.
        final Long _tmp_7 = __converters.dateToTimestamp(entity.getCreatedAt());
        if (_tmp_7 == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, _tmp_7);
        }
        final Long _tmp_8 = __converters.dateToTimestamp(entity.getUpdatedAt());
        if (_tmp_8 == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, _tmp_8);
        }
        final Long _tmp_9 = __converters.dateToTimestamp(entity.getLastPlayedAt());
        if (_tmp_9 == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, _tmp_9);
        }
      }
    };
    this.__deletionAdapterOfPlaylistEntity = new EntityDeletionOrUpdateAdapter<PlaylistEntity>(__db) {
      @Override
      protected String createQuery() {
        // Matches on id alone, so an entity with stale fields still deletes the stored row.
        return "DELETE FROM `playlists` WHERE `id` = ?";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final PlaylistEntity entity) {
        statement.bindString(1, entity.getId());
      }
    };
    this.__updateAdapterOfPlaylistEntity = new EntityDeletionOrUpdateAdapter<PlaylistEntity>(__db) {
      @Override
      protected String createQuery() {
        // UPDATE OR ABORT makes a constraint failure stop the statement with an exception; an id
        // with no stored row updates nothing and raises no error.
        return "UPDATE OR ABORT `playlists` SET `id` = ?,`name` = ?,`description` = ?,`isActive` = ?,`loopEnabled` = ?,`shuffleEnabled` = ?,`createdAt` = ?,`updatedAt` = ?,`lastPlayedAt` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final PlaylistEntity entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getName());
        if (entity.getDescription() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getDescription());
        }
        final int _tmp_4 = entity.isActive() ? 1 : 0;
        statement.bindLong(4, _tmp_4);
        final int _tmp_5 = entity.getLoopEnabled() ? 1 : 0;
        statement.bindLong(5, _tmp_5);
        final int _tmp_6 = entity.getShuffleEnabled() ? 1 : 0;
        statement.bindLong(6, _tmp_6);
        final Long _tmp_7 = __converters.dateToTimestamp(entity.getCreatedAt());
        if (_tmp_7 == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, _tmp_7);
        }
        final Long _tmp_8 = __converters.dateToTimestamp(entity.getUpdatedAt());
        if (_tmp_8 == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, _tmp_8);
        }
        final Long _tmp_9 = __converters.dateToTimestamp(entity.getLastPlayedAt());
        if (_tmp_9 == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, _tmp_9);
        }
        // The tenth parameter is the WHERE key, and parameter 1 sets id to that same value, so the
        // primary key never changes through this update.
        statement.bindString(10, entity.getId());
      }
    };
    this.__preparedStmtOfDeletePlaylistById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Has the same effect as deletePlaylist but needs only the id string, so a row can be
        // removed without loading its entity first.
        final String _query = "DELETE FROM playlists WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllPlaylists = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No WHERE clause, so every playlist row is removed.
        final String _query = "DELETE FROM playlists";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateLastPlayedAt = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Touches lastPlayedAt only; name, flags and the other two dates keep their stored values.
        final String _query = "UPDATE playlists SET lastPlayedAt = ? WHERE id = ?";
        return _query;
      }
    };
  }

  // Emits only rows whose isActive is 1; there is no ORDER BY, so list order is whatever SQLite
  // returns.
  @Override
  public Flow<List<PlaylistEntity>> getAllActivePlaylists() {
    final String _sql = "SELECT * FROM playlists WHERE isActive = 1";
    // The query is acquired once per returned Flow and reused on every re-run, which is why it is
    // released in finalize rather than after each call.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The table name array tells Room which invalidations trigger a re-run; the false flag runs
    // the read outside a transaction.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"playlists"}, new Callable<List<PlaylistEntity>>() {
      @Override
      public List<PlaylistEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Presizing the list to the row count avoids regrowing it while the cursor is walked.
          final List<PlaylistEntity> _result = new ArrayList<PlaylistEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PlaylistEntity _item;
            _item = __entityCursorConverter_ioBrararenDataLocalEntityPlaylistEntity(_cursor);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed even if a row fails to convert, but the statement stays acquired
          // for the next emission.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Runs only when the Callable is garbage-collected, once no further emission can reuse the
        // statement.
        _statement.release();
      }
    });
  }

  // Same as getAllActivePlaylists without the isActive filter, so inactive playlists are included.
  @Override
  public Flow<List<PlaylistEntity>> getAllPlaylists() {
    final String _sql = "SELECT * FROM playlists";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"playlists"}, new Callable<List<PlaylistEntity>>() {
      @Override
      public List<PlaylistEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<PlaylistEntity> _result = new ArrayList<PlaylistEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PlaylistEntity _item;
            _item = __entityCursorConverter_ioBrararenDataLocalEntityPlaylistEntity(_cursor);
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

  // Emits null when no row has the id, and emits again after any playlists change, so deleting the
  // playlist turns the next emission into null.
  @Override
  public Flow<PlaylistEntity> getPlaylistById(final String playlistId) {
    final String _sql = "SELECT * FROM playlists WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The id is bound once here, and every re-run of the Flow reuses this binding.
    _statement.bindString(_argIndex, playlistId);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"playlists"}, new Callable<PlaylistEntity>() {
      @Override
      public PlaylistEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final PlaylistEntity _result;
          // id is the key, so only the first row is read; an empty cursor gives null.
          if (_cursor.moveToFirst()) {
            _result = __entityCursorConverter_ioBrararenDataLocalEntityPlaylistEntity(_cursor);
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

  // A one-shot suspend read with the same query as getPlaylistById; it returns once and does not
  // watch for later changes.
  @Override
  public Object getPlaylistByIdSync(final String playlistId, final Continuation<? super PlaylistEntity> $completion) {
    final String _sql = "SELECT * FROM playlists WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, playlistId);
    // The cancellation signal lets Room abort the running query if the calling coroutine is
    // cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<PlaylistEntity>() {
      @Override
      public PlaylistEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, _cancellationSignal);
        try {
          final PlaylistEntity _result;
          if (_cursor.moveToFirst()) {
            _result = __entityCursorConverter_ioBrararenDataLocalEntityPlaylistEntity(_cursor);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // A one-shot query owns its statement, so the statement is released as soon as the
          // cursor is closed.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Runs the insert inside an explicit transaction; an exception before setTransactionSuccessful
  // makes endTransaction roll the write back.
  @Override
  public Object insertPlaylist(final PlaylistEntity playlist, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfPlaylistEntity.insert(playlist);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // All rows go in under one transaction, so a failure on any entity rolls back the whole batch;
  // two entries with the same id are inserted in list order, and the later one replaces the
  // earlier.
  @Override
  public Object insertPlaylists(final List<PlaylistEntity> playlists, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfPlaylistEntity.insert(playlists);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // handle runs the UPDATE keyed on the entity's id; when no row has that id, nothing is written
  // and no error is raised.
  @Override
  public Object updatePlaylist(final PlaylistEntity playlist, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __updateAdapterOfPlaylistEntity.handle(playlist);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // The id is bound before the transaction opens, and the outer finally returns the statement for
  // reuse whether or not the delete succeeds; an unknown id deletes nothing.
  @Override
  public Object deletePlaylistById(final String playlistId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeletePlaylistById.acquire();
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
          __preparedStmtOfDeletePlaylistById.release(_stmt);
        }
      }
    }, $completion);
  }

  // Deletes the stored row with this entity's id inside a transaction; a missing row is not an
  // error.
  @Override
  public Object deletePlaylist(final PlaylistEntity playlist, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __deletionAdapterOfPlaylistEntity.handle(playlist);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Clears the table through the shared statement, using the same acquire, transaction and release
  // order as deletePlaylistById.
  @Override
  public Object deleteAllPlaylists(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllPlaylists.acquire();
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
          __preparedStmtOfDeleteAllPlaylists.release(_stmt);
        }
      }
    }, $completion);
  }

  // Binds the timestamp first and the id second, following the order of the placeholders in the
  // SQL.
  @Override
  public Object updateLastPlayedAt(final String playlistId, final Date lastPlayedAt, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateLastPlayedAt.acquire();
        int _argIndex = 1;
        final Long _tmp_lastPlayedAt = __converters.dateToTimestamp(lastPlayedAt);
        // When the converter yields null, lastPlayedAt is set to SQL NULL rather than left
        // unchanged.
        if (_tmp_lastPlayedAt == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, _tmp_lastPlayedAt);
        }
        // Index 2 is the id in WHERE id = ?, after the timestamp at index 1.
        _argIndex = 2;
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
          __preparedStmtOfUpdateLastPlayedAt.release(_stmt);
        }
      }
    }, $completion);
  }

  // Reports no converters to be supplied from outside; this class creates its Converters instance
  // itself.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  // Looks up each column by name, so the column order of SELECT * does not matter; a missing
  // column makes getColumnIndexOrThrow throw.
  private PlaylistEntity __entityCursorConverter_ioBrararenDataLocalEntityPlaylistEntity(final Cursor cursor) {
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "id");
    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(cursor, "name");
    final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(cursor, "description");
    final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(cursor, "isActive");
    final int _cursorIndexOfLoopEnabled = CursorUtil.getColumnIndexOrThrow(cursor, "loopEnabled");
    final int _cursorIndexOfShuffleEnabled = CursorUtil.getColumnIndexOrThrow(cursor, "shuffleEnabled");
    final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(cursor, "createdAt");
    final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(cursor, "updatedAt");
    final int _cursorIndexOfLastPlayedAt = CursorUtil.getColumnIndexOrThrow(cursor, "lastPlayedAt");
    final String _tmpId;
    // id and name are read with no null check, matching the plain bindString calls used when
    // writing them.
    _tmpId = cursor.getString(_cursorIndexOfId);
    final String _tmpName;
    _tmpName = cursor.getString(_cursorIndexOfName);
    final String _tmpDescription;
    if (cursor.isNull(_cursorIndexOfDescription)) {
      _tmpDescription = null;
    } else {
      _tmpDescription = cursor.getString(_cursorIndexOfDescription);
    }
    final boolean _tmpIsActive;
    final int _tmp_isActive;
    _tmp_isActive = cursor.getInt(_cursorIndexOfIsActive);
    // Any nonzero value reads as true, so a stored 2 would count as active here even though
    // getAllActivePlaylists matches only 1.
    _tmpIsActive = _tmp_isActive != 0;
    final boolean _tmpLoopEnabled;
    final int _tmp_loopEnabled;
    _tmp_loopEnabled = cursor.getInt(_cursorIndexOfLoopEnabled);
    _tmpLoopEnabled = _tmp_loopEnabled != 0;
    final boolean _tmpShuffleEnabled;
    final int _tmp_shuffleEnabled;
    _tmp_shuffleEnabled = cursor.getInt(_cursorIndexOfShuffleEnabled);
    _tmpShuffleEnabled = _tmp_shuffleEnabled != 0;
    final Date _tmpCreatedAt;
    final Long _tmp_createdAt;
    if (cursor.isNull(_cursorIndexOfCreatedAt)) {
      _tmp_createdAt = null;
    } else {
      _tmp_createdAt = cursor.getLong(_cursorIndexOfCreatedAt);
    }
    // A NULL createdAt reaches the converter as null; if the converter returns null the entity
    // cannot be built and the read fails with IllegalStateException.
    _tmpCreatedAt = __converters.fromTimestamp(_tmp_createdAt);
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
    // updatedAt follows the same rule as createdAt: a null after conversion stops the read with
    // IllegalStateException.
    _tmpUpdatedAt = __converters.fromTimestamp(_tmp_updatedAt);
    if (_tmpUpdatedAt == null) {
      throw new IllegalStateException("Expected NON-NULL 'java.util.Date', but it was NULL.");
    }
    final Date _tmpLastPlayedAt;
    final Long _tmp_lastPlayedAt;
    if (cursor.isNull(_cursorIndexOfLastPlayedAt)) {
      _tmp_lastPlayedAt = null;
    } else {
      _tmp_lastPlayedAt = cursor.getLong(_cursorIndexOfLastPlayedAt);
    }
    // lastPlayedAt is the one date allowed to stay null: a NULL column or a null from the
    // converter goes into the entity without an exception.
    _tmpLastPlayedAt = __converters.fromTimestamp(_tmp_lastPlayedAt);
    return new PlaylistEntity(_tmpId, _tmpName, _tmpDescription, _tmpIsActive, _tmpLoopEnabled, _tmpShuffleEnabled, _tmpCreatedAt, _tmpUpdatedAt, _tmpLastPlayedAt);
  }
}
