/*
 * Stores layout rows in the layouts table through Room, keyed by a string id, and marks the active
 * layout with an isActive flag. Reads come in two forms: Flow methods that re-run their query and
 * emit again whenever the layouts table changes, and one-shot suspend methods run through
 * CoroutinesRoom.execute. Each write runs in its own transaction. Switching the active layout
 * therefore takes two calls, deactivateAllLayouts and then setActiveLayout, and a reader may see
 * the state between them.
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
import io.brararen.data.local.entity.LayoutEntity;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class LayoutDao_Impl implements LayoutDao {
  // Database shared by every adapter and statement here.
  private final RoomDatabase __db;

  // Insert adapter used by insertLayout; its SQL replaces any existing row with the same id.
  private final EntityInsertionAdapter<LayoutEntity> __insertionAdapterOfLayoutEntity;

  // Deletes by the entity's id only; its other fields play no part.
  private final EntityDeletionOrUpdateAdapter<LayoutEntity> __deletionAdapterOfLayoutEntity;

  // Update adapter used by updateLayout; it finds the row to change by id.
  private final EntityDeletionOrUpdateAdapter<LayoutEntity> __updateAdapterOfLayoutEntity;

  // Compiled statements reused across calls; each is acquired before use and released afterwards.
  private final SharedSQLiteStatement __preparedStmtOfDeactivateAllLayouts;

  private final SharedSQLiteStatement __preparedStmtOfDeleteLayoutById;

  private final SharedSQLiteStatement __preparedStmtOfSetActiveLayout;

  public LayoutDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLayoutEntity = new EntityInsertionAdapter<LayoutEntity>(__db) {
      @Override
      protected String createQuery() {
        // The id is bound as a string and is never generated here. OR REPLACE overwrites any row
        // with the same id, including its isActive and createdAt values.
        return "INSERT OR REPLACE INTO `layouts` (`id`,`name`,`description`,`resolutionWidth`,`resolutionHeight`,`rotation`,`version`,`isActive`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final LayoutEntity entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getName());
        if (entity.getDescription() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getDescription());
        }
        // Nullable Integer fields are stored as SQL NULL when absent; otherwise they are unboxed
        // and bound as integers.
        if (entity.getResolutionWidth() == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, entity.getResolutionWidth());
        }
        if (entity.getResolutionHeight() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getResolutionHeight());
        }
        if (entity.getRotation() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getRotation());
        }
        if (entity.getVersion() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getVersion());
        }
        // Stored as 1 or 0; getActiveLayout selects rows where it is 1.
        final int _tmp_8 = entity.isActive() ? 1 : 0;
        statement.bindLong(8, _tmp_8);
        statement.bindLong(9, entity.getCreatedAt());
        statement.bindLong(10, entity.getUpdatedAt());
      }
    };
    this.__deletionAdapterOfLayoutEntity = new EntityDeletionOrUpdateAdapter<LayoutEntity>(__db) {
      @Override
      protected String createQuery() {
        return "DELETE FROM `layouts` WHERE `id` = ?";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final LayoutEntity entity) {
        statement.bindString(1, entity.getId());
      }
    };
    this.__updateAdapterOfLayoutEntity = new EntityDeletionOrUpdateAdapter<LayoutEntity>(__db) {
      @Override
      protected String createQuery() {
        return "UPDATE OR ABORT `layouts` SET `id` = ?,`name` = ?,`description` = ?,`resolutionWidth` = ?,`resolutionHeight` = ?,`rotation` = ?,`version` = ?,`isActive` = ?,`createdAt` = ?,`updatedAt` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final LayoutEntity entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getName());
        if (entity.getDescription() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getDescription());
        }
        if (entity.getResolutionWidth() == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, entity.getResolutionWidth());
        }
        if (entity.getResolutionHeight() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getResolutionHeight());
        }
        if (entity.getRotation() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getRotation());
        }
        if (entity.getVersion() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getVersion());
        }
        final int _tmp_8 = entity.isActive() ? 1 : 0;
        statement.bindLong(8, _tmp_8);
        statement.bindLong(9, entity.getCreatedAt());
        statement.bindLong(10, entity.getUpdatedAt());
        // The eleventh parameter is the WHERE id. It equals parameter 1, so the row keeps its id,
        // and an id not in the table changes no row.
        statement.bindString(11, entity.getId());
      }
    };
    this.__preparedStmtOfDeactivateAllLayouts = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // With no WHERE clause, this clears the flag on every row. Call it before setActiveLayout
        // to leave a single active layout.
        final String _query = "UPDATE layouts SET isActive = 0";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteLayoutById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM layouts WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfSetActiveLayout = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Sets the flag only on the given id and leaves other rows untouched. Without a prior
        // deactivateAllLayouts, several layouts can be active at once.
        final String _query = "UPDATE layouts SET isActive = 1 WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public Object deactivateAllLayouts(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeactivateAllLayouts.acquire();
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
          __preparedStmtOfDeactivateAllLayouts.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteLayout(final LayoutEntity layoutEntity, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The transaction commits only when setTransactionSuccessful is reached; an exception
        // rolls the delete back.
        __db.beginTransaction();
        try {
          __deletionAdapterOfLayoutEntity.handle(layoutEntity);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Same effect as deleteLayout, but it takes the id alone; an unknown id deletes nothing.
  @Override
  public Object deleteLayoutById(final String id, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteLayoutById.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, id);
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
          __preparedStmtOfDeleteLayoutById.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Flow<LayoutEntity> getActiveLayout() {
    // There is no ORDER BY, so if more than one row is active, the row returned is whichever
    // SQLite yields first. The flow emits null when no layout is active.
    final String _sql = "SELECT * FROM layouts WHERE isActive = 1 LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"layouts"}, new Callable<LayoutEntity>() {
      @Override
      public LayoutEntity call() throws Exception {
        // The cancellation signal is null because the query is owned by the flow and re-run on
        // each change to layouts.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final LayoutEntity _result;
          if (_cursor.moveToFirst()) {
            _result = __entityCursorConverter_ioBrararenDataLocalEntityLayoutEntity(_cursor);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Every re-run reuses the query object, so it is released only when this Callable is
      // finalized.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Flow<List<LayoutEntity>> getAllLayouts() {
    // There is no ORDER BY, so this query does not fix the order of the emitted list; an empty
    // table gives an empty list.
    final String _sql = "SELECT * FROM layouts";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"layouts"}, new Callable<List<LayoutEntity>>() {
      @Override
      public List<LayoutEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<LayoutEntity> _result = new ArrayList<LayoutEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final LayoutEntity _item;
            _item = __entityCursorConverter_ioBrararenDataLocalEntityLayoutEntity(_cursor);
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
  public Flow<LayoutEntity> getLayoutById(final String id) {
    final String _sql = "SELECT * FROM layouts WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The id is bound once, when the flow is created. Each emission re-reads that row, or gives
    // null once the row is deleted.
    _statement.bindString(_argIndex, id);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"layouts"}, new Callable<LayoutEntity>() {
      @Override
      public LayoutEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final LayoutEntity _result;
          if (_cursor.moveToFirst()) {
            _result = __entityCursorConverter_ioBrararenDataLocalEntityLayoutEntity(_cursor);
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
  public Object getLayoutCount(final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM layouts";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, _cancellationSignal);
        try {
          final Integer _result;
          // COUNT(*) yields one row, so the result is the number of layouts, 0 for an empty table.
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
          // Released after the single read, unlike the flow queries, which keep theirs.
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object insertLayout(final LayoutEntity layoutEntity, final Continuation<? super Unit> $completion) {
    // true tells Room the Callable runs in a transaction, so Room runs it on its transaction
    // executor.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfLayoutEntity.insert(layoutEntity);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object setActiveLayout(final String id, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The id is not checked for existence. An unknown id updates no row, leaving no layout
        // active if deactivateAllLayouts ran first.
        final SupportSQLiteStatement _stmt = __preparedStmtOfSetActiveLayout.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, id);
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
          __preparedStmtOfSetActiveLayout.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object updateLayout(final LayoutEntity layoutEntity, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // Matches by id; when no row has that id, nothing changes and no error is raised.
          __updateAdapterOfLayoutEntity.handle(layoutEntity);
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

  // Reads the cursor's current row into a LayoutEntity. Columns are looked up by name, and a
  // missing one throws.
  private LayoutEntity __entityCursorConverter_ioBrararenDataLocalEntityLayoutEntity(final Cursor cursor) {
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "id");
    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(cursor, "name");
    final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(cursor, "description");
    final int _cursorIndexOfResolutionWidth = CursorUtil.getColumnIndexOrThrow(cursor, "resolutionWidth");
    final int _cursorIndexOfResolutionHeight = CursorUtil.getColumnIndexOrThrow(cursor, "resolutionHeight");
    final int _cursorIndexOfRotation = CursorUtil.getColumnIndexOrThrow(cursor, "rotation");
    final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(cursor, "version");
    final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(cursor, "isActive");
    final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(cursor, "createdAt");
    final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(cursor, "updatedAt");
    final String _tmpId;
    _tmpId = cursor.getString(_cursorIndexOfId);
    final String _tmpName;
    _tmpName = cursor.getString(_cursorIndexOfName);
    final String _tmpDescription;
    if (cursor.isNull(_cursorIndexOfDescription)) {
      _tmpDescription = null;
    } else {
      _tmpDescription = cursor.getString(_cursorIndexOfDescription);
    }
    final Integer _tmpResolutionWidth;
    // Each nullable column is checked with isNull first, so a stored NULL comes back as null
    // rather than as a number.
    if (cursor.isNull(_cursorIndexOfResolutionWidth)) {
      _tmpResolutionWidth = null;
    } else {
      _tmpResolutionWidth = cursor.getInt(_cursorIndexOfResolutionWidth);
    }
    final Integer _tmpResolutionHeight;
    if (cursor.isNull(_cursorIndexOfResolutionHeight)) {
      _tmpResolutionHeight = null;
    } else {
      _tmpResolutionHeight = cursor.getInt(_cursorIndexOfResolutionHeight);
    }
    final Integer _tmpRotation;
    if (cursor.isNull(_cursorIndexOfRotation)) {
      _tmpRotation = null;
    } else {
      _tmpRotation = cursor.getInt(_cursorIndexOfRotation);
    }
    final String _tmpVersion;
    if (cursor.isNull(_cursorIndexOfVersion)) {
      _tmpVersion = null;
    } else {
      _tmpVersion = cursor.getString(_cursorIndexOfVersion);
    }
    final boolean _tmpIsActive;
    final int _tmp_isActive;
    _tmp_isActive = cursor.getInt(_cursorIndexOfIsActive);
    // Any non-zero value reads as active.
    _tmpIsActive = _tmp_isActive != 0;
    final long _tmpCreatedAt;
    _tmpCreatedAt = cursor.getLong(_cursorIndexOfCreatedAt);
    final long _tmpUpdatedAt;
    _tmpUpdatedAt = cursor.getLong(_cursorIndexOfUpdatedAt);
    return new LayoutEntity(_tmpId, _tmpName, _tmpDescription, _tmpResolutionWidth, _tmpResolutionHeight, _tmpRotation, _tmpVersion, _tmpIsActive, _tmpCreatedAt, _tmpUpdatedAt);
  }
}
