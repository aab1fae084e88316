/*
 * Tracks one pending change to a global aggregate provider, using two collectors: one gathers
 * added contributions, the other gathers removals. Subclasses choose the collector types through
 * the two factory methods, which the constructor calls once. Preparing a commit, whether blocking
 * or asynchronous, first drops every collector that received nothing. Because of that, either
 * getter may return null after commit preparation.
 */
package com.ixdaro.activepivot.core.impl.internal.cube.provider.impl;

import com.ixdaro.activepivot.core.intf.internal.cube.provider.IGlobalAggregateCollector;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IGlobalAggregateProviderBase;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IGlobalAggregateProviderTransaction;
import com.ixdaro.tech.concurrency.internal.impl.CompletionSync;
import com.ixdaro.tech.mvcc.api.IEpoch;

import java.util.concurrent.CountedCompleter;

/**
 * Base transaction for {@link IGlobalAggregateProviderTransaction}.
 * 
 */
public abstract class AGlobalAggregateProviderTransaction<B extends IGlobalAggregateProviderBase, C extends IGlobalAggregateCollector> implements IGlobalAggregateProviderTransaction  {

	/** Base. */
	protected final B base;

	/** Collector for contributions. */
	protected C contributionCollector;

	/** Collector for removals. */
	protected C removalCollector;


	/**
	 * Constructor.
	 *
	 * @param base base.
	 */
	protected AGlobalAggregateProviderTransaction(final B base) {
		// The base is assigned before the factory methods run, so overrides may read it; fields
		// declared in a subclass are still unset during these calls.
		this.base = base;
		this.contributionCollector = createContributionCollector();
		this.removalCollector = createRemovalCollector();
	}

	/**
	 * Prepares the contribution collector.
	 *
	 * @return the correct implementation.
	 */
	protected abstract C createContributionCollector();

	/**
	 * Prepares the removal collector.
	 *
	 * @return the correct implementation.
	 */
	protected abstract C createRemovalCollector();

	@Override
	public boolean isEmpty() {
		return contributionCollector.isEmpty() && this.removalCollector.isEmpty();
	}

	@Override
	public IGlobalAggregateCollector getAddsCollector() {
		return this.contributionCollector;
	}

	@Override
	public IGlobalAggregateCollector getRemovalsCollector() {
		return this.removalCollector;
	}

	@Override
	public void prepareCommit(IEpoch epoch) {
		// The blocking variant hands a fresh completer to the asynchronous path and then invokes
		// it, so the calling thread helps with and waits for that work.
		final CompletionSync sync = new CompletionSync();
		asyncPrepareCommit(sync, epoch);
		sync.invoke();// help finish work
	}

	@Override
	public void asyncPrepareCommit(CountedCompleter<?> sync, IEpoch epoch) {
		// drop the empty collectors before commit
		dereferenceEmptyCollectors();
	}

	/**
	 * Nulling empty collectors lets commit code skip a side with no content: with adds only, the
	 * removal collector becomes null.
	 */
	protected void dereferenceEmptyCollectors() {
			if (this.contributionCollector.isEmpty()) {
				this.contributionCollector = null;
			}
			if (this.removalCollector.isEmpty()) {
				this.removalCollector = null;
			}
	}

	@Override
	public void asyncRollback(CountedCompleter<?> sync) {
		// The completer is not used here; rollback runs directly on the calling thread.
		rollback();
	}

	@Override
	public B getBase() {
		return this.base;
	}

	
}
