package com.ixdaro.activepivot.core.ext.api.postprocessing.impl;

import com.ixdaro.activepivot.core.ext.api.postprocessing.fwk.UnderlyingMeasuresPrefetcher;
import com.ixdaro.activepivot.core.impl.api.cube.hierarchy.HierarchiesUtil;
import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

/**
 * Implementation of {@link UnderlyingMeasuresPrefetcher} that prefetches the underlying measures of
 * the post-processed measures in the child location.
 */
public class ChildPrefetcher extends UnderlyingMeasuresPrefetcher {

  /** Ordinal of the {@link IHierarchy} that the location child should be found in. */
  protected final int hierarchyOrdinal;

  /** Depth of the {@link IHierarchy}. */
  protected final int hierarchyDepth;

  /**
   * Constructor of {@link ChildPrefetcher}.
   *
   * @param pivot The cube.
   * @param measuresProvider The {@link IMeasuresProvider measures provider} used by the
   *     post-processor.
   * @param underlyingMeasures The names of the underlying measures to fetch.
   * @param hierarchy The identifier of the hierarchy for which to get the child value.
   */
  public ChildPrefetcher(
      final IActivePivot pivot,
      final IMeasuresProvider measuresProvider,
      final Set<String> underlyingMeasures,
      final HierarchyIdentifier hierarchy) {
    this(DEFAULT_NAME, pivot, measuresProvider, underlyingMeasures, hierarchy);
  }

  /**
   * Constructor of {@link ChildPrefetcher}.
   *
   * @param name the name of the {@link ChildPrefetcher}.
   * @param pivot The cube.
   * @param measuresProvider The {@link IMeasuresProvider measures provider} used by the
   *     post-processor.
   * @param underlyingMeasures Names of the post-processor's measures.
   * @param hierarchy The identifier of the hierarchy for which to get the child value.
   */
  public ChildPrefetcher(
      final String name,
      final IActivePivot pivot,
      final IMeasuresProvider measuresProvider,
      final Set<String> underlyingMeasures,
      final HierarchyIdentifier hierarchy) {

    super(name, measuresProvider, underlyingMeasures);

    // Ordinal and depth are read once at construction, so later changes to the cube's hierarchies
    // are not seen by this prefetcher.
    final IHierarchy hier = HierarchiesUtil.getHierarchy(pivot, hierarchy);
    this.hierarchyOrdinal = hier.getOrdinal();
    this.hierarchyDepth = hier.getLevels().size();
  }

  @Override
  public Collection<ILocation> computeLocations(final ILocation location) {
    // The ordinal is shifted down by one to index the location's hierarchies; the depth bounds how
    // far down a child can be taken.
    final ILocation childLocation =
        LocationUtil.childLocation(location, hierarchyOrdinal - 1, hierarchyDepth);

    // A null child means no deeper level exists, for example when the location is already at the
    // hierarchy's last level.
    if (null != childLocation) {
      return Collections.singleton(childLocation);
    }

    // An empty result means nothing is prefetched for this location.
    return Collections.emptyList();
  }

  // --- equals / hashCode implementations. ---

  @Override
  public int hashCode() {
    // Hash and equality use only ordinal, depth and measures, not the name, so two prefetchers
    // differing only by name are equal.
    final int prime = 31;
    int result = 1;
    result = prime * result + hierarchyOrdinal;
    result = prime * result + hierarchyDepth;
    result = prime * result + (measures == null ? 0 : measures.hashCode());
    return result;
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Exact class comparison keeps subclasses from being equal to a plain ChildPrefetcher,
    // preserving symmetry.
    if (getClass() != obj.getClass()) {
      return false;
    }
    final ChildPrefetcher other = (ChildPrefetcher) obj;
    if (hierarchyOrdinal != other.hierarchyOrdinal || hierarchyDepth != other.hierarchyDepth) {
      return false;
    }
    if (measures == null) {
      if (other.measures != null) {
        return false;
      }
    } else if (!measures.equals(other.measures)) {
      return false;
    }
    return true;
  }
}
