/*
 * Five media types. The cached EnumEntries from getEntries is read-only, so callers cannot reorder
 * or change the constant list.
 */
package io.brararen.domain.model;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum MediaType {
    IMAGE,
    VIDEO,
    ADVERT,
    HTML_PACKAGE,
    WEB_PAGE;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<MediaType> getEntries() {
        return $ENTRIES;
    }

    private MediaType() {
    }
}
