package com.ixdaro.activepivot.core.intf.api.description.builder;

/**
 * An interface allowing to create an {@link IAggregatesCacheDescription} manually, with fine
 * control over caching policies.
 *
 * @param <DescriptionT> Type of the target description.
 */
public interface IAggregatesCacheDescriptionCompleteBuilder<DescriptionT> extends
    ICanBuildCubeDescription<DescriptionT> {

  /**
   * Defines the exclusive set of {@link IMeasure} that will be cached.
   *
   * @param measuresToCache {@link IMeasure#getName() Name} of the measures whose aggregates should
   *                        be cached.
   *
   * @return The current builder for chained calls.
   */
  IAggregatesCacheDescriptionCompleteBuilder<DescriptionT> cachingOnlyMeasures(String... measuresToCache);

  /**
   * Defines the exclusive set of {@link IMeasure} that will not be cached.
   *
   * @param measuresNotToCache {@link IMeasure#getName() Name} of the measures whose aggregates
   *                           should not be cached.
   *
   * @return The current builder for chained calls.
   */
  IAggregatesCacheDescriptionCompleteBuilder<DescriptionT> cachingAllMeasuresBut(String... measuresNotToCache);

  /**
   * Defines the exclusive set of {@link ILeafBranchDescription branches} that will be cached.
   *
   * @param branchesToCache {@link IHierarchy#getId() name} of the branches whose aggregates should
   *                        be cached.
   *
   * @return The current builder for chained calls.
   */
  IAggregatesCacheDescriptionCompleteBuilder<DescriptionT> cachingOnlyBranches(String... branchesToCache);

  /**
   * Intermediate builder between {@link ICanBuildCubeDescription} and
   * {@link IAggregatesCacheDescriptionCompleteBuilder}, that allows to disable the aggregates
   * cache.
   *
   * @param <DescT> Type of the target description.
   * @see ICanBuildCubeDescription
   * @see IAggregatesCacheDescriptionCompleteBuilder
   */
  interface AggregatesCacheDescriptionBuilder<DescT> {

    /**
     * Sets the capacity of the aggregates cache.
     *
     * @param capacity Maximum number of cached aggregates. Negative means no cache.
     *
     * @return The current builder for chained calls.
     */
    IAggregatesCacheDescriptionCompleteBuilder<DescT> withSize(int capacity);

    /**
     * Disables the aggregates cache.
     *
     * @return The current builder for chained calls.
     *
     * @see #withSize(int)
     */
    default ICanBuildCubeDescription<DescT> disabled() {
      // Any negative size means no cache, and -1 is the value used here. The result is returned
      // only as ICanBuildCubeDescription, so once the cache is disabled the caller can no longer
      // reach the measure and branch caching methods.
      return withSize(-1);
    }
  }
}
