package com.ixdaro.activepivot.core.impl.api.experimental.context.filter;

import com.ixdaro.activepivot.core.impl.api.contextvalues.subcube.CubeFilter;
import com.ixdaro.activepivot.core.impl.private_.context.filter.CompanionCubeFilterVisitor;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.ICubeRestriction;
import com.ixdaro.tech.core.internal.features.FeatureFlagUtils;

import java.util.HashSet;

/**
 * Utility class working with {@link ICubeRestriction}.
 *
 */
public class ExperimentalCubeRestrictionUtil {

  private ExperimentalCubeRestrictionUtil() {
    // Private impl
  }

  /**
   * Converts and merges all the {@link ICubeRestriction}'s of {@link RestrictionType#COMPANION}
   * {@link RestrictionType} to a {@link ICubeFilter}.
   *
   * @param restriction The restrictions
   * @return {@link CubeFilter#NO_FILTER} if the restriction is {@code null}.
   * The companion cube filter otherwise.
   */
  public static ICubeFilter createCompanionCubeFilter(final ICubeRestriction restriction) {
    // Throws when the feature is off, even for a null restriction.
    FeatureFlagUtils.ensureFeatureEnabled(FeatureFlagUtils.Features.NEW_CUBE_RESTRICTION);
    if (restriction == null) {
      return CubeFilter.NO_FILTER;
    }
    // A fresh set per call, so nothing collected during one visit leaks into another.
    return new CompanionCubeFilterVisitor(new HashSet<>()).visitRestriction(restriction);
  }
}
