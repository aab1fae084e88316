package com.ixdaro.activepivot.core.intf.internal.cube.provider;

import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ProviderCoordinate;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.multi.IPartialAggregateProvider;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.multi.IPartialAggregateProviderVersion;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.multi.IPartialProviderSelector;
import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IRootSubTask;
import com.ixdaro.tech.mvcc.api.IVersion;

import java.util.Map;

/**
 * Container for a pair of {@link IAggregateProviderVersion}: one to store
 * "recent" aggregates with more levels of aggregation and one to store
 * "ancient" aggregates with a configured number of levels of aggregation. This
 * holder is reified, and can be used to get aggregates from one or several
 * partial aggregate providers.
 *
 */
public interface IAggregateProviderHolderVersion extends IVersion {

	/**
	 * @return the main, "hot" fallback aggregate provider.
	 */
	IGlobalAggregateProviderVersion getFallbackProvider();

	/**
	 * Retrieve all partial aggregate providers associated with an existing transaction. The returned provider versions will
	 * reflect the latest state of its associated provider on its underlying hierarchy versions.
	 *
	 * @return a mapping of several partial {@link IAggregateProviderVersion providers} versions, indexed by their respective provider base
	 * in the current transaction.
	 */
	Map<IPartialAggregateProvider, IPartialAggregateProviderVersion> getPartialProvidersMap();
	/**
	 * Retrieve all partial aggregate providers dedicated to a given query transaction. The returned provider
	 * versions will reflect the state of its associated provider on its underlying hierarchies versions selected prior to the epoch
	 * this provider version will be used to answer queries. Note that this method deep-copies the aggregate provider list.
	 *
	 * @return a deep copy of several partial {@link IAggregateProviderVersion providers} versions used to build a virtual cube.
	 *
	 */
	IPartialProviderSelector getPartialProviderSelector();

	/**
	 * Create the {@link IAggregateProviderExecutionContext execution context}
	 * required to execute the leaves for retrieving the aggregates from this
	 * provider.
	 *
	 * @param subTask The sequential subtask containing the leaves to execute.
	 * @param prefetchFilter The prefetch filter, can be {@code null}.
	 * @return the execution context.
	 */
	IAggregateProviderExecutionContext createExecutionContext(IRootSubTask subTask, ICubeFilter prefetchFilter);

	/**
	 * Extract the {@link IAggregateProviderVersion} associated with the specified coordinate.
	 *
	 * @param coordinate the coordinate for which the provider needs to be retrieved
	 * @return the {@link IAggregateProviderVersion} corresponding to the input coordinate.
	 */
	IAggregateProviderVersion getAggregateProvider(ProviderCoordinate coordinate);

	/**
	 * Retrieve the {@link IInternalHierarchicalMapping hierarchical mapping}
	 * associated with the active pivot this provider is a part of. This
	 * hierarchical mapping can then be used to convert
	 * {@link IBaseLocation base locations} to
	 * {@link ILocation cube locations}.
	 *
	 * @return the hierarchical mapping for this query
	 */
	IInternalHierarchicalMapping getHierarchicalMapping();

	/**
	 * Same limit as on the holder base, but set per version.
	 */
	void setRangeSharingLimit(final int rangeSharingLimit);

	/**
	 * Returns the limit currently in effect for this version.
	 */
	int getRangeSharingLimit();

}
