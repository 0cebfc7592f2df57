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
import io.brararen.data.local.entity.ZoneEntity;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ZoneDao_Impl implements ZoneDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ZoneEntity> __insertionAdapterOfZoneEntity;

  private final EntityDeletionOrUpdateAdapter<ZoneEntity> __deletionAdapterOfZoneEntity;

  private final EntityDeletionOrUpdateAdapter<ZoneEntity> __updateAdapterOfZoneEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteZoneById;

  private final SharedSQLiteStatement __preparedStmtOfDeleteZonesForLayout;

  public ZoneDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfZoneEntity = new EntityInsertionAdapter<ZoneEntity>(__db) {
      @Override
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `zones` (`id`,`layoutId`,`name`,`xPercent`,`yPercent`,`widthPercent`,`heightPercent`,`zIndex`,`transitionType`,`transitionDurationMs`,`allowOffscreen`,`order`,`schedulesJson`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final ZoneEntity entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getLayoutId());
        statement.bindString(3, entity.getName());
        statement.bindDouble(4, entity.getXPercent());
        statement.bindDouble(5, entity.getYPercent());
        statement.bindDouble(6, entity.getWidthPercent());
        statement.bindDouble(7, entity.getHeightPercent());
        statement.bindLong(8, entity.getZIndex());
        statement.bindString(9, entity.getTransitionType());
        statement.bindLong(10, entity.getTransitionDurationMs());
        final int _tmp_11 = entity.getAllowOffscreen() ? 1 : 0;
        statement.bindLong(11, _tmp_11);
        statement.bindLong(12, entity.getOrder());
        if (entity.getSchedulesJson() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getSchedulesJson());
        }
        statement.bindLong(14, entity.getCreatedAt());
        statement.bindLong(15, entity.getUpdatedAt());
      }
    };
    this.__deletionAdapterOfZoneEntity = new EntityDeletionOrUpdateAdapter<ZoneEntity>(__db) {
      @Override
      protected String createQuery() {
        return "DELETE FROM `zones` WHERE `id` = ?";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final ZoneEntity entity) {
        statement.bindString(1, entity.getId());
      }
    };
    this.__updateAdapterOfZoneEntity = new EntityDeletionOrUpdateAdapter<ZoneEntity>(__db) {
      @Override
      protected String createQuery() {
        return "UPDATE OR ABORT `zones` SET `id` = ?,`layoutId` = ?,`name` = ?,`xPercent` = ?,`yPercent` = ?,`widthPercent` = ?,`heightPercent` = ?,`zIndex` = ?,`transitionType` = ?,`transitionDurationMs` = ?,`allowOffscreen` = ?,`order` = ?,`schedulesJson` = ?,`createdAt` = ?,`updatedAt` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final ZoneEntity entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getLayoutId());
        statement.bindString(3, entity.getName());
        statement.bindDouble(4, entity.getXPercent());
        statement.bindDouble(5, entity.getYPercent());
        statement.bindDouble(6, entity.getWidthPercent());
        statement.bindDouble(7, entity.getHeightPercent());
        statement.bindLong(8, entity.getZIndex());
        statement.bindString(9, entity.getTransitionType());
        statement.bindLong(10, entity.getTransitionDurationMs());
        final int _tmp_11 = entity.getAllowOffscreen() ? 1 : 0;
        statement.bindLong(11, _tmp_11);
        statement.bindLong(12, entity.getOrder());
        if (entity.getSchedulesJson() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getSchedulesJson());
        }
        statement.bindLong(14, entity.getCreatedAt());
        statement.bindLong(15, entity.getUpdatedAt());
        statement.bindString(16, entity.getId());
      }
    };
    this.__preparedStmtOfDeleteZoneById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM zones WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteZonesForLayout = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM zones WHERE layoutId = ?";
        return _query;
      }
    };
  }

  @Override
  public Flow<List<ZoneEntity>> getZonesForLayout(final String layoutId) {
    final String _sql = "SELECT * FROM zones WHERE layoutId = ? ORDER BY `order` ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, layoutId);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"zones"}, new Callable<List<ZoneEntity>>() {
      @Override
      public List<ZoneEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<ZoneEntity> _result = new ArrayList<ZoneEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ZoneEntity _item;
            _item = __entityCursorConverter_ioBrararenDataLocalEntityZoneEntity(_cursor);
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
  public Flow<ZoneEntity> getZoneById(final String zoneId) {
    final String _sql = "SELECT * FROM zones WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, zoneId);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"zones"}, new Callable<ZoneEntity>() {
      @Override
      public ZoneEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final ZoneEntity _result;
          if (_cursor.moveToFirst()) {
            _result = __entityCursorConverter_ioBrararenDataLocalEntityZoneEntity(_cursor);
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
  public Object getZoneCountForLayout(final String layoutId, final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM zones WHERE layoutId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, layoutId);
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
  public Object insertZone(final ZoneEntity zone, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfZoneEntity.insert(zone);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object insertZones(final List<ZoneEntity> zones, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfZoneEntity.insert(zones);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object updateZone(final ZoneEntity zone, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __updateAdapterOfZoneEntity.handle(zone);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteZoneById(final String zoneId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteZoneById.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, zoneId);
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
          __preparedStmtOfDeleteZoneById.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteZone(final ZoneEntity zone, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __deletionAdapterOfZoneEntity.handle(zone);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteZonesForLayout(final String layoutId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteZonesForLayout.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, layoutId);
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
          __preparedStmtOfDeleteZonesForLayout.release(_stmt);
        }
      }
    }, $completion);
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  private ZoneEntity __entityCursorConverter_ioBrararenDataLocalEntityZoneEntity(final Cursor cursor) {
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "id");
    final int _cursorIndexOfLayoutId = CursorUtil.getColumnIndexOrThrow(cursor, "layoutId");
    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(cursor, "name");
    final int _cursorIndexOfXPercent = CursorUtil.getColumnIndexOrThrow(cursor, "xPercent");
    final int _cursorIndexOfYPercent = CursorUtil.getColumnIndexOrThrow(cursor, "yPercent");
    final int _cursorIndexOfWidthPercent = CursorUtil.getColumnIndexOrThrow(cursor, "widthPercent");
    final int _cursorIndexOfHeightPercent = CursorUtil.getColumnIndexOrThrow(cursor, "heightPercent");
    final int _cursorIndexOfZIndex = CursorUtil.getColumnIndexOrThrow(cursor, "zIndex");
    final int _cursorIndexOfTransitionType = CursorUtil.getColumnIndexOrThrow(cursor, "transitionType");
    final int _cursorIndexOfTransitionDurationMs = CursorUtil.getColumnIndexOrThrow(cursor, "transitionDurationMs");
    final int _cursorIndexOfAllowOffscreen = CursorUtil.getColumnIndexOrThrow(cursor, "allowOffscreen");
    final int _cursorIndexOfOrder = CursorUtil.getColumnIndexOrThrow(cursor, "order");
    final int _cursorIndexOfSchedulesJson = CursorUtil.getColumnIndexOrThrow(cursor, "schedulesJson");
    final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(cursor, "createdAt");
    final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(cursor, "updatedAt");
    final String _tmpId;
    _tmpId = cursor.getString(_cursorIndexOfId);
    final String _tmpLayoutId;
    _tmpLayoutId = cursor.getString(_cursorIndexOfLayoutId);
    final String _tmpName;
    _tmpName = cursor.getString(_cursorIndexOfName);
    final float _tmpXPercent;
    _tmpXPercent = cursor.getFloat(_cursorIndexOfXPercent);
    final float _tmpYPercent;
    _tmpYPercent = cursor.getFloat(_cursorIndexOfYPercent);
    final float _tmpWidthPercent;
    _tmpWidthPercent = cursor.getFloat(_cursorIndexOfWidthPercent);
    final float _tmpHeightPercent;
    _tmpHeightPercent = cursor.getFloat(_cursorIndexOfHeightPercent);
    final int _tmpZIndex;
    _tmpZIndex = cursor.getInt(_cursorIndexOfZIndex);
    final String _tmpTransitionType;
    _tmpTransitionType = cursor.getString(_cursorIndexOfTransitionType);
    final long _tmpTransitionDurationMs;
    _tmpTransitionDurationMs = cursor.getLong(_cursorIndexOfTransitionDurationMs);
    final boolean _tmpAllowOffscreen;
    final int _tmp_allowOffscreen;
    _tmp_allowOffscreen = cursor.getInt(_cursorIndexOfAllowOffscreen);
    _tmpAllowOffscreen = _tmp_allowOffscreen != 0;
    final int _tmpOrder;
    _tmpOrder = cursor.getInt(_cursorIndexOfOrder);
    final String _tmpSchedulesJson;
    if (cursor.isNull(_cursorIndexOfSchedulesJson)) {
      _tmpSchedulesJson = null;
    } else {
      _tmpSchedulesJson = cursor.getString(_cursorIndexOfSchedulesJson);
    }
    final long _tmpCreatedAt;
    _tmpCreatedAt = cursor.getLong(_cursorIndexOfCreatedAt);
    final long _tmpUpdatedAt;
    _tmpUpdatedAt = cursor.getLong(_cursorIndexOfUpdatedAt);
    return new ZoneEntity(_tmpId, _tmpLayoutId, _tmpName, _tmpXPercent, _tmpYPercent, _tmpWidthPercent, _tmpHeightPercent, _tmpZIndex, _tmpTransitionType, _tmpTransitionDurationMs, _tmpAllowOffscreen, _tmpOrder, _tmpSchedulesJson, _tmpCreatedAt, _tmpUpdatedAt);
  }
}
