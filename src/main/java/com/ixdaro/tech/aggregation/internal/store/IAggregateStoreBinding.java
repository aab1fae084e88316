/*
 * An aggregation binding over a whole store that also exposes its individual column bindings.
 */
package com.ixdaro.tech.aggregation.internal.store;

import com.ixdaro.tech.aggregation.api.IAggregationBinding;

public interface IAggregateStoreBinding extends IAggregationBinding {

	/**
	 * @return Resolved individual column bindings
	 */
	IAggregationBinding[] getColumnBindings();
}
