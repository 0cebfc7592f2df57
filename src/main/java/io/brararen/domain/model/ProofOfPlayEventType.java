/*
 * Four proof-of-play event types. getEntries exposes a single cached EnumEntries list, so
 * iteration never copies the array as values() does.
 */
package io.brararen.domain.model;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ProofOfPlayEventType {
    STARTED,
    COMPLETED,
    SKIPPED,
    FAILED;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<ProofOfPlayEventType> getEntries() {
        return $ENTRIES;
    }

    private ProofOfPlayEventType() {
    }
}
