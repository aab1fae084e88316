package com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.impl;

import com.ixdaro.activepivot.core.impl.internal.query.aggregates.impl.AggregatesRetrievalDescription;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.impl.AAggregatesRetrieval;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.impl.ExecutionPlan;
import com.ixdaro.activepivot.core.impl.private_.cellset.impl.AggregatesRetrievalResultUtil;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl.CachedAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl.QueryContext;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.internal.cellset.IBufferedCellSetWriter;
import com.ixdaro.activepivot.core.intf.internal.cellset.ICompletablePostProcessedRetrievalResultWriter;
import com.ixdaro.activepivot.core.intf.internal.cellset.IInternalAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IPostProcessedMeasure;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAggregatesCache;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAsyncSubTask;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IBufferedCellSetWriterFactory;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.ICachedAggregates;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.ISignalOnCompletionSubTask;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.ISubTask;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.ITransientCachedAggregates;
import com.ixdaro.tech.concurrency.api.interrupt.InterruptionUtil;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableRecursiveAction;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.atomic.AtomicReference;

import lombok.Getter;
import lombok.Setter;

/**
 * Node to retrieve aggregates from the cache and manage cache maintenance procedures.
 */
public abstract class CacheRetrieval extends AAggregatesRetrieval implements ITransientCachedAggregates, ISignalOnCompletionSubTask<IInternalAggregatesRetrievalResult> {
	
	/**
	 * Keys for the elements managed by this {@link IAggregatesRetrieval}.
	 */
	protected final Set<IAggregatesCache.IAggregatesCacheKey> keys = new HashSet<>();

	/** The aggregates cache. */
	protected final IAggregatesCache<ICachedAggregates> cache;
	/** The current query execution context. */
	protected final QueryContext queryContext;
	
	/** List of subtask which will be signaled on completion */
	@Getter private final AtomicReference<List<IAsyncSubTask<?>>> subTasksToSignalOnCompletion = new AtomicReference<>(List.of());

	/** Whether the computation of the results has completed normally (not in error or cancelled). */
	@Getter @Setter private volatile boolean completedNormally = false;

	/**
	 * Holds a failure raised during computation; stays null when none occurred.
	 */
	@Getter @Setter private volatile Throwable error;

	/**
	 * The final 0 passed to the superclass matches getSize, which always reports 0 for this node.
	 */
	protected CacheRetrieval(
					final ISubTask<?> parent,
					final ExecutionPlan executionPlan,
					final IScopeLocation scope,
					final IAggregatesCache<ICachedAggregates> cache,
					final QueryContext queryContext) {
		super(parent, executionPlan, scope, 0);
		this.cache = cache;
		this.queryContext = queryContext;
	}
	
	@Override
	public boolean shouldWakeParkedThreads() {
		return true;
	}

	/**
	 * Adds an element of data to the subquery, from which measure values of that data will be fetched.
	 *
	 * @param key The key of the element to add.
	 */
	public void addElement(IAggregatesCache.IAggregatesCacheKey key) {
		// Every key must share this retrieval's location; a mismatch throws instead of being
		// added.
		if (!key.getLocation().equals(getLocation())) {
			throw new IllegalArgumentException("All keys for the CacheRetrieval must be " +
					"of scope " + this.getLocation() +
					" : trying to add key with location " + key.getLocation());
		}
		// The filter match is checked only when assertions are enabled.
		assert Objects.equals(key.getFilter(), this.getFilter()) : "All keys for the CacheRetrieval must be " +
				"of filter " + getFilter() + " : trying to add key with filter " + key.getFilter();
		keys.add(key);
	}

	/**
	 * Adds an element of data to the subquery, from which measure values of that data will be fetched.
	 * Meant to be used for non cacheable keys.
	 *
	 * @param key The key of the element to add.
	 */
	public abstract void addNonCacheableElement(IAggregatesCache.IAggregatesCacheKey key);

	/**
	 * Perform cache maintenance for all tagged keys, using a ForkJoinTask that is forked when running in a
	 * ForkJoinPool and invoked otherwise.
	 */
	protected void doCacheMaintenanceAsync() {
		// With no measures there is nothing to cache and no dependency counts are raised.
		if (getMeasures() == null || getMeasures().isEmpty()) {
			return;
		}
		for (IMeasureMember measure: this.getMeasures()) {
			// Each measure's dependency count is raised before maintenance starts, so holders stay
			// alive until the asynchronous procedure discards the result.
			this.executionPlan.incrementDependencyInHolders(measure, getLocation(), getPartition());
		}
		final MaintainCacheProcedure cacheMaintenance = new MaintainCacheProcedure();
		// Inside a ForkJoinPool the procedure is forked and this call returns at once; outside one
		// it runs to completion before returning.
		if (ForkJoinTask.inForkJoinPool()) {
			cacheMaintenance.fork();
		} else {
			cacheMaintenance.invoke(); // runs in the calling thread
		}
	}

	@Override
	public int getComputingQueryId() {
		return this.queryContext.getQueryId();
	}

	@Override
	public int getSize() {
		return 0;
	}

