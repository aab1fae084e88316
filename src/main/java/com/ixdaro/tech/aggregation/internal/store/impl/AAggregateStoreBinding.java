package com.ixdaro.tech.aggregation.internal.store.impl;

import com.ixdaro.tech.aggregation.api.IAggregationBinding;
import com.ixdaro.tech.aggregation.internal.store.IAggregateStore;
import com.ixdaro.tech.aggregation.internal.store.IAggregateStoreBinding;

/**
 * Aggregate store binding offering a uniform access with or without code generation.
 */
public abstract class AAggregateStoreBinding implements IAggregateStoreBinding {

	/**
	 * The aggregate store this binding binds to.
	 */
	protected final IAggregateStore destination;

	/**
	 * All underlying bindings between aggregate fields and input fields.
	 */
	protected final IAggregationBinding[] bindings;

	/**
	 * constructor of an {@link AAggregateStoreBinding}
	 *
	 * @param destination    The aggregate store this binding binds to.
	 * @param columnBindings All individual column bindings as input
	 */
	protected AAggregateStoreBinding(final IAggregateStore destination, final IAggregationBinding[] columnBindings) {
		// The column bindings array is kept as given, not copied, so later changes to it are seen
		// by this binding.
		this.destination = destination;
		this.bindings = columnBindings;
	}

	@Override
	public IAggregationBinding[] getColumnBindings() {
		return bindings;
	}
}
