/*
 * Gson TypeToken subclass preserving List<ItemScheduleRule> at runtime, so parsed elements become
 * ItemScheduleRule objects instead of maps.
 */
package io.brararen.data.repository;

import com.google.gson.reflect.TypeToken;

import io.brararen.domain.model.ItemScheduleRule;

import java.util.List;

public final class LayoutRepositoryImplKt$toDomainModel$schedules$1$type$1 extends TypeToken<List<? extends ItemScheduleRule>> {
}
