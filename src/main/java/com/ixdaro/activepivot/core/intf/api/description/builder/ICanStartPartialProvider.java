package com.ixdaro.activepivot.core.intf.api.description.builder;

/**
 * Builder interface for a method {@link IBuildableAggregateProviderDescriptionBuilder#withPartialProvider}.
 *
 * @param <DescriptionT> The type of description to build
 */
public interface ICanStartPartialProvider<DescriptionT> {
	/**
	 * Starts building a partial provider.
	 *
	 * @return the partial builder
	 */
	IBuildableAggregateProviderDescriptionBuilder.PartialBuilder<DescriptionT> withPartialProvider();
}
