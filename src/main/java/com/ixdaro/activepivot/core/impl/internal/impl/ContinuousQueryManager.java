/*
 * Keeps a name-keyed table of the continuous queries registered on one multi-version pivot: it
 * creates each query through the plugin registered for its query type, starts it, and stops it on
 * removal. A read/write lock guards the table, with registration and removal taking the write lock
 * and lookups and name listings taking the read lock. An atomic counter mirrors the table size for
 * lock-free reads, and every change in size is also reported as a signed delta to a summed metric
 * tagged with the cube id. stop() unregisters everything and then closes the aggregates engine.
 */
package com.ixdaro.activepivot.core.impl.internal.impl;

import com.ixdaro.activepivot.core.impl.internal.observability.CubeLoggerConstants;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl.DrillthroughContinuousQueryEngine;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IAsOfEpoch;
import com.ixdaro.activepivot.core.intf.api.description.IPluginDefinition;
import com.ixdaro.activepivot.core.intf.internal.context.IActivePivotContext;
import com.ixdaro.activepivot.core.intf.internal.contribution.IPivotSelectionSession;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAggregatesContinuousQueryEngine;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IDrillthroughContinuousQueryEngine;
import com.ixdaro.tech.core.api.agent.AgentException;
import com.ixdaro.tech.core.api.agent.IAgent;
import com.ixdaro.tech.core.api.query.IQuery;
import com.ixdaro.tech.core.api.query.QueryException;
import com.ixdaro.tech.core.api.query.UnsupportedQueryException;
import com.ixdaro.tech.core.api.query.realtime.IContinuousQuery;
import com.ixdaro.tech.core.api.query.realtime.IContinuousQueryListener;
import com.ixdaro.tech.core.api.query.realtime.IContinuousQueryUpdate;
import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.core.internal.log.MessageUtil;
import com.ixdaro.tech.core.internal.metrics.MetricsUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.AccessLevel;
import lombok.Getter;

/**
 * Handles the registration/unregistration of continuous queries on a {@link MultiVersionActivePivot}.
 * <BR>
 * Manages the locks and the corresponding count metrics.
 */
@Getter(value = AccessLevel.PACKAGE)
public class ContinuousQueryManager {

	private static final Logger LOGGER = CubeLoggerConstants.CONTINUOUS_QUERY_LOGGER;

	/** The underlying multi-version pivot. */
	private final MultiVersionActivePivot multiVersionPivot;
	/** The session selection under which this type of query will be executed. */
	private final IPivotSelectionSession schemaSelectionSession;
	/**
	 * Built at construction from the given plugin definition and this pivot; closed by stop().
	 */
	private final IAggregatesContinuousQueryEngine aggregatesQueryEngine;
	private final IDrillthroughContinuousQueryEngine drillthroughQueryEngine;

	/**
	 * Keyed by query name; a plain HashMap, so every access goes through subscriptionsRWlock.
	 */
	private final Map<String, IContinuousQuery<?, ?>> subscriptions;
	/** Read/write lock to access to the subscriptions map. */
	private final ReadWriteLock subscriptionsRWlock;
	/**
	 * Another way of counting the number of registered queries. Beware : its state can be
	 * inconsistent if the map operations fail.
	 */
	private final AtomicInteger subscriptionsCount = new AtomicInteger(0);

	/**
	 * @param continuousQueryEngine the default engine to use
	 * @param multiVersionPivot the pivot on which the continuous queries are registered
	 */
	public ContinuousQueryManager(
		final IPluginDefinition continuousQueryEngine,
		final MultiVersionActivePivot multiVersionPivot
	) {
		this.multiVersionPivot = multiVersionPivot;
		this.subscriptionsRWlock = new ReentrantReadWriteLock();
		this.subscriptions = new HashMap<>();
		this.schemaSelectionSession = multiVersionPivot.getSelectionSession();
		this.aggregatesQueryEngine = IAggregatesContinuousQueryEngine.create(continuousQueryEngine, this.multiVersionPivot);
		this.drillthroughQueryEngine = createDrillthroughContinuousQueryEngine(this.multiVersionPivot);
		// A zero delta reports the cube's counter without changing its sum.
		sendRegisteredQueryCounter(0);
	}

