package com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.query.IQueryCache;
import com.ixdaro.activepivot.core.intf.api.realtime.IStream;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAggregatesCache;

import gnu.trove.map.TObjectLongMap;
import gnu.trove.map.hash.TObjectLongHashMap;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Query context used by the caches for optimisation purpose.
 * It is bound to a query thanks to the query id.
 * The cache has the same version as the data, except it is set to an incremented version as soon as a fact is added.
 * This allows all the cache that still have the version of the data to remain valid even if in the meantime a fact was added.
 *
 */
public class QueryContext implements IAggregatesCache.IQueryContext, Externalizable {

	/** Serialization version */
	private static final long serialVersionUID = 1L;

	/** Generator of query ids */
	protected static final AtomicInteger queryIdGenerator = new AtomicInteger(1);

	/**
	 * The query id associated to the query context.
	 */
	protected final int queryId =  queryIdGenerator.getAndIncrement();

	/** The effective version of the cache */
	protected long cacheVersion = -1;
	/** The stamps recorded for each stream */
	protected final TObjectLongMap<IStream<?>> streamStamps = new TObjectLongHashMap<>();


	/**
	 * @return the query id
	 */
	public int getQueryId() {
		// Ids come from one static counter starting at 1, so every instance in a JVM gets a
		// distinct, increasing id until the int overflows.
		return this.queryId;
	}

	@Override
	public void setCacheVersion(long cacheVersion) {
		// The version starts at -1 until the aggregates cache sets it while populating the
		// context.
		this.cacheVersion = cacheVersion;
	}

	@Override
	public long getCacheVersion() {
		return this.cacheVersion;
	}

	@Override
	public void setStamp(IStream<?> stream, long stamp) {
		this.streamStamps.put(stream, stamp);
	}

	@Override
	public long getStamp(IStream<?> stream) {
		// A stream with no recorded stamp returns the Trove map's no-entry value rather than
		// throwing.
		return this.streamStamps.get(stream);
	}

	/**
	 * Nothing is written, so a deserialized context gets a new query id, a version of -1 and no
	 * stamps.
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {}

	/**
	 * Get the existing query context if it was previously created else create it.
	 *
	 * @param context the context to use.
	 * @param aggregatesCache the aggregates cache.
	 * @return the query context if not null and cache is activated, else null.
	 */
	public static final QueryContext getOrCreateQueryContext(IContext context, IAggregatesCache<?> aggregatesCache) {
		// With no aggregates cache the query context is not used, and callers receive null.
		if(aggregatesCache == null) {
			return null;
		}

		final IQueryCache queryCache = context.get(IQueryCache.class);

		// The query cache must already be in the context; with assertions off a missing cache
		// fails at the next line.
		assert queryCache != null;

		// Keyed by the class, so all callers sharing one query cache share a single context,
		// populated once when first created.
		return (QueryContext) queryCache.computeIfAbsent(QueryContext.class,
				k -> {
					final QueryContext queryContext = new QueryContext();
					// let the aggregates cache fill the new query context
					aggregatesCache.populateQueryCacheContext(queryContext);
					return queryContext;
				});
	}

}
