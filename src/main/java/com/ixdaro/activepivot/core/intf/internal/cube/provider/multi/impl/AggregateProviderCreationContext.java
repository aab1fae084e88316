package com.ixdaro.activepivot.core.intf.internal.cube.provider.multi.impl;

import com.ixdaro.activepivot.core.intf.internal.contribution.IPivotSelectionSession;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IPartitioningManager;

import lombok.Data;

/**
 * Context object provided to 'factory' instances to create an {@link
 * com.ixdaro.activepivot.core.intf.internal.cube.provider.IInnerAggregateProvider
 * IInnerAggregateProvider} from a {@link
 * com.ixdaro.activepivot.core.intf.api.description.IAggregateProviderDefinition
 * IAggregateProviderDefinition}.
 */
@Data
public class AggregateProviderCreationContext {

  /**
   * Selection session handed to factories when they build a provider; fixed for the lifetime of
   * the context.
   */
  private final IPivotSelectionSession selectionSession;

  /**
   * Partitioning manager available to factories for partition-aware provider creation; immutable
   * once the context is built.
   */
  private final IPartitioningManager partitioningManager;
}
