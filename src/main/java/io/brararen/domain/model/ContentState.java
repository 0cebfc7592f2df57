/*
 * Eight content states. getEntries hands back one EnumEntries list, built from values() once, so
 * its ordering follows declaration order.
 */
package io.brararen.domain.model;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ContentState {
    IDLE,
    LOADING,
    READY,
    PLAYING,
    PAUSED,
    BUFFERING,
    COMPLETED,
    ERROR;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<ContentState> getEntries() {
        return $ENTRIES;
    }

    private ContentState() {
    }
}
