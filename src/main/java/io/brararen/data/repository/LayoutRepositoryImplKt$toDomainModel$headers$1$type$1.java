/*
 * Gson TypeToken subclass capturing Map<String, String> so the generic type survives at runtime.
 */
package io.brararen.data.repository;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

public final class LayoutRepositoryImplKt$toDomainModel$headers$1$type$1 extends TypeToken<Map<String, ? extends String>> {
}
