package io.brararen.data.local.dao;

import io.brararen.data.local.entity.ZoneEntity;

import j4.Unit;

import java.util.List;

import k5.BrightnessController;

import n4.Continuation;

/**
 * Zones belong to a layout by layoutId. The layout-wide read, count and delete all key on it.
 */
public interface ZoneDao {

    BrightnessController<List<ZoneEntity>> getZonesForLayout(String layoutId);

    BrightnessController<ZoneEntity> getZoneById(String zoneId);

    Object getZoneCountForLayout(String layoutId, Continuation<? super Integer> c);

    Object insertZone(ZoneEntity zone, Continuation<? super Unit> c);

    Object insertZones(List<ZoneEntity> zones, Continuation<? super Unit> c);

    Object updateZone(ZoneEntity zone, Continuation<? super Unit> c);

    Object deleteZoneById(String zoneId, Continuation<? super Unit> c);

    Object deleteZone(ZoneEntity zone, Continuation<? super Unit> c);

    /**
     * Clears all zones of one layout in one call.
     */
    Object deleteZonesForLayout(String layoutId, Continuation<? super Unit> c);
}
