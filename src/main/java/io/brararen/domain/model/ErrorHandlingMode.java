/*
 * Three error-handling modes. getEntries returns a shared EnumEntries list built once from
 * values(), avoiding a fresh array per call.
 */
package io.brararen.domain.model;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ErrorHandlingMode {
    ISOLATE,
    PAUSE_ALL,
    SKIP;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<ErrorHandlingMode> getEntries() {
        return $ENTRIES;
    }

    private ErrorHandlingMode() {
    }
}
