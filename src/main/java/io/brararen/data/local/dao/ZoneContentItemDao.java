/*
 * Describes storage for content items grouped by a zone id. A zone's items are read as a Flow,
 * items are written or deleted singly or as lists, and the zone id also drives a one-shot count
 * and a bulk delete.
 */
package io.brararen.data.local.dao;

import io.brararen.data.local.entity.ZoneContentItemEntity;

import kotlin.Unit;

import java.util.List;

import kotlinx.coroutines.flow.Flow;

import kotlin.coroutines.Continuation;

public interface ZoneContentItemDao {

    Flow<List<ZoneContentItemEntity>> getContentItemsForZone(String zoneId);

    Flow<ZoneContentItemEntity> getContentItemById(String itemId);

    /**
     * Gives a one-shot count through c, while the item list for the same zone comes as a Flow.
     */
    Object getContentItemCountForZone(String zoneId, Continuation<? super Integer> c);

    Object insertContentItem(ZoneContentItemEntity item, Continuation<? super Unit> c);

    Object insertContentItems(List<ZoneContentItemEntity> items, Continuation<? super Unit> c);

    Object updateContentItem(ZoneContentItemEntity item, Continuation<? super Unit> c);

    Object deleteContentItemById(String itemId, Continuation<? super Unit> c);

    Object deleteContentItem(ZoneContentItemEntity item, Continuation<? super Unit> c);

    Object deleteContentItemsForZone(String zoneId, Continuation<? super Unit> c);
}
