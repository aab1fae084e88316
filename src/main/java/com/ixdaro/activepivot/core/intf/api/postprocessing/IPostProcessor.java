package com.ixdaro.activepivot.core.intf.api.postprocessing;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import com.ixdaro.tech.core.api.properties.IxdaRoProperty;
import com.ixdaro.tech.core.api.properties.PropertyRegistry;
import com.ixdaro.tech.core.api.registry.IExtendedPluginValue;

import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * A {@link IPostProcessor} allows to inject computations inside the building of an
 * {@link IAggregatesRetrievalResult} on each node.
 *
 * <p>When computing an aggregate retrieval, each node executes a {@link IPostProcessor} for each of its locations. A
 * {@link IPostProcessor} has a name that must identify it and can provide some {@link Properties} as parameters.
 * The {@link #compute} method of the {@link IPostProcessor} builds the associated retrieval result.
 *
 * <br>
 * When a post-processor is instantiated it is given a set of properties describing the aggregate query hierarchies (the
 * ones named in the calculation), the desired measures, and some additional properties.
 * These properties will be accessible all along the lifecycle of the {@link IPostProcessor}.
 *
 * <br>
 * These properties can be retrieved with {@link #getProperties()}.
 *
 */
public interface IPostProcessor extends IExtendedPluginValue {

	/**
	 * Separator between each measure/dependency name.
	 */
	String SEPARATOR = ",";
	/**
	 * Key of the {@link #getProperties() property} describing a {@link IPostProcessor post-processor}'s underlying
	 * measures.
	 */
	String UNDERLYING_MEASURES = "underlyingMeasures";
	/**
	 * Key of the {@link #getProperties() property} describing a {@link IPostProcessor post-processor}'s continuous query
	 * handler keys if linked to some.
	 */
	String CONTINUOUS_QUERY_HANDLER_KEYS = "continuousQueryHandlerKeys";
	/**
	 * Key of the {@link #getProperties() property} indicating whether a {@link IPostProcessor post-processor} is
	 * partitioned on range levels or not.
	 */
	String IS_PARTITIONED_ON_RANGE_LEVELS_PROPERTY = "partitionedOnRangeLevels";
	/**
	 * Key of the {@link #getProperties() property} indicating the output type of a {@link IPostProcessor
	 * post-processor}.
	 */
	String OUTPUT_TYPE_PROPERTY = "outputType";
	/**
	 * Whether a {@link IPostProcessor post-processor} is partitioned on range levels when its
	 * {@link #IS_PARTITIONED_ON_RANGE_LEVELS_PROPERTY property} is not set.
	 */
	boolean DEFAULT_PARTITIONING_ON_RANGE_LEVELS =
			PropertyRegistry.getBoolean(IxdaRoProperty.DEFAULT_PARTITIONING_ON_RANGE_LEVELS_PROPERTY, false);

	/**
	 * Returns a flag indicating whether a {@link IPostProcessor post-processor} is partitioned on range levels or not
	 * from the given {@link #getProperties() properties}.
	 *
	 * @param properties the {@link Properties} of the {@link IPostProcessor}
	 * @return {@code true} if partitioned on range levels, {@code false} otherwise
	 * @see IPostProcessor#IS_PARTITIONED_ON_RANGE_LEVELS_PROPERTY
	 */
	static boolean isPartitionedOnRangeLevelsFromProperties(final Properties properties) {
		// A missing key is the only case that falls back to the partitioned default. Any present
		// value goes through Boolean.parseBoolean, so a typo such as "yes" or "TRUE " reads as
		// false rather than as the default.
		final String stringValue = properties.getProperty(IS_PARTITIONED_ON_RANGE_LEVELS_PROPERTY);
		// Checking for null keeps an absent property separate from an explicit "false". Only the
		// absent case picks up IPartitionedPostProcessor.DEFAULT_PARTITIONING_ON_RANGE_LEVELS.
		return stringValue != null
				? Boolean.parseBoolean(stringValue)
				: IPartitionedPostProcessor.DEFAULT_PARTITIONING_ON_RANGE_LEVELS;
	}

	/**
	 * Returns the name of this {@link IPostProcessor}.
	 *
	 * @return the name
	 */
	String getName();

	/**
	 * Initializes this {@link IPostProcessor} with the given properties.
	 *
	 * @param properties the properties describing the computation
	 * @throws IxdaRoException if the initialization fails
	 */
	void init(Properties properties) throws IxdaRoException;

	/**
	 * Return the {@link Properties} describing the computation of this {@link IPostProcessor}.
	 *
	 * @return the initial properties.
	 */
	Properties getProperties();

	/**
	 * Compute the result for a given location
	 *
	 * @param location location
	 * @param underlyingRetriever retrieval services available
	 */
	void compute(ILocation location, IAdvancedAggregatesRetriever underlyingRetriever)
			throws IxdaRoException;

	/**
	 * Returns the key of the continuous query handler to use at filter deploy time, or an empty list (no binding) if not
	 * available.
	 *
	 * @return a list of continuous query handler key if filter binding should happen
	 */
	Set<String> getContinuousQueryHandlerKeys();

	/**
	 * Return the list of {@link IPrefetcher}s that should be computed in order to execute this post-processor properly.
	 *
	 * @return the list of prefetchers
	 */
	List<IPrefetcher<?>> getPrefetchers();

	/**
	 * Returns the {@link IContextValue} that must be transmitted during a distributed query execution, so it can be
	 * reapplied to the same query when it will be executed on a targeted node.
	 *
	 * @return the dependencies to other {@link IContextValue}
	 */
	Set<Class<? extends IContextValue>> getContextDependencies();

	/**
	 * Returns the configured output type for this {@link IPostProcessor}.
	 *
	 * @return the output type.
	 */
	int getOutputType();


	/**
	 * Partition levels that will be applied to the queries, when the query target is not distributed and only the current
	 * one.
	 * <p>
	 * It is invoked before {@link #compute(ILocation, IAdvancedAggregatesRetriever)} on a NON distributed query.
	 * <p>
	 * Invoking this method on a distributed query would have no effects on the subcubes: the subcube partitioning is
	 * handled by their owner (see
	 * {@link com.ixdaro.activepivot.impl.internal.partitioning.IPartitionedSubCube#setSuggestedPartitioningLevels(Collection, Collection)}).
	 * To extend the behavior of the partitioning strategy, see
	 * {@link com.ixdaro.activepivot.impl.internal.partitioning.strategy.PartitioningStrategyProvider}.
	 * <p>
	 *
	 * <p>
	 * The default implementation has no effect. This method can be overriden by sub-interfaces.
	 * </p>
	 *
	 * <ul>
	 * <li>For {@link IPartitionedPostProcessor}, its implementation will be used to calculate the partitioning
	 * levels.</li>
	 * <li>For {@link IPrefetchPartitioningPostProcessor}, the levels requested by the {@link IPrefetcher prefetchers}
	 * will automatically influence the partition levels.</li>
	 * </ul>
	 *
	 * @param location the location that will be used for the query.
	 * @param partitioningLevels the levels that should drive the partitioning.
	 * @see IPartitionedPostProcessor
	 * @see IPrefetchPartitioningPostProcessor
	 */
	default void setPartitioningLevels(
			final ILocation location,
			final Collection<ILevelInfo> partitioningLevels) {
		// No logic by default
	}
}
