package com.ixdaro.activepivot.core.impl.private_.transaction.feed.impl;

import com.ixdaro.activepivot.core.impl.private_.contribution.impl.AggregatesContributionPipeline;
import com.ixdaro.activepivot.core.intf.internal.contribution.IContributionPipeline;
import com.ixdaro.activepivot.core.intf.internal.transaction.feed.IActivePivotDataFeedHolder;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.ixdaro.tech.core.internal.time.impl.Timestamp;

import java.util.Collection;
import java.util.Map;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/** Implementation of {@link IActivePivotDataFeedHolder}. */
@RequiredArgsConstructor
public class ActivePivotFeedHolder implements IActivePivotDataFeedHolder {

  /** Timestamp associated with the commit during which the feed happened. */
  @Getter protected final Timestamp timestamp;

  /**
   * A map of the pipelines associated with the feed and their target views.
   *
   * <p>Internally, the pipelines are split by ActivePivot but the receivers don't need to know
   * about it so: - the externally retrieved pipelines are always grouped by view. - all of the
   * pipelines sharing the view are either an aggregates pipeline or a members pipeline. Which
   * distinction is made by the class implementing {@link IContributionPipeline}.
   */
  @Getter private final Map<StreamingViewId, Collection<IContributionPipeline>> pipelineMapping;

  /** Main pipeline performing the aggregate computations. */
  private final AggregatesContributionPipeline mainPipeline;

  @Override
  public long getNumAdds() {
    // Adds and removals are reported from the aggregates pipeline only, not from the other
    // pipelines in pipelineMapping.
    return mainPipeline.getNumAdds();
  }

  @Override
  public long getNumRemovals() {
    // Same source as getNumAdds, so the two counts always describe the same pipeline.
    return mainPipeline.getNumRemovals();
  }
}
