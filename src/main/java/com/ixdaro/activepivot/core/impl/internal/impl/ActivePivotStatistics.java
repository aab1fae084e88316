package com.ixdaro.activepivot.core.impl.internal.impl;

import com.ixdaro.activepivot.core.impl.internal.query.impl.ActivePivotSyncActionQuery;
import com.ixdaro.activepivot.core.intf.internal.transaction.IActivePivotTransactionInfo;
import com.ixdaro.activepivot.core.intf.internal.transaction.ITransactionListener;
import com.ixdaro.tech.core.api.query.IQuery;
import com.ixdaro.tech.core.api.query.realtime.IContinuousQuery;
import com.ixdaro.tech.core.internal.monitoring.impl.AbstractMonitor;
import com.ixdaro.tech.core.internal.monitoring.impl.AbstractStatistics;
import com.ixdaro.tech.core.internal.monitoring.impl.CounterMonitor;
import com.ixdaro.tech.core.internal.monitoring.impl.QuantityMonitor;
import com.ixdaro.tech.core.internal.monitoring.impl.ThroughputMonitor;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;
import java.util.logging.Logger;

import lombok.AccessLevel;
import lombok.Getter;

/** Class of ActivePivot statistics. */
public class ActivePivotStatistics extends AbstractStatistics
		implements ITransactionListener<IActivePivotTransactionInfo> {

	private static final transient Logger LOGGER =
			Logger.getLogger(ActivePivotStatistics.class.getName());

	/** Statistics name. */
	protected static final String STATISTICS_NAME = "ActivePivot Statistics";

	/** Name of the {@link QuantityMonitor} gathering the number of projections. */
	public static final String PROJECTIONS_MONITOR = "Projection Monitor";

	/**
	 * Name of the {@link QuantityMonitor} gathering the number of processed projections per
	 * transaction.
	 */
	public static final String TRANSACTION_MONITOR = "Transaction Monitor";

	/** Name of the {@link CounterMonitor} gathering transaction events. */
	public static final String TRANSACTION_EVENT_MONITOR = "Transaction Events";

	/**
	 * Name of the {@link ThroughputMonitor} gathering number of processed projections per time unit.
	 */
	public static final String THROUGHPUT_MONITOR = "Throughput Monitor";

	/** Name of the {@link SubscriptionMonitor} gathering number of subscriptions per query type. */
	public static final String SUBSCRIPTION_MONITOR = "Subscription Monitor";

	/** Name of the {@link CounterMonitor} gathering number of queries per query type. */
	public static final String QUERY_TYPE_MONITOR = "Query Type Monitor";

	/** Name of the {@link CounterMonitor} gathering number of timed out queries per type. */
	public static final String QUERY_TIMEOUT_MONITOR = "Query Timeout Monitor";

	/** Name of the {@link QuantityMonitor} gathering query execution times. */
	public static final String QUERY_TIME_MONITOR = "Query Time Monitor";

	/** Statistic leaf : number of projections in a transaction. */
	public static final String PROJECTIONS_TOTAL = "Projections - total";

	/** Statistic leaf : number of transaction. */
	public static final String TRANSACTION_COUNT = "Transaction count";

	/** Statistic leaf : total number of processed projections. */
	public static final String PROCESSED_PROJECTIONS_TOTAL = "Processed projections - total";

	/** Statistic leaf : Average number of projections per transaction. */
	public static final String PROCESSED_PROJECTIONS_AVG_PER_TRANSACTION =
			"Processed projections - average per transaction";

	/** Statistic leaf : number of projections processed per time unit. */
	public static final String PROCESSED_PROJECTIONS_THROUGHPUT_PER_SEC =
			"Processed projections - throughput per second";

	/** Statistic leaf : number of transactions. */
	public static final String TRANSACTION_EVENTS = "Transaction events";

	/** Statistic leaf : average computation time. */
	public static final String AVG_TIME_QUERIES = "Average time of queries (ms)";

	/** Statistic leaf : number of queries. */
	public static final String QUERIES_COUNT_BY_TYPE = "Queries - count by type";

	/** Statistic leaf : number of timed out queries. */
	public static final String QUERIES_TIMEOUTS = "Queries - timeouts";

	/** Statistic leaf : total number of queries */
	public static final String QUERIES_TOTAL_COUNT = "Queries - total count";

	/** Statistic leaf : average query execution time */
	public static final String QUERIES_AVG_EXEC_TIME = "Queries - average execution time (ms)";

	/** Statistic leaf : latest query execution time */
	public static final String QUERIES_LATEST_EXEC_TIME = "Queries - latest execution time (ms)";

	/** Statistic leaf : shortest query execution time */
	public static final String QUERIES_MIN_EXEC_TIME = "Queries - shortest execution time (ms)";

	/** Statistic leaf : longest query execution time */
	public static final String QUERIES_MAX_EXEC_TIME = "Queries - longest execution time (ms)";

	/** Statistic leaf : number of subscriptions to continuous queries */
	public static final String CONTINUOUS_QUERIES_CURRENT_SUBSCRIBTIONS =
			"Continuous queries - current subscriptions";

	/**
	 * The average computation time per query type. Values are respectively the number of queries
	 * (index 0) and the sum of computation time (index1).
	 */
	protected final ConcurrentHashMap<String, LongAdder[]> avgTimeQueries =
			new ConcurrentHashMap<>();

	/** The listeners to {@link ActivePivotTransaction transactions}. */
	@Getter(value = AccessLevel.PACKAGE)
	protected final List<ITransactionListener<? super IActivePivotTransactionInfo>> listeners;

	/** The {@link QuantityMonitor} gathering the number of projections. */
	final QuantityMonitor projectionMonitor = new QuantityMonitor(PROJECTIONS_TOTAL);

	/** The {@link QuantityMonitor} gathering the number of processed projections per transaction. */
	final QuantityMonitor transactionMonitor = new QuantityMonitor(TRANSACTION_MONITOR);

	/** The {@link CounterMonitor} gathering transaction events. */
	@Getter
	final CounterMonitor transactionEventMonitor =
			new CounterMonitor(
					TRANSACTION_EVENT_MONITOR,
					"STARTED",
					"COMMITTED",
					"ROLLEDBACK");

	/** The {@link ThroughputMonitor} gathering number of processed projections per time unit. */
	final ThroughputMonitor throughputMonitor = new ThroughputMonitor(THROUGHPUT_MONITOR);

	/** The {@link SubscriptionMonitor} gathering number of subscriptions of continuous queries. */
	final SubscriptionMonitor subscriptionMonitor;

	/** The {@link CounterMonitor} gathering number of queries per query type. */
	final CounterMonitor queryTypeMonitor = new CounterMonitor(QUERY_TYPE_MONITOR);

	/** The {@link CounterMonitor} gathering number of timed out queries per type. */
	final CounterMonitor queryTimeoutMonitor = new CounterMonitor(QUERY_TIMEOUT_MONITOR);

	/** The {@link QuantityMonitor} gathering query execution times. */
	final QuantityMonitor queryTimeMonitor = new QuantityMonitor(QUERY_TIME_MONITOR);

	/**
	 * Constructor.
	 *
	 * @param listeners The listeners to transactions
	 * @param continuousQueryManager The {@link ContinuousQueryManager} holding the continuous queries
	 */
	public ActivePivotStatistics(
			final List<ITransactionListener<? super IActivePivotTransactionInfo>> listeners,
			final ContinuousQueryManager continuousQueryManager) {
		super(STATISTICS_NAME);
		this.listeners = listeners;

		registerMonitoredStatistic(
				this.projectionMonitor, "TOTAL", PROJECTIONS_TOTAL);
		registerMonitoredStatistic(this.transactionMonitor, "COUNT", TRANSACTION_COUNT);
		registerMonitoredStatistic(
				this.transactionMonitor, "TOTAL", PROCESSED_PROJECTIONS_TOTAL);
		registerMonitoredStatistic(
				this.transactionMonitor,
				"AVG",
				PROCESSED_PROJECTIONS_AVG_PER_TRANSACTION);
		registerMonitoredStatistic(
				this.transactionEventMonitor, "ARRAY", TRANSACTION_EVENTS);
		registerMonitoredStatistic(this.queryTimeoutMonitor, "ARRAY", QUERIES_TIMEOUTS);
		registerMonitoredStatistic(
				this.queryTimeMonitor, "COUNT", QUERIES_TOTAL_COUNT);
		registerMonitoredStatistic(this.queryTimeMonitor, "AVG", QUERIES_AVG_EXEC_TIME);
		registerMonitoredStatistic(
				this.queryTimeMonitor, "LATEST", QUERIES_LATEST_EXEC_TIME);
		registerMonitoredStatistic(this.queryTimeMonitor, "MIN", QUERIES_MIN_EXEC_TIME);
		registerMonitoredStatistic(this.queryTimeMonitor, "MAX", QUERIES_MAX_EXEC_TIME);
		registerMonitoredStatistic(this.queryTypeMonitor, "MAP", QUERIES_COUNT_BY_TYPE);
		registerMonitoredStatistic(
				this.throughputMonitor,
				"THROUGHPUT",
				PROCESSED_PROJECTIONS_THROUGHPUT_PER_SEC);

		this.subscriptionMonitor = new SubscriptionMonitor(SUBSCRIPTION_MONITOR, continuousQueryManager);
		registerMonitoredStatistic(
				this.subscriptionMonitor,
				SubscriptionMonitor.ARRAY,
				CONTINUOUS_QUERIES_CURRENT_SUBSCRIBTIONS);

		registerStandaloneStatistic(AVG_TIME_QUERIES);
	}

	@Override
	public void enable(final String statisticName) {
		super.enable(statisticName);
		manageTransactionListener();
	}

	@Override
	public void disable(final String statisticName) {
		super.disable(statisticName);
		manageTransactionListener();
	}

	/**
	 * Register the current object if needed in the listeners for transactions according to if the
	 * transaction monitors are enabled.
	 */
	protected void manageTransactionListener() {
		// The instance stays registered as a transaction listener only while at least one
		// transaction monitor is enabled, so no callbacks are paid for when all are off.
		if (!isEnabled(this.transactionEventMonitor.getName())
				&& !isEnabled(this.transactionMonitor.getName())
				&& !isEnabled(this.projectionMonitor.getName())
				&& !isEnabled(this.throughputMonitor.getName())) {
			this.listeners.remove(this);
		} else if (!this.listeners.contains(this)) {
			this.listeners.add(this);
		}
	}

	@Override
	public Class<?> getType(final String statisticName) {
		// Only the standalone average-time statistic is a String array; every other name falls
		// back to Object.
		if (statisticName.equals(AVG_TIME_QUERIES)) {
			return String[].class;
		}
		return Object.class;
	}

	@Override
	protected Object getValue(final String statisticName) throws Exception {
		if (statisticName.equals(AVG_TIME_QUERIES)) {
			// Builds a fresh type-to-average map on each read, so a concurrent update during
			// iteration changes at most one entry's value.
			final Map<String, Long> map = new HashMap<>(this.avgTimeQueries.size());

			for (final Map.Entry<String, LongAdder[]> entry : this.avgTimeQueries.entrySet()) {
				final String type = entry.getKey();
				// Integer average of total time over count: for example, 3 queries summing 1000 ms
				// give 333. The count is at least 1 once an entry exists, because the count is
				// incremented right after insertion.
				final Long average =
						entry.getValue()[1].longValue() / entry.getValue()[0].longValue();
				map.put(type, average);
			}

			return AbstractStatistics.convertResults(map);
		}

		// Any other name yields null here; monitored statistics are served by their monitors.
		return null;
	}

	@Override
	public void transactionCommitted(
			final String managerId, final long txId, final IActivePivotTransactionInfo txInfo) {
		long processed = 0;
		long added = 0;
		try {
			// Processed counts both directions: for example, 5 adds and 2 removals give 7
			// processed and a net of 3 added.
			processed = txInfo.getNbAddedFacts() + txInfo.getNbRemovedFacts();
			added = txInfo.getNbAddedFacts() - txInfo.getNbRemovedFacts();
		} catch (final UnsupportedOperationException e) {
			ActivePivotStatistics.LOGGER.info(
					"Unable to compute fact stats for transaction type: " + txInfo.getClass().getSimpleName());
		} finally {
			// Kept in finally so that every commit is counted even when the fact counts cannot be
			// read.
			this.projectionMonitor.recordQuantity(added);
			this.transactionMonitor.recordQuantity(processed);
			this.throughputMonitor.recordDelta(processed);
			this.transactionEventMonitor.increment("COMMITTED", 1);
		}
	}

	@Override
	public void transactionRolledBack(final String managerId, final long txId) {
		this.transactionEventMonitor.increment("ROLLEDBACK", 1);
	}

	@Override
	public void transactionStarted(final String managerId, final long txId) {
		this.transactionEventMonitor.increment("STARTED", 1);
	}

	/**
	 * Should be called after the execution of a query, to update statistics accordingly.
	 *
	 * @param query the query that has been executed
	 * @param queryDuration the query execution time, in millisecond
	 */
	public void afterQueryExecution(final IQuery<?> query, final long queryDuration) {
		// Store the query duration per query type
		final String queryType;
		// Sync-action queries are grouped by the simple class name of their action, so different
		// actions are reported separately.
		if (query instanceof ActivePivotSyncActionQuery) {
			final String fullClassName =
					((ActivePivotSyncActionQuery) query).getAction().getClass().getName();
			final int index = fullClassName.lastIndexOf('.');
			// A class in the default package has no dot, so the full name is used as is.
			queryType = index < 0 ? fullClassName : fullClassName.substring(index + 1);
		} else {
			queryType = query.getType();
		}

		this.queryTimeMonitor.recordQuantity(queryDuration);
		this.queryTypeMonitor.increment(queryType, 1L);

		LongAdder[] existingTimes;
		// putIfAbsent lets two threads racing on a new type share one pair of counters; the second
		// get then returns whichever array won.
		if ((existingTimes = this.avgTimeQueries.get(queryType)) == null) {
			existingTimes =
					this.avgTimeQueries.putIfAbsent(
							queryType,
							new LongAdder[] {
								new LongAdder(), // number of query
								new LongAdder() // sum of computation times
							});
			existingTimes = this.avgTimeQueries.get(queryType);
		}

		// Count and sum are updated separately without a lock, so a concurrent read of the average
		// may see one update without the other.
		existingTimes[0].increment();
		existingTimes[1].add(queryDuration);
	}

	/**
	 * Should be called when a query times out, to update statistics accordingly.
	 *
	 * @param query the query that timed out.
	 */
	public void queryTimeout(final IQuery<?> query) {
		// Timeouts are keyed by query.getType() even for sync-action queries, unlike the
		// per-action keys used after execution.
		this.queryTimeoutMonitor.increment(query.getType(), 1L);
	}

	/**
	 * {@link IMonitor} that counts the number of {@link IContinuousQuery} per query type.
	 *
	 * @see ActivePivotStatistics#SUBSCRIPTION_MONITOR
	 */
	protected class SubscriptionMonitor extends AbstractMonitor {
		/** Key of the leaf giving the list of values as an array. */
		public static final String ARRAY = "ARRAY";

		/** The {@link ContinuousQueryManager continuous query manager}. */
		protected final ContinuousQueryManager continuousQueryManager;

		/**
		 * Constructor.
		 *
		 * @param name The monitor name
		 * @param continuousQueryManager The manager holding the continuous queries
		 */
		public SubscriptionMonitor(
				final String name, final ContinuousQueryManager continuousQueryManager) {
			super(name);
			this.continuousQueryManager = continuousQueryManager;
		}

		@Override
		public Set<String> getSupportedKeys() {
			return Collections.singleton(ARRAY);
		}

		@Override
		public Class<?> getIndicatorClass(final String leaf) {
			return String[].class;
		}

		@Override
		public Object getIndicator(final String leaf) {
			if (ARRAY.equals(leaf)) {
				final Map<String, Integer> results = new HashMap<>();
				// Counts live continuous queries per type each time the indicator is read; nothing
				// is stored, which is why reset does nothing.
				for (final String queryName : this.continuousQueryManager.registeredContinuousQueryNames()) {
					final IContinuousQuery<?, ?> cQuery =
							this.continuousQueryManager.getContinuousQuery(queryName);
					// A query can be unregistered between listing the names and fetching it, so
					// such a query is skipped.
					if (cQuery == null) {
						continue;
					}
					Integer count = results.get(cQuery.getType());
					if (count == null) {
						count = 1;
					} else {
						count++;
					}
					results.put(cQuery.getType(), count);
				}
				return AbstractStatistics.convertResults(results);
			} else {
				// Only the ARRAY leaf is supported; any other leaf yields null.
				return null;
			}
		}

		@Override
		public void reset() {}
	}
}
