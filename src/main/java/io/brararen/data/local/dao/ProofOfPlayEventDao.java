/*
 * Describes storage for proof-of-play events. Unsynced events are read with or without a limit,
 * marked synced by id with a syncedAt time, and synced events older than a cutoff timestamp are
 * deleted.
 */
package io.brararen.data.local.dao;

import io.brararen.data.local.entity.ProofOfPlayEventEntity;

import kotlin.Unit;

import java.util.List;

import kotlinx.coroutines.flow.Flow;

import kotlin.coroutines.Continuation;

public interface ProofOfPlayEventDao {

    /**
     * The limit caps how many events come back; the overload below takes no limit.
     */
    Object getUnsyncedEvents(int limit, Continuation<? super List<ProofOfPlayEventEntity>> c);

    Object getUnsyncedEvents(Continuation<? super List<ProofOfPlayEventEntity>> c);

    Flow<Integer> getUnsyncedEventCount();

    Object getEventById(String eventId, Continuation<? super ProofOfPlayEventEntity> c);

    Flow<List<ProofOfPlayEventEntity>> getEventsForScreen(String screenId);

    Object insertEvent(ProofOfPlayEventEntity event, Continuation<? super Unit> c);

    Object insertEvents(List<ProofOfPlayEventEntity> events, Continuation<? super Unit> c);

    Object markEventsSynced(List<String> eventIds, long syncedAt, Continuation<? super Unit> c);

    /**
     * Resolves with an Integer count, while the other deletes resolve with Unit.
     */
    Object deleteSyncedEventsOlderThan(long timestamp, Continuation<? super Integer> c);

    Object deleteAllEvents(Continuation<? super Unit> c);
}
