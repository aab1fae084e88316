package com.ixdaro.activepivot.core.intf.api.description.builder;

import com.ixdaro.activepivot.core.intf.api.description.IAggregateProviderDefinition;

/**
 * Builders that can specify the {@link IAggregateProvider} description.
 *
 * @param <DescriptionT> The type of this description
 */
public interface ICanStartBuildingAggregateProvider<DescriptionT> {

  /**
   * Defines the {@link IAggregateProvider} description.
   *
   * @param aggregateProvider The {@link IAggregateProviderDefinition} to use.
   * @return The current builder
   */
  ICanBuildCubeDescription<DescriptionT> withAggregateProvider(IAggregateProviderDefinition aggregateProvider);

  /**
   * Starts the configuration of the {@link IAggregateProvider} that will be used by this pivot.
   *
   * @return The aggregate provider builder.
   */
  IBuildableAggregateProviderDescriptionBuilder.AggregateProviderBuilder<DescriptionT> withAggregateProvider();

}
