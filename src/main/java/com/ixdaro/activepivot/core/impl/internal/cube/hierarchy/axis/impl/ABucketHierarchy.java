package com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl;

import com.ixdaro.activepivot.core.ext.api.cube.hierarchy.impl.AAnalysisHierarchy;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.IBucketer;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IAnalysisHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.tech.dictionaries.api.IDictionary;

import java.util.Iterator;
import java.util.List;

/**
 * Base implementation of an axis hierarchy for the {@link IBucketer} feature to create bucketed
 * dimensions, ie dimensions composed of bucketed columns.
 *
 * @param <B> the type of bucket
 * @see IBucketer
 */
public abstract class ABucketHierarchy<B extends Comparable<B>> extends AAnalysisHierarchy {

  private static final long serialVersionUID = 60_113L;

  /** Bucketer linked to this hierarchy */
  protected IBucketer<B> bucketer;

  /**
   * Constructor.
   *
   * @param info the underlying hierarchy
   * @param levelInfos the underlying levels
   * @param levelDictionaries the dictionary of each level.
   */
  protected ABucketHierarchy(
      IAnalysisHierarchyInfo info,
      List<ILevelInfo> levelInfos,
      IDictionary<Object>[] levelDictionaries) {
    super(info, levelInfos, levelDictionaries);
    // The discriminator paths built below reserve position 0 for the AllMember, so level 0 must be
    // the all level.
    if (!info.isAllMembersEnabled()) {
      throw new IllegalArgumentException("A bucket hierarchy needs an AllMember element");
    }
  }

  public void setBucketer(IBucketer<B> bucketer) {
    this.bucketer = bucketer;
  }

  @Override
  protected Iterator<Object[]> buildDiscriminatorPathsIterator(final IDatabaseVersion dbVersion) {
    // setBucketer must have been called first; otherwise this throws NullPointerException. Each
    // bucket becomes one member directly under the AllMember.
    return this.bucketer.getAllBuckets().stream()
        .map(
            (Object bucket) -> {
              // The path is [AllMember, bucket], so the hierarchy is expected to have exactly
              // these two levels.
              final Object[] path = new Object[2];
              path[0] = null; // AllMember is set later, when the static hierarchy is filled
              path[1] = bucket;
              return path;
            })
        .iterator();
  }
}
