/*
 * Describes zone storage keyed by a layout id, in the same shape as the content item storage one
 * level down: Flow reads for a layout's zones or one zone, a suspend count, and single, list and
 * per-layout writes and deletes.
 */
package io.brararen.data.local.dao;

import io.brararen.data.local.entity.ZoneEntity;

import kotlin.Unit;

import java.util.List;

import kotlinx.coroutines.flow.Flow;

import kotlin.coroutines.Continuation;

public interface ZoneDao {

    Flow<List<ZoneEntity>> getZonesForLayout(String layoutId);

    Flow<ZoneEntity> getZoneById(String zoneId);

    Object getZoneCountForLayout(String layoutId, Continuation<? super Integer> c);

    Object insertZone(ZoneEntity zone, Continuation<? super Unit> c);

    Object insertZones(List<ZoneEntity> zones, Continuation<? super Unit> c);

    Object updateZone(ZoneEntity zone, Continuation<? super Unit> c);

    Object deleteZoneById(String zoneId, Continuation<? super Unit> c);

    Object deleteZone(ZoneEntity zone, Continuation<? super Unit> c);

    /**
     * Takes a layout id rather than a zone id, unlike deleteZoneById.
     */
    Object deleteZonesForLayout(String layoutId, Continuation<? super Unit> c);
}
