package com.ixdaro.activepivot.core.impl.internal.query.aggregates.impl;

import com.ixdaro.activepivot.core.impl.api.query.GetAggregatesQuery;
import com.ixdaro.activepivot.core.impl.internal.impl.MultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.internal.logging.MessagesQueries;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAggregatesCache;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.ICachedAggregates;
import com.ixdaro.tech.chunks.internal.pool.impl.AtotiPools;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.ToLongFunction;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Services used to auto fill the cache.
 */
public final class CacheFiller {

	/** The logger */
	private static final Logger LOGGER = MessagesQueries.getLogger(CacheFiller.class);


	/** The cube */
	private final IActivePivotVersion activePivotVersion;

	/** The cache */
	private final IAggregatesCache<ICachedAggregates> cache;

	/** The properties related to the auto filling of the cache */
	private final MultiVersionActivePivot.AutoFillCacheProperties autoFillCacheProperties;

	/**
	 * Constructor.
	 *
	 * @param activePivotVersion   The cube
	 * @param cache   The cache.
	 * @param autoFillCacheProperties   The properties related to the auto filling.
	 */
	public CacheFiller(
			final IActivePivotVersion activePivotVersion,
			final IAggregatesCache<ICachedAggregates> cache,
			final MultiVersionActivePivot.AutoFillCacheProperties autoFillCacheProperties
	) {
		this.activePivotVersion = activePivotVersion;
		this.cache = cache;
		this.autoFillCacheProperties = autoFillCacheProperties;
	}

	/**
	 * Runs the auto filling of this cube.
	 */
	public void run() {

		// Without a cache there are no keys to replay, so no pool is created.
		if (this.cache == null) {
			return;
		}

		// The pool size bounds how many refill queries run at once against the cube.
		final ExecutorService pool = Executors.newFixedThreadPool(this.computeMaximumNumberOfSimultaneousQueries());

		// Create one query per cached key and submit them all
		final List<GetAggregatesQuery> gaqs = this.createGaqs();
		// Queries are submitted in hit order, so the most used keys start first and are most
		// likely done before the time limit.
		for (final GetAggregatesQuery gaq : gaqs) {
			pool.submit(() -> {
				try {
					this.activePivotVersion.execute(gaq);
				} catch (Exception e1) {
					// The wrapped failure stays in the discarded Future, so one failing query does
					// not stop the others and is not reported here.
					throw new IxdaRoRuntimeException(e1);
				}
			});
		}

		// Wait for termination of all queries to refill the cache
		pool.shutdown();
		try {
			// The limit is truncated to whole seconds; a duration under one second gives a zero
			// wait.
			final boolean isTerminated = pool.awaitTermination(
					this.autoFillCacheProperties.maxAutoFillDuration().getSeconds(),
					TimeUnit.SECONDS);
			// Called whether or not the wait succeeded, so queries still running after the limit
			// are interrupted.
			pool.shutdownNow();

			// If it is not terminated when the duration expires, exit the service without waiting
			if (!isTerminated) {
				LOGGER.info(() -> String.format("The cache was not able to update within %d ms.", this.autoFillCacheProperties.maxAutoFillDuration().toMillis()));
			}
		} catch (final InterruptedException e) {
			// The interrupt flag is restored before rethrowing so callers can still see it.
			Thread.currentThread().interrupt();

			throw new IxdaRoRuntimeException(e);
		} finally {
			pool.close();
		}
	}

	/**
	 * @return The number of queries that can be run in parallel.
	 */
	private int computeMaximumNumberOfSimultaneousQueries() {
		// A negative setting means default: the common pool parallelism capped at 2, e.g.
		// parallelism 8 gives 2 and 1 gives 1.
		return this.autoFillCacheProperties.maxParallelQueries() < 0
				? Math.min(AtotiPools.commonPool().getParallelism(), 2)
				: this.autoFillCacheProperties.maxParallelQueries();
	}

	/**
	 * Creates the {@link GetAggregatesQuery GetAggregatesQueries} to fill the cache.
	 *
	 * @return the list of queries.
	 */
	private List<GetAggregatesQuery> createGaqs() {
		final ArrayList<IAggregatesCache.IAggregatesCacheKey> keys = new ArrayList<>(this.cache.getKeys());
		// The cast requires the cache to report its statistics as AggregatesCacheStatistics; any
		// other type throws ClassCastException.
		final AggregatesCacheStatistics statistics = (AggregatesCacheStatistics) this.cache.getStatistics();

		// Sort the description of queries to fill the cache by it
		// number of successful use by a query
		final Map<IAggregatesCache.IAggregatesCacheKey, Long> hits = new HashMap<>();
		// Hits are memoized per key so the comparator reads statistics once per key, and the order
		// stays consistent during the sort.
		final ToLongFunction<IAggregatesCache.IAggregatesCacheKey> getHits = (entry) -> hits.computeIfAbsent(entry, e -> statistics.getHits(entry));
		keys.sort(Comparator.comparingLong(getHits).reversed());

		final List<GetAggregatesQuery> gaqs = new ArrayList<>(keys.size());
		for (final IAggregatesCache.IAggregatesCacheKey key : keys) {
			// Null context values are dropped and the list is made mutable so the key's filter can
			// be appended.
			final List<IContextValue> contextValues = key.getContextValues().stream().filter(Objects::nonNull).collect(Collectors.toList());
			contextValues.add(key.getFilter());

			// Each key becomes one query for one location and one measure, run against this cube
			// version's id.
			final GetAggregatesQuery gaq = GetAggregatesQuery.builder()
					.pivotId(this.activePivotVersion.getId())
					.locations(List.of(key.getLocation()))
					.measureSelections(List.of(key.getMeasure().getName()))
					.contextValues(contextValues)
					.build();

			// Construct and add the query to the list
			gaqs.add(gaq);
		}

		return gaqs;
	}

}
