package com.ixdaro.activepivot.core.ext.api.postprocessing.impl;

import com.ixdaro.activepivot.core.ext.api.postprocessing.fwk.UnderlyingMeasuresPrefetcher;
import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

/**
 * Implementation of {@link UnderlyingMeasuresPrefetcher} that prefetches the underlying measures of
 * the post-processed measures in the parent location.
 */
public class ParentPrefetcher extends UnderlyingMeasuresPrefetcher {

  /** Ordinal of the {@link IHierarchy} on which the parent location is taken. */
  protected final int hierarchyOrdinal;

  /**
   * Constructor of {@link ParentPrefetcher}.
   *
   * @param measuresProvider The {@link IMeasuresProvider measures provider} used by the
   *     post-processor.
   * @param underlyingMeasures The names of the underlying measures to fetch.
   * @param hierarchy The hierarchy on which the parent value is read.
   */
  public ParentPrefetcher(
      final IMeasuresProvider measuresProvider,
      final Set<String> underlyingMeasures,
      final IHierarchyInfo hierarchy) {
    // DEFAULT_NAME is inherited from UnderlyingMeasuresPrefetcher.
    this(DEFAULT_NAME, measuresProvider, underlyingMeasures, hierarchy);
  }

  /**
   * Constructor of {@link ParentPrefetcher}.
   *
   * @param name the name of the {@link ParentPrefetcher}.
   * @param measuresProvider The {@link IMeasuresProvider measures provider} used by the
   *     post-processor.
   * @param underlyingMeasures The names of the underlying measures to fetch.
   * @param hierarchy The hierarchy on which the parent value is read.
   */
  public ParentPrefetcher(
      final String name,
      final IMeasuresProvider measuresProvider,
      final Set<String> underlyingMeasures,
      final IHierarchyInfo hierarchy) {
    super(name, measuresProvider, underlyingMeasures);
    // Only the ordinal is kept, so equals and hashCode compare hierarchies by ordinal.
    this.hierarchyOrdinal = hierarchy.getOrdinal();
  }

  @Override
  public Collection<ILocation> computeLocations(final ILocation location) {
    // The ordinal is shifted down by one to index the location's hierarchies.
    final ILocation parentLocation = LocationUtil.parentLocation(location, this.hierarchyOrdinal - 1);

    // A null parent means the location is already at the top of the hierarchy: nothing to fetch.
    if (null != parentLocation) {
      return Collections.singleton(parentLocation);
    }
    return Collections.emptyList();
  }

  // --- equals / hashCode implementations. ---

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // The name is not part of the hash, which matches equals: prefetchers that differ only by name
    // are equal.
    result = prime * result + hierarchyOrdinal;
    result = prime * result + (measures == null ? 0 : measures.hashCode());
    return result;
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    // Because getClass is compared rather than instanceof, a subclass instance never equals a
    // ParentPrefetcher.
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    final ParentPrefetcher other = (ParentPrefetcher) obj;
    if (hierarchyOrdinal != other.hierarchyOrdinal) {
      return false;
    }
    return measures == null ? other.measures == null : measures.equals(other.measures);
  }
}
