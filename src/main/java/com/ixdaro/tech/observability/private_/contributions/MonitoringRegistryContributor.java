/*
 * Contributes a single type binding to the registry: HealthEventDispatcher as the implementation
 * of IHealthEventDispatcher, under the name "Default".
 */
package com.ixdaro.tech.observability.private_.contributions;

import com.ixdaro.tech.core.internal.contributions.IRegistryContributor;
import com.ixdaro.tech.core.internal.contributions.ITypeContribution;
import com.ixdaro.tech.core.internal.contributions.impl.TypeContribution;
import com.ixdaro.tech.observability.api.health.IHealthEventDispatcher;
import com.ixdaro.tech.observability.internal.health.HealthEventDispatcher;

import java.util.Set;

/**
 * Registry contributions for the module {@link com.ixdaro.tech.observability}.
 */
public class MonitoringRegistryContributor implements IRegistryContributor {

	@Override
	public Set<ITypeContribution> getTypeContributions() {
		// Set.of returns an immutable set, so callers cannot add further contributions to the
		// returned value.
		return Set.of(
			new TypeContribution(
				IHealthEventDispatcher.class, HealthEventDispatcher.class, "Default"));
	}
}
