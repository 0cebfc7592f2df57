/*
 * Three transition types. getEntries returns an EnumEntries list built once from values(), ordered
 * as declared.
 */
package io.brararen.domain.model;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum TransitionType {
    NONE,
    FADE,
    SLIDE;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<TransitionType> getEntries() {
        return $ENTRIES;
    }

    private TransitionType() {
    }
}
