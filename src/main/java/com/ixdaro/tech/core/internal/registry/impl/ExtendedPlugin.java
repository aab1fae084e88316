/*
 * add wraps an implementation class in a FactoryValue keyed by the type string and stores it
 * through Plugin.add, so a value with the same key replaces the earlier one.
 */
package com.ixdaro.tech.core.internal.registry.impl;

import com.ixdaro.tech.core.api.registry.IExtendedPlugin;
import com.ixdaro.tech.core.api.registry.IFactoryValue;

/**
 * Implementation of an extended plugin.
 *
 */
public class ExtendedPlugin<T> extends Plugin<IFactoryValue<T>> implements IExtendedPlugin<T> {

	/**
	 *{@inheritDoc}
	 */
	@Override
	public <V extends T> void add(final String type, final String description, final Class<V> valueClass) {
		final IFactoryValue<T> factory = new FactoryValue<T>(type, description, valueClass);
		super.add(factory);
	}

}
