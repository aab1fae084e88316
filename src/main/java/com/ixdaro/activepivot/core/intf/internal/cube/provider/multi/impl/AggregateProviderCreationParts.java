package com.ixdaro.activepivot.core.intf.internal.cube.provider.multi.impl;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.ProviderCoordinate;
import com.ixdaro.activepivot.core.intf.api.description.IAggregateProviderDefinition;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IMultiVersionHierarchy;
import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;

import java.util.List;

import lombok.Data;

/**
 * Container for the parameters used to create an {@link
 * com.ixdaro.activepivot.core.intf.internal.cube.provider.IInnerAggregateProvider
 * IInnerAggregateProvider}.
 */
@Data
public class AggregateProviderCreationParts {

  /** The providerCoordinate of {@link IAggregateProviderDefinition} to instantiate. */
  private final ProviderCoordinate providerCoordinate;

  /** The {@link IAggregateProviderDefinition} to instantiate. */
  private final IAggregateProviderDefinition definition;

  /**
   * Mapping between cube hierarchies and the coordinates the created provider will use; set once
   * at construction.
   */
  private final IInternalHierarchicalMapping hierarchicalMapping;

  /**
   * Hierarchies the provider is built over; the wildcard lets callers pass lists of any hierarchy
   * subtype without copying.
   */
  private final List<? extends IMultiVersionHierarchy> hierarchies;
}
