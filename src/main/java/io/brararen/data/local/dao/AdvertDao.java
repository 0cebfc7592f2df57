/*
 * Contract for storing and reading advert records by id or by playlist id. Each method that takes
 * a Continuation is a suspending call and delivers its result through it. The Flow methods instead
 * give streams to observe.
 */
package io.brararen.data.local.dao;

import io.brararen.data.local.entity.AdvertEntity;

import kotlin.Unit;

import java.util.List;

import kotlinx.coroutines.flow.Flow;

import kotlin.coroutines.Continuation;

public interface AdvertDao {
    Object deleteAdvert(AdvertEntity advert, Continuation<? super Unit> continuation);

    Object deleteAdvertById(String id, Continuation<? super Unit> continuation);

    Object deleteAdvertsByPlaylistId(String playlistId, Continuation<? super Unit> continuation);

    Object deleteAllAdverts(Continuation<? super Unit> continuation);

    /**
     * Observed form of the lookup; getAdvertByIdSync gives a single result through its
     * continuation.
     */
    Flow<AdvertEntity> getAdvertById(String id);

    Object getAdvertByIdSync(String id, Continuation<? super AdvertEntity> continuation);

    Flow<List<AdvertEntity>> getAdvertsByPlaylistId(String playlistId);

    Object getAdvertsByPlaylistIdSync(String playlistId, Continuation<? super List<AdvertEntity>> continuation);

    Object insertAdvert(AdvertEntity advert, Continuation<? super Unit> continuation);

    Object insertAdverts(List<AdvertEntity> list, Continuation<? super Unit> continuation);

    Object updateAdvert(AdvertEntity advert, Continuation<? super Unit> continuation);
}
