/*
 * Contract for stored error log entries that can be queued, counted, sent and cleaned up. Entries
 * are fetched, marked as sent or have their send attempts incremented by their long id. Insert
 * delivers a Long through its continuation. The delete methods and countDuplicates take long time
 * bounds.
 */
package io.brararen.data.local.dao;

import io.brararen.data.local.entity.ErrorLogEntity;

import kotlin.Unit;

import java.util.List;

import kotlinx.coroutines.flow.Flow;

import kotlin.coroutines.Continuation;

public interface ErrorLogDao {
    Object countDuplicates(String type, String message, long since, Continuation<? super Integer> continuation);

    Object deleteOldLogs(long before, Continuation<? super Unit> continuation);

    Object deleteOldSentLogs(long before, Continuation<? super Unit> continuation);

    Object getById(long id, Continuation<? super ErrorLogEntity> continuation);

    Object getPendingCount(Continuation<? super Integer> continuation);

    Object getPendingLogs(Continuation<? super List<ErrorLogEntity>> continuation);

    /**
     * Observed form of getPendingLogs, for callers that react to changes.
     */
    Flow<List<ErrorLogEntity>> getPendingLogsFlow();

    Object incrementSendAttempts(long id, Continuation<? super Unit> continuation);

    Object insert(ErrorLogEntity errorLogEntity, Continuation<? super Long> continuation);

    Object insertAll(List<ErrorLogEntity> list, Continuation<? super Unit> continuation);

    Object markAsSent(long id, Continuation<? super Unit> continuation);

    Object update(ErrorLogEntity errorLogEntity, Continuation<? super Unit> continuation);
}
