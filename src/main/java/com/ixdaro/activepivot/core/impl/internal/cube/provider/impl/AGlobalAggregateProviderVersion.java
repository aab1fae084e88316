/*
 * Ties a provider version to its epoch and its shared base, optionally with the hierarchy versions
 * it aggregates over. The two constructors differ only in whether hierarchy versions are passed
 * up. Partitioning is not kept per version but read from the base.
 */
package com.ixdaro.activepivot.core.impl.internal.cube.provider.impl;

import com.ixdaro.activepivot.core.impl.private_.cube.provider.impl.AAggregateProviderVersion;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IHierarchyVersion;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IGlobalAggregateProviderTransaction;
import com.ixdaro.activepivot.core.intf.internal.multiversion.squash.ISquashableGlobalAggregateProviderVersion;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.partitioning.internal.IPartitioning;

import java.util.List;

/**
 * Base version for global aggregate providers.
 *
 */
public abstract class AGlobalAggregateProviderVersion<V extends AGlobalAggregateProviderVersion<V, B>,
			B extends AGlobalAggregateProviderBase>
			extends AAggregateProviderVersion<V, B, IGlobalAggregateProviderTransaction>
			implements ISquashableGlobalAggregateProviderVersion  {

	/**
	 * Constructor without hierarchies.
	 */
	protected AGlobalAggregateProviderVersion(final IEpoch epoch,
			final B base) {
		super(epoch, base);
	}

	/**
	 * Constructor.
	 *
	 * @param epoch       epoch
	 * @param base        base
	 * @param hierarchies hierarchies
	 */
	protected AGlobalAggregateProviderVersion(final IEpoch epoch,
			final B base, List<? extends IHierarchyVersion> hierarchies) {
		super(epoch, base, hierarchies);
	}

	@Override
	public IPartitioning getPartitioning() {
		// Every version built on the same base reports the same partitioning, whatever its epoch.
		return base.getPartitioning();
	}


}
