package io.brararen.data.local;

import f5.q_2;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import k4.u_2;
import k4.z;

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
        Iterable parts = q_2.v0(value, new String[]{","});
        ArrayList<String> arrayList = new ArrayList<>(u_2.w0(parts));
        Iterator it = parts.iterator();
        while (it.hasNext()) {
            arrayList.add(q_2.E0((String) it.next()).toString());
        }
        return arrayList;
    }

    public final String stringListToString(List<String> list) {
        if (list == null) {
            return null;
        }
        return z.W0(list, ",", null, null, null, 62);
    }
}
