package com.ixdaro.activepivot.core.intf.internal.cube.provider.multi;

import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ISubCubeProperties;
import com.ixdaro.activepivot.core.intf.api.description.IPartialProviderDefinition;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;

import java.util.Map;

/**
 * Shared contract of partial providers and their versions; selectors rank candidates through
 * getLocationAffinity.
 */
public interface IPartialProvider {

  /**
   * Returns the affinity of this provider for the given location.
   *
   * <p>This is used to select the best provider for a given location.
   *
   * <p>A higher affinity value means a better provider.
   *
   * @param location location for which get the affinity value.
   * @return affinity value.
   */
  int getLocationAffinity(final ILocation location);

  /**
   * Nested maps keyed by strings down to integer values, as used by partial providers.
   */
  Map<String, Map<String, Integer>> getPartialHierarchies();

  IMeasuresProvider getMeasures();

  /**
   * Array translating global indexes into the partial provider's own indexes.
   */
  int[] getGlobalToPartialMapping();

  IPartialProviderDefinition.IPartialProviderFilters getFilters();

  /**
   * The same filters as getFilters, exposed as sub-cube properties.
   */
  ISubCubeProperties getFiltersAsSubCube();

}
