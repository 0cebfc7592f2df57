package io.brararen.data.local;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Date;
import java.util.List;


public final class Converters {
    public static final int $stable = 0;

    /**
     * Null maps to null in both directions, so nullable columns round-trip.
     */
    public final Date fromTimestamp(Long timestamp) {
        if (timestamp != null) {
            return new Date(timestamp.longValue());
        }
        return null;
    }

    public final Long dateToTimestamp(Date date) {
        if (date != null) {
            return Long.valueOf(date.getTime());
        }
        return null;
    }

    /**
     * Inverse of stringListToString; both use a JSON array, so an empty list, commas and edge
     * spaces round-trip. They must change together.
     */
    public final List<String> fromStringList(String value) {
        if (value == null) {
            return null;
        }
        return new Gson().fromJson(value, new TypeToken<List<String>>() {}.getType());
    }

    public final String stringListToString(List<String> list) {
        if (list == null) {
            return null;
        }
        return new Gson().toJson(list);
    }
}
