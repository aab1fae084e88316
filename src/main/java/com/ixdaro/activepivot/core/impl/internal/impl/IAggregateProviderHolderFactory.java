package com.ixdaro.activepivot.core.impl.internal.impl;

import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IMultiVersionHierarchy;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IMultiVersionAggregateProviderHolder;

import java.util.List;

/**
 * Internal interface to fork the creation of the {@link MultiVersionAggregateProviderHolder} elsewhere.
 */
public interface IAggregateProviderHolderFactory {

	/**
	 * Create a multi version aggregation cube for the list of hierarchies.
	 *
	 * @param hierarchies the multi version hierarchies to create the {@link MultiVersionAggregateProviderHolder} on
	 * @return the multi version aggregation cube
	 */
	IMultiVersionAggregateProviderHolder createAggregateProviderHolder(List<IMultiVersionHierarchy> hierarchies);

}
