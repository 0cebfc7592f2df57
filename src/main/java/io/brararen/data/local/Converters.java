package io.brararen.data.local;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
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
     * Inverse of stringListToString; both use "," as the separator, so they must change together.
     */
    public final List<String> fromStringList(String value) {
        if (value == null) {
            return null;
        }
        Iterable parts = StringsKt.split(value, new String[]{","}, false, 0);
        ArrayList<String> arrayList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(parts, 10));
        Iterator it = parts.iterator();
        while (it.hasNext()) {
            arrayList.add(StringsKt.trim((CharSequence) it.next()).toString());
        }
        return arrayList;
    }

    public final String stringListToString(List<String> list) {
        if (list == null) {
            return null;
        }
        return CollectionsKt.joinToString(list, ",", "", "", -1, "...", null);
    }
}
