/*
 * Multi-version provider for leaf bases: each new transaction wraps the current base, and a
 * rewrite replaces both the base and the latest version through the rewrite context.
 */
package com.ixdaro.activepivot.core.impl.private_.cube.provider.bitmap.impl;

import com.ixdaro.activepivot.core.impl.private_.bitmap.impl.LeafBitmapMatcher;
import com.ixdaro.activepivot.core.intf.internal.structure.IPivotMultiVersionRewriteContext;
import com.ixdaro.tech.mvcc.api.IEpoch;

/**
 * Leaf-specific version of {@link AMultiVersionIndexedAggregateProvider}.
 *
 */
public class MultiVersionLeafAggregateProvider extends AMultiVersionIndexedAggregateProvider<LeafBitmapMatcher> {

	/**
	 * Creates a {@link MultiVersionLeafAggregateProvider} based on the given
	 * base.
	 */
	public MultiVersionLeafAggregateProvider(final LeafAggregateProviderBase base, IEpoch initialEpoch) {
		super(base, initialEpoch);
	}

	@Override
	protected LeafAggregateProviderTransaction createNewTransaction() {
		// The cast holds as long as base stays a LeafAggregateProviderBase, which is what the
		// constructor accepts.
		return new LeafAggregateProviderTransaction((LeafAggregateProviderBase) this.base);
	}

	@Override
	public void rewriteMultiVersion(IPivotMultiVersionRewriteContext context) {
		this.base = context.rewriteBase((AIndexedAggregateProviderBase) this.base);
		// The base is rewritten first; latest is then looked up as the context's rewritten
		// counterpart of the current version.
		this.latest = context.getRewrittenVersion((IndexedAggregateProviderVersion) this.latest);
	}
	
}