	/**
	 * Called from the constructor, so an override runs before a subclass's own fields are
	 * initialised.
	 */
	protected IDrillthroughContinuousQueryEngine createDrillthroughContinuousQueryEngine(final MultiVersionActivePivot mvPivot) {
		return new DrillthroughContinuousQueryEngine(mvPivot.getSelectionSession());
	}

	/**
	 * Validates the arguments first. Then, under the write lock, it rejects a duplicate name or an
	 * unsupported type, builds the query through the type's plugin, attaches listeners,
	 * initialises and starts the query, and only then records it. A failure at any step leaves the
	 * table, counter and metric unchanged.
	 */
	protected <ResultT, UpdateT extends IContinuousQueryUpdate<ResultT>>
	IContinuousQuery<ResultT, UpdateT> registerContinuousQuery(
		final String queryName,
		final IQuery<ResultT> query,
		final Properties properties,
		final Collection<? extends IContinuousQueryListener<ResultT, UpdateT>> listeners,
		final IActivePivotContext context
	) throws UnsupportedQueryException, QueryException {

		// Runs before the lock is taken, so null arguments and as-of-epoch contexts fail without
		// blocking other callers.
		ensureQueryIsValid(queryName, query, context);

		final Lock lock = this.subscriptionsRWlock.writeLock();
		lock.lock();
		try {
			// Names are unique: a second registration under an existing name throws instead of
			// replacing the first query.
			if (this.subscriptions.containsKey(queryName)) {
				throw new QueryException(
					query,
					"The continuous query with the name {0} is already registered.",
					queryName
				);
			}
			// Confirms a plugin value exists for this query type before the lookup and cast below.
			if (!Registry.getExtendedPlugin(IContinuousQuery.class).isValid(query.getType())) {
				throw new UnsupportedQueryException(
					query,
					"The continuous query of type {0} is not implemented. You must register the corresponding "
						+ "extended plugin value of interface: {1}.",
					query.getType(),
					IContinuousQuery.class.getName()
				);
			}
			// The cast is unchecked; the plugin's result and update types are assumed to match
			// ResultT and UpdateT.
			final IContinuousQuery<ResultT, UpdateT> continuousQuery =
				(IContinuousQuery<ResultT, UpdateT>)
					Registry.getExtendedPluginValue(IContinuousQuery.class, query.getType())
						.create(queryName, query, this.multiVersionPivot);
			// A null listener collection is allowed and attaches no listeners.
			if (listeners != null) {
				for (IContinuousQueryListener<ResultT, UpdateT> listener : listeners) {
					continuousQuery.addListener(listener);
				}
			}
			// Any exception from init or start, checked or not, is wrapped in a QueryException,
			// and the query is never added to the table.
			try {
				continuousQuery.init(properties);
				continuousQuery.start();
			} catch (final Exception e) {
				throw new QueryException(
					query,
					e,
					"Unable to register the continuous query {0} because an exception was raised.",
					queryName
				);
			}
			// Table, counter and metric are updated together while the write lock is still held.
			this.subscriptions.put(queryName, continuousQuery);
			this.subscriptionsCount.incrementAndGet();
			sendRegisteredQueryCounter(1);
			return continuousQuery;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * A null name or query throws NullPointerException. A context carrying an IAsOfEpoch value
	 * throws QueryException, since such a query would not run in real time.
	 */
	private <ResultT> void ensureQueryIsValid(
		final String queryName,
		final IQuery<ResultT> query,
		final IActivePivotContext context
	) throws QueryException {
		if (null == queryName || query == null) {
			throw new NullPointerException(
				"Impossible to register the continuous query because the given name/query is null."
			);
		}

		final IAsOfEpoch asOfEpoch = context.get(IAsOfEpoch.class);
		if (null != asOfEpoch) {
			throw new QueryException(query, "Cannot register a continuous query when \"As of epoch\" context"
				+ " value is set. You must either remove it or not execute the query in real time : {0}.",
				asOfEpoch
			);
		}
	}

	/**
	 * Returns a snapshot: later registrations or removals do not show in it, and callers cannot
	 * modify it.
	 */
	protected Set<String> registeredContinuousQueryNames() {
		final Lock lock = this.subscriptionsRWlock.readLock();
		lock.lock();
		try {
			/* Copy of the keys into a decoy HashSet (+ unmodifiable set). */
			Set<String> copy = new HashSet<>(this.subscriptions.keySet());
			return Collections.unmodifiableSet(copy);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Returns null when no query is registered under exactly that name.
	 */
	protected IContinuousQuery<?, ?> getContinuousQuery(final String queryName) {
		final Lock lock = this.subscriptionsRWlock.readLock();
		lock.lock();
		try {
			return this.subscriptions.get(queryName);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Reads the counter without any lock, so during a concurrent registration or removal it may
	 * briefly lag the table.
	 */
	protected int getContinuousQueryCount() {
		return this.subscriptionsCount.get();
	}

	/**
	 * Unknown names are ignored. A removed query that is STARTED or PAUSED is stopped; in any
	 * other state it is only dropped from the table.
	 */
	protected void unregisterContinuousQuery(String queryName) {
		final Lock lock = this.subscriptionsRWlock.writeLock();
		lock.lock();
		try {
			final IContinuousQuery<?, ?> cQuery = this.subscriptions.remove(queryName);
			if (cQuery != null) {
				final IAgent.State status = cQuery.getStatus();
				if (status == IAgent.State.STARTED || status == IAgent.State.PAUSED) {
					cQuery.stop();
				}
				this.subscriptionsCount.decrementAndGet();
				sendRegisteredQueryCounter(-1);
			}
		} catch (AgentException e) {
			// An AgentException from stop is logged rather than rethrown, so callers never receive
			// it.
			LOGGER.log(Level.SEVERE, MessageUtil.formMessage(
				"An exception has been raised when stopping the continuous query {0}.",
				queryName
			), e);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Stops each started or paused query and catches each failure separately, so one failing stop
	 * does not prevent the others; then empties the table. With three queries registered, the
	 * counter becomes 0 and the metric receives a delta of -3.
	 */
	protected void unregisterAllContinuousQueries() {
		final Lock lock = this.subscriptionsRWlock.writeLock();
		lock.lock();
		try {
			for (IContinuousQuery<?, ?> cQuery : this.subscriptions.values()) {
				try {
					if (cQuery != null) {
						final IAgent.State status = cQuery.getStatus();
						if (status == IAgent.State.STARTED || status == IAgent.State.PAUSED) {
							cQuery.stop();
						}
					}
				} catch (AgentException e) {
					LOGGER.log(Level.SEVERE, MessageUtil.formMessage(
						"An exception has been raised when stopping the continuous query {0}.",
						cQuery.getName()
					), e);
				}
			}
			// Size is read before clear so that the negative delta cancels the +1 sent for each
			// query still registered.
			int oldSize = this.subscriptions.size();
			this.subscriptions.clear();
			this.subscriptionsCount.set(0);
			sendRegisteredQueryCounter(-oldSize);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Adds delta to the summed metric query.continuous.registered, tagged cube.name with this
	 * pivot's id; callers pass 0, +1, -1 or minus the table size.
	 */
	private void sendRegisteredQueryCounter(final int delta) {
		final Map<String, String> tags = Map.of("cube.name", this.multiVersionPivot.getId());
		MetricsUtil.sendSum("query.continuous.registered", tags, delta);
	}

	/**
	 * Queries are unregistered before the aggregates engine they may depend on is closed.
	 */
	protected void stop() {
		unregisterAllContinuousQueries();
		this.aggregatesQueryEngine.close();
	}

}
