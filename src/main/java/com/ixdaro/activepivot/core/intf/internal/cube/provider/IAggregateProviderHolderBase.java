package com.ixdaro.activepivot.core.intf.internal.cube.provider;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.ProviderCoordinate;
import com.ixdaro.activepivot.core.intf.internal.context.IActivePivotContext;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.multi.IPartialAggregateProvider;
import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;

import java.util.Map;

/**
 * Manages {@link IAggregateProviderBase} and associated services and linked objects.
 * <p>
 * It holds the fallback provider and the partial providers.
 */
public interface IAggregateProviderHolderBase {
	/**
	 * @deprecated As of release 6.1.0.
	 * <p>
	 *
	 * Default range sharing limit.
	 */
	@Deprecated(since = "6.1.0", forRemoval = true)
	int DEFAULT_RANGE_SHARING = 1_000_000;

	/**
	 * @deprecated As of release 6.1.0.
	 * <p>
	 *
	 * Property name used to set a range sharing threshold for the aggregate provider ({@code rangeSharing} key).
	 */
	@Deprecated(since = "6.1.0", forRemoval = true)
	String RANGE_SHARING = "rangeSharing";

	/**
	 * @return The pivot context
	 */
	IActivePivotContext getPivotContext();

	/**
	 * @return The underlying {@link IMultiVersionGlobalAggregateProvider}
	 */
	IMultiVersionGlobalAggregateProvider getFallbackProvider();

	/**
	 * @return The underlying partial {@link IAggregateProviderBase providers}, mapped by their coordinate
	 */
	Map<ProviderCoordinate, ? extends IPartialAggregateProvider> getPartialProviders();

	/**
	 * Replaces the deprecated DEFAULT_RANGE_SHARING and rangeSharing property as the way to set
	 * the threshold.
	 */
	void setRangeSharingLimit(final int rangeSharingLimit);

	/**
	 * Returns the threshold last set on this holder.
	 */
	int getRangeSharingLimit();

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
	 * @return the coordinate of the fallback {@link IAggregateProviderBase}.
	 */
	ProviderCoordinate getFallbackProviderCoordinate();
}
