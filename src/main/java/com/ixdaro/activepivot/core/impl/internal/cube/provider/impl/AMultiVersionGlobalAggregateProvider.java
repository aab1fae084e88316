package com.ixdaro.activepivot.core.impl.internal.cube.provider.impl;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.ProviderCoordinate;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IGlobalAggregateProviderTransaction;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IMultiVersionGlobalAggregateProvider;
import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.impl.AAsyncTransactionalMultiVersion;

/**
 * Base multiversion implementation for {@link IMultiVersionGlobalAggregateProvider aggregate stores}.
 * 
 *
 * @param <B> store base
 * @param <V> store version
 */
public abstract class AMultiVersionGlobalAggregateProvider<B extends AGlobalAggregateProviderBase, V extends AGlobalAggregateProviderVersion<V, B>>
extends AAsyncTransactionalMultiVersion<B, IGlobalAggregateProviderTransaction, V>
implements IMultiVersionGlobalAggregateProvider {
	/**
	 * Constructor.
	 *
	 * @param base store base
	 */
	protected AMultiVersionGlobalAggregateProvider(final B base) {
		// Leaves the initial epoch to the parent constructor's default.
		super(base);
	}

	/**
	 * Constructor.
	 *
	 * @param base store base
	 * @param initialEpoch initial epoch
	 */
	protected AMultiVersionGlobalAggregateProvider(final B base, IEpoch initialEpoch) {
		super(base, initialEpoch);
	}

	/**
	 * Constructor.
	 *
	 * @param base store base
	 * @param version initial version
	 * @param transaction initial transaction
	 */
	protected AMultiVersionGlobalAggregateProvider(final B base, final V version, final  IGlobalAggregateProviderTransaction transaction) {
		super(base, version, transaction);
	}

	/**
	 * Constructor without base, version or transaction.
	 */
	protected AMultiVersionGlobalAggregateProvider() {
		// Base, version and transaction all start null, so getProviderCoordinate,
		// getHierarchicalMapping and getType throw until a base is set.
		super(null, null, null);
	}


	/**
	 * Coordinate, mapping and type are read from the base, so they stay the same across versions.
	 */
	@Override
	public ProviderCoordinate getProviderCoordinate() {
		return base.getProviderCoordinate();
	}

	@Override
	public IInternalHierarchicalMapping getHierarchicalMapping() {
		return base.getHierarchicalMapping();
	}

	@Override
	public String getType() {
		return base.getType();
	}

	/**
	 * @return the epoch of the latest version
	 */
	public long getLatestEpoch() {
		// Reads the most recent version, which may not be the one a running query sees.
		return getMostRecentVersion().getEpochId();
	}


	/**
	 * Final so every stop goes through doStop, which subclasses implement with their own shutdown.
	 */
	@Override
	public final void stop()  {
		doStop();
	}

	protected abstract void doStop();
}
