/*
 * Builds StandardRegistry instances for the IRegistryFactory interface, either with the
 * service-provider lookup alone or with a given provider consulted ahead of it.
 */
package com.ixdaro.tech.core.internal.registry.impl;

import com.ixdaro.tech.core.internal.contributions.IContributionProvider;
import com.ixdaro.tech.core.internal.registry.IRegistry;
import com.ixdaro.tech.core.internal.registry.IRegistryFactory;

/**
 * {@link IRegistryFactory} implementation for {@link StandardRegistry}.
 */
public final class StandardRegistryFactory implements IRegistryFactory {

	/**
	 * Creates a new StandardRegistryFactory.
	 */
	public StandardRegistryFactory() {
		super();
	}

	@Override
	public IRegistry create() {
		return new StandardRegistry();
	}

	@Override
	public IRegistry createFromProvider(IContributionProvider provider) {
		// A null provider is accepted; the registry constructor then falls back to the
		// service-provider lookup alone.
		return new StandardRegistry(provider);
	}

}
