/*
 * Contract for stored layouts, where getActiveLayout reads the one flagged active. Activation uses
 * two separate suspending calls, deactivateAllLayouts and setActiveLayout, so a caller sequences
 * them itself. Reads return Flows, while getLayoutCount delivers an Integer through its
 * continuation.
 */
package io.brararen.data.local.dao;

import io.brararen.data.local.entity.LayoutEntity;

import kotlin.Unit;

import java.util.List;

import kotlinx.coroutines.flow.Flow;

import kotlin.coroutines.Continuation;

public interface LayoutDao {
    Object deactivateAllLayouts(Continuation<? super Unit> continuation);

    Object deleteLayout(LayoutEntity layoutEntity, Continuation<? super Unit> continuation);

    Object deleteLayoutById(String id, Continuation<? super Unit> continuation);

    Flow<LayoutEntity> getActiveLayout();

    Flow<List<LayoutEntity>> getAllLayouts();

    Flow<LayoutEntity> getLayoutById(String id);

    Object getLayoutCount(Continuation<? super Integer> continuation);

    Object insertLayout(LayoutEntity layoutEntity, Continuation<? super Unit> continuation);

    Object setActiveLayout(String id, Continuation<? super Unit> continuation);

    Object updateLayout(LayoutEntity layoutEntity, Continuation<? super Unit> continuation);
}
