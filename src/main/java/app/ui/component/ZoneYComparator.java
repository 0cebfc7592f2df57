/*
 * Orders zones by ascending y percentage using Kotlin's compareValues, e.g. 5 before 60.
 */
package app.ui.component;

import io.brararen.domain.model.Zone;

import kotlin.comparisons.ComparisonsKt;

import java.util.Comparator;

public final class ZoneYComparator<T> implements Comparator<Zone> {
  @Override
  public int compare(Zone a, Zone b) {
    return ComparisonsKt.compareValues(a.getYPercent(), b.getYPercent());
  }
}
