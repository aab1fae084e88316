package com.ixdaro.activepivot.core.ext.api.postprocessing.impl;

import com.ixdaro.activepivot.core.ext.api.postprocessing.fwk.ALeafLevelsPrefetcher;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;

import java.util.List;
import java.util.Set;

/**
 * Implementation of {@link ALeafLevelsPrefetcher} prefetching the underlying measures of the
 * post-processed measures on the leaf levels and hierarchies given at construction.
 */
public class LeafLevelsPrefetcher extends ALeafLevelsPrefetcher {

  /** The list of leaf levels to prefetch in the post-processor. */
  protected List<ILevelInfo> leafLevelsInfo = null;

  /** The list of hierarchies containing the leaf levels to prefetch in the post-processor. */
  protected List<IHierarchyInfo> hierarchiesInfo = null;

  /**
   * Constructor.
   *
   * @param pivot The cube.
   * @param measuresProvider The {@link IMeasuresProvider measures provider} used by the
   *     post-processor.
   * @param underlyingMeasures the list of underlying measure ids to be prefetched.
   * @param hierarchiesInfo The list of hierarchies containing the leaf levels to prefetch in the
   *     post-processor.
   * @param leafLevelsInfo The list of leaf levels to prefetch in the post-processor.
   */
  public LeafLevelsPrefetcher(
      final IActivePivot pivot,
      final IMeasuresProvider measuresProvider,
      final Set<String> underlyingMeasures,
      final List<IHierarchyInfo> hierarchiesInfo,
      final List<ILevelInfo> leafLevelsInfo) {
    super(pivot, measuresProvider, underlyingMeasures);
    // Both lists are stored as given, with no copy and no check that their sizes match.
    this.leafLevelsInfo = leafLevelsInfo;
    this.hierarchiesInfo = hierarchiesInfo;
  }

  /**
   * Constructor.
   *
   * @param name the name of the LeafLevelsPrefetcher.
   * @param pivot The cube.
   * @param measuresProvider The {@link IMeasuresProvider measures provider} used by the
   *     post-processor.
   * @param underlyingMeasures the list of underlying measure ids to be prefetched.
   * @param hierarchiesInfo The list of hierarchies containing the leaf levels to prefetch in the
   *     post-processor.
   * @param leafLevelsInfo The list of leaf levels to prefetch in the post-processor.
   */
  public LeafLevelsPrefetcher(
      final String name,
      final IActivePivot pivot,
      final IMeasuresProvider measuresProvider,
      final Set<String> underlyingMeasures,
      final List<IHierarchyInfo> hierarchiesInfo,
      final List<ILevelInfo> leafLevelsInfo) {
    // The named form passes the name to the parent; the other constructor relies on the parent's
    // default.
    super(name, pivot, measuresProvider, underlyingMeasures);
    this.leafLevelsInfo = leafLevelsInfo;
    this.hierarchiesInfo = hierarchiesInfo;
  }

  /** {@inheritDoc} */
  @Override
  public List<ILevelInfo> getLeafLevelsInfo() {
    // The stored list is returned directly, so changes made by a caller affect this prefetcher.
    return this.leafLevelsInfo;
  }

  /** {@inheritDoc} */
  @Override
  public List<IHierarchyInfo> getHierarchiesInfo() {
    return this.hierarchiesInfo;
  }
}
