package io.brararen.data.local.dao;

import io.brararen.data.local.entity.ZoneContentItemEntity;

import j4.Unit;

import java.util.List;

import k5.BrightnessController;

import n4.Continuation;

/**
 * Items belong to a zone by zoneId. The zone-wide read, count and delete all key on it.
 */
public interface ZoneContentItemDao {

    BrightnessController<List<ZoneContentItemEntity>> getContentItemsForZone(String zoneId);

    BrightnessController<ZoneContentItemEntity> getContentItemById(String itemId);

    Object getContentItemCountForZone(String zoneId, Continuation<? super Integer> c);

    Object insertContentItem(ZoneContentItemEntity item, Continuation<? super Unit> c);

    Object insertContentItems(List<ZoneContentItemEntity> items, Continuation<? super Unit> c);

    Object updateContentItem(ZoneContentItemEntity item, Continuation<? super Unit> c);

    Object deleteContentItemById(String itemId, Continuation<? super Unit> c);

    Object deleteContentItem(ZoneContentItemEntity item, Continuation<? super Unit> c);

    /**
     * Removes every item of one zone in a single call, unlike the per-item deletes above.
     */
    Object deleteContentItemsForZone(String zoneId, Continuation<? super Unit> c);
}
