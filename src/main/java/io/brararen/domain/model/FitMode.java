/*
 * Four fit modes. getEntries returns one shared EnumEntries list, created once at class
 * initialization in declaration order.
 */
package io.brararen.domain.model;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum FitMode {
    CONTAIN,
    COVER,
    FILL,
    NONE;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<FitMode> getEntries() {
        return $ENTRIES;
    }

    private FitMode() {
    }
}
