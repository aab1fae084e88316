package com.ixdaro.activepivot.core.impl.api.experimental.query;

import com.ixdaro.activepivot.core.impl.internal.impl.MultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.tech.core.internal.features.FeatureFlagUtils;

/**
 * Utility class to block / allow queries.
 *
 */
public final class QueryBlockerUtil {

  private QueryBlockerUtil() {
    // Private impl
  }

  /**
   * Block new queries for all the pivots of an {@link IActivePivotManager}, kill enqueued
   * queries and unregister all continuous queries.
   *
   * @param manager An active pivot manager.
   */
  public static void blockQueries(final IActivePivotManager manager) {
    checkExperimentalFeature();
    // Each pivot is cast before it is blocked, so a pivot of another type throws after the earlier
    // pivots were already blocked.
    for (final IMultiVersionActivePivot pivot : manager.getActivePivots().values()) {
      blockQuery(castToMultiVersionActivePivot(pivot));
    }
  }

  /**
   * Allow new queries for all the pivots of an {@link IActivePivotManager}.
   *
   * @param manager An active pivot manager.
   */
  public static void allowQueries(final IActivePivotManager manager) {
    checkExperimentalFeature();
    // Only reopens pivots; queries killed or continuous queries unregistered by blockQueries are
    // not restored.
    for (final IMultiVersionActivePivot pivot : manager.getActivePivots().values()) {
      allowQuery(castToMultiVersionActivePivot(pivot));
    }
  }

  private static void checkExperimentalFeature() {
    FeatureFlagUtils.ensureFeatureEnabled(FeatureFlagUtils.Features.QUERY_BLOCKER);
  }

  private static void allowQuery(final MultiVersionActivePivot pivot) {
    pivot.allowQueries(true);
  }

  private static void blockQuery(final MultiVersionActivePivot pivot) {
    // Stopped from accepting queries first, so none are enqueued between killing the queue and the
    // flag change.
    pivot.allowQueries(false);
    pivot.killEnqueuedQueries();
    pivot.unregisterAllContinuousQueries();
  }

  /**
   * Blocking needs methods only the concrete pivot class exposes; any other implementation is
   * rejected with its id and class name.
   */
  private static MultiVersionActivePivot castToMultiVersionActivePivot(
      IMultiVersionActivePivot pivot) {
    if (pivot instanceof MultiVersionActivePivot) {
      return (MultiVersionActivePivot) pivot;
    }
    throw new IllegalArgumentException(
        "The pivot "
            + pivot.getId()
            + " is not a "
            + MultiVersionActivePivot.class.getName()
            + " but a "
            + pivot.getClass().getName());
  }
}