	@Override
	public IInternalAggregatesRetrievalResult combinePrimitives(final String measure, final IInternalAggregatesRetrievalResult resultToCombineWith) {
		final IInternalAggregatesRetrievalResult result = getResult();
		// With no result yet, the other result is returned unchanged.
		if (result == null) {
			return resultToCombineWith;
		}
		// Only the requested measure is merged, copying its values into the other result.
		final IInternalAggregatesRetrievalResult restrictedRetrievalResult = result.restrictToMeasures(measure);
		return resultToCombineWith.mergeByCopying(restrictedRetrievalResult);
	}

	@Override
	public void writeResult(final IMeasureMember measure, final IBufferedCellSetWriterFactory writerFactory) {
		final IInternalAggregatesRetrievalResult result = getResult();
		if (result == null) {
			return;
		}
		final IBufferedCellSetWriter cellSetWriter = writerFactory.createBufferedCellSetWriter(getLocation(), measure);
		AggregatesRetrievalResultUtil.writeMeasureToCellSet(result, measure, cellSetWriter);
	}

	@Override
	public void contributeToRetrieval(final IPostProcessedMeasure measure, final ICompletablePostProcessedRetrievalResultWriter writer) {
		final IInternalAggregatesRetrievalResult retrievalResult = getResult();
		if (retrievalResult == null || retrievalResult.isEmpty()) {
			return;
		}
		// An id of -1 means the result holds no column for this measure, so nothing is
		// contributed.
		if (retrievalResult.getMeasureId(measure.getName()) == -1) {
			// This retrieval result does not contain the measure
			return;
		}
		writer.contribute(retrievalResult);
	}

	@Override
	protected void completeResult() throws Throwable {
		// Starting the maintenance phase of the cache.
		doCacheMaintenanceAsync();
	}

	/**
	 * Adds the cacheable part of the result for the given key to the cache.
	 * @param key The key of the element
	 */
	protected void addToCache(final IAggregatesCache.IAggregatesCacheKey key) {
		// The entry is tagged with the current query id and holds only the cacheable part of the
		// result for the key's measure.
		final ICachedAggregates cachedResult =
				new CachedAggregatesRetrievalResult(
						queryContext.getQueryId(),
						getCacheableResult(getResult(), key.getMeasure().getName()),
						key.getMeasure().getName()
				);
		// The entry's own size is passed as its weight, with this retrieval recorded alongside it.
		cache.put(key, cachedResult, cachedResult.getSize(), this);
	}

	protected abstract IInternalAggregatesRetrievalResult getCacheableResult(
			IInternalAggregatesRetrievalResult result,
			String measureName);


	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append(this.getClass().getSimpleName() + ": [");
		if (keys != null && !keys.isEmpty()) {
			for (final IAggregatesCache.IAggregatesCacheKey key : keys) {
				builder.append("(").append(key.getLocation()).append(",")
						.append(key.getMeasure().getName()).append(",")
						.append(key.getFilter()).append(") ");
			}
		} else {
			// With no keys, location, filter and measures are printed instead.
			builder.append("NONE");
			builder.append(" ").append(this.getLocation()).append(" ").append(this.getFilter())
					.append(" ").append(this.getMeasures());
		}
		builder.append("]");

		return builder.toString();
	}


	protected class MaintainCacheProcedure extends
			CancellableRecursiveAction {

		private static final long serialVersionUID = 60113L;
		private static final int MASK = 0xff;

		@Override
		protected void compute() {
			// The read lock is held for the whole loop and released in the finally block, so the
			// discarded flag and capacity checks stay valid while keys are processed.
			CacheRetrieval.this.cache.acquireReadLock();
			try {
				// If the cache has been discarded meanwhile, stop the cache maintenance.
				if (CacheRetrieval.this.cache.isDiscarded()) {
					return;
				}
				// Capacity is read once under the lock; every key in this pass follows the same
				// put-or-remove decision.
				final int cacheCapacity = CacheRetrieval.this.cache.getCapacity();
				// The version of the cache data gathered by the subquery
				final long maintainedCacheVersion = CacheRetrieval.this.queryContext.getCacheVersion();

				int keysProcessed = 0;
				for (IAggregatesCache.IAggregatesCacheKey key : CacheRetrieval.this.keys) {
					// Checks for interruption once every 256 keys (MASK is 0xff), on keys 255, 511
					// and so on, so large key sets stay cancellable without paying the check on
					// every key.
					if ((keysProcessed++ & MASK) == MASK) {
						InterruptionUtil.checkInterruption();
					}

					// A cache version differing from the one seen by the query means the cache
					// changed while this retrieval ran; its results would be inconsistent with
					// other entries, so maintenance stops and no further keys are added.
					if (CacheRetrieval.this.cache.getCacheVersion() != maintainedCacheVersion) {
						// The cache content has been changed while
						// this retrieval was running.
						// it is no more consistent with the other cache elements.
						// So it should not be added.
						return;
					}
					// A capacity of zero or less means caching is off: each key is removed instead
					// of being put.
					if (cacheCapacity > 0) {
						CacheRetrieval.this.addToCache(key);
					} else {
						CacheRetrieval.this.cache.remove(key);
					}
				}

			} finally {
				CacheRetrieval.this.cache.releaseReadLock();
				// Runs in finally so the result is discarded whether maintenance finished, stopped
				// early on a discarded cache or version change, or threw on interruption.
				CacheRetrieval.this.discardResult(List.of(new AggregatesRetrievalDescription(CacheRetrieval.this.getLocation(), CacheRetrieval.this.getFilter(), CacheRetrieval.this.getMeasures())), true);
			}
		}

	}

}
