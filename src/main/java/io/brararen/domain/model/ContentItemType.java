/*
 * Five content item kinds. getEntries returns a single EnumEntries list built once from values()
 * at class load, in declaration order.
 */
package io.brararen.domain.model;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ContentItemType {
    PLAYLIST,
    MEDIA,
    ADVERT,
    HTML_PACKAGE,
    WEB_PAGE;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<ContentItemType> getEntries() {
        return $ENTRIES;
    }

    private ContentItemType() {
    }
}
