/*
 * Gson TypeToken subclass preserving List<ScheduledTimeSlot> at runtime, so Gson builds
 * ScheduledTimeSlot elements, not maps.
 */
package io.brararen.data.repository;

import com.google.gson.reflect.TypeToken;

import io.brararen.domain.model.ScheduledTimeSlot;

import java.util.List;

public final class LayoutRepositoryImplKt$toDomainModel$scheduledTimes$1$type$1 extends TypeToken<List<? extends ScheduledTimeSlot>> {
}
