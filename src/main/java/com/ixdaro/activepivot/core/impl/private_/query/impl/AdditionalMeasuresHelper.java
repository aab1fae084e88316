package com.ixdaro.activepivot.core.impl.private_.query.impl;

import com.ixdaro.activepivot.core.intf.api.description.IMeasureMemberDescription;
import com.ixdaro.activepivot.core.intf.api.query.IGetAggregatesQuery;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Helper that checks if an {@link IGetAggregatesQuery} contains additional measures.
 */
public class AdditionalMeasuresHelper {

  private AdditionalMeasuresHelper() {
    // Utility
  }

  /**
   * Get a set of the names of the measure members whose values will be returned by an
   * {@link IGetAggregatesQuery} in addition to the result.
   *
   * @param getAggregatesQuery the query
   * @return a set of the names of the returned measure members except the result
   */
  public static Set<String> getAdditionalMeasureNames(IGetAggregatesQuery getAggregatesQuery) {
    // If there are additional measures
    Collection<IMeasureMemberDescription> additionalMeasures =
        getAggregatesQuery.getAdditionalMeasures();
    // Null and empty are treated alike, and both produce an empty set.
    if (additionalMeasures != null && !additionalMeasures.isEmpty()) {
      // Create a set with the names of these measures
      Set<String> result = new HashSet<>(additionalMeasures.size());
      for (IMeasureMemberDescription desc : additionalMeasures) {
        result.add(desc.getName());
      }
      return result;
    }
    // This set is immutable, unlike the one built above, so callers must not add to the result.
    return Collections.emptySet();
  }

}
