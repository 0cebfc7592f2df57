/*
 * Implements the empty MediaAssetDao interface: it keeps the database it is built with and reports
 * that it needs no type converters.
 */
package io.brararen.data.local.dao;

import androidx.room.RoomDatabase;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class MediaAssetDao_Impl implements MediaAssetDao {
  private final RoomDatabase __db;

  public MediaAssetDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
