package com.ixdaro.database.internal.impl;

import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.IAsyncResultAcceptor;
import com.ixdaro.database.api.query.IDistinctQueryBuilder;
import com.ixdaro.database.api.query.IGetByKeyQueryBuilder;
import com.ixdaro.database.api.query.IListQueryBuilder;
import com.ixdaro.database.api.query.IPartitionedResultAcceptor;
import com.ixdaro.database.api.query.IStatisticsQueryRunner;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.query.AggregateQueryResult;
import com.ixdaro.database.internal.query.DatabaseQueryUtil;
import com.ixdaro.database.internal.query.DistinctCursorUtil;
import com.ixdaro.database.internal.query.IAggregateQueryBuilder;
import com.ixdaro.database.internal.query.IAggregateQueryResult;
import com.ixdaro.database.internal.query.IPartitionedAggregateResultAcceptor;
import com.ixdaro.database.internal.query.IPreparedAggregateQuery;
import com.ixdaro.database.internal.query.IRecompilableAggregateQuery;
import com.ixdaro.database.internal.query.IRecompilableDistinctQuery;
import com.ixdaro.database.internal.query.IRecompilableGetByKeyQuery;
import com.ixdaro.database.internal.query.IRecompilableListQuery;
import com.ixdaro.database.internal.query.IRecompilerQueryRunner;
import com.ixdaro.database.internal.query.InternalListQuery;
import com.ixdaro.database.internal.query.QueryUtil;
import com.ixdaro.tech.aggregation.internal.tracker.IRetrievalResultTracker;
import com.ixdaro.tech.aggregation.internal.tracker.impl.UnLimitedRetrievalResultTracker;
import com.ixdaro.tech.chunks.internal.pool.impl.AtotiThreadPool;
import com.ixdaro.tech.concurrency.api.ICompletionSync;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;
import com.ixdaro.tech.partitioning.internal.IPartitioning;
import com.ixdaro.tech.partitioning.internal.impl.ConstantPartitioning;
import com.ixdaro.tech.records.api.ICursor;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.internal.impl.ArrayRecordReader;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

/**
 * Runs queries on a version of the database.
 */
final class QueryRunner implements IRecompilerQueryRunner {

	/** The version the queries run on. */
	private final DatabaseVersion version;

	/**
	 * @param version the version the queries run on
	 */
	QueryRunner(final DatabaseVersion version) {
		this.version = version;
	}

	@Override
	public int getMaxPartitionId(final IPreparedAggregateQuery query) {
		// The partition ids come from the partitioning of the underlying query, which is the same
		// partitioning that AggregateRun.accept splits the results on.
		return query.getUnderlyingQuery().getPartitioning().getMaxPartitionId();
	}

	@Override
	public IListQueryBuilder.IListQueryRunner listQuery(final InternalListQuery query) {
		// Prepared through the query manager of this version, with no parameters.
		return new ListRun(this.version.getQueryManager().prepare(query), Map.of());
	}

	@Override
	public IListQueryBuilder.INeedValues<IListQueryBuilder.IListQueryRunner> listQuery(final IRecompilableListQuery query) {
		// Only queries prepared by this package are accepted. Any other implementation fails this
		// cast with a ClassCastException.
		final PreparedListQuery prepared = (PreparedListQuery) query;
		return new IListQueryBuilder.INeedValues<>() {
			@Override
			public IListQueryBuilder.IListQueryRunner withoutParameters() {
				// Running without parameters is the same as running with an empty parameter map.
				return withParameters(Map.of());
			}

			@Override
			public IListQueryBuilder.IListQueryRunner withParameters(final Map<String, Object> parameters) {
				return new ListRun(prepared, parameters);
			}
		};
	}

	@Override
	public IDistinctQueryBuilder.IDistinctQueryRunner distinctQuery(final DistinctQuery query) {
		return new DistinctRun(this.version.getQueryManager().prepare(query), Map.of());
	}

	@Override
	public IDistinctQueryBuilder.INeedValues<IDistinctQueryBuilder.IDistinctQueryRunner> distinctQuery(
			final IRecompilableDistinctQuery query) {
		final PreparedDistinctQuery prepared = (PreparedDistinctQuery) query;
		return new IDistinctQueryBuilder.INeedValues<>() {
			@Override
			public IDistinctQueryBuilder.IDistinctQueryRunner withoutParameters() {
				return withParameters(Map.of());
			}

			@Override
			public IDistinctQueryBuilder.IDistinctQueryRunner withParameters(final Map<String, Object> parameters) {
				return new DistinctRun(prepared, parameters);
			}
		};
	}

	@Override
	public IGetByKeyQueryBuilder.INeedDictionarizedValues getByKeyQuery(final IRecompilableGetByKeyQuery query) {
		return new GetByKeyRun((PreparedGetByKeyQuery) query);
	}

	@Override
	public IAggregateQueryBuilder.IAggregateQueryRunner aggregateQuery(final AggregateQuery query) {
		return new AggregateRun(this.version.getQueryManager().prepare(query), Map.of());
	}

	@Override
	public IAggregateQueryBuilder.INeedValues<IAggregateQueryBuilder.IAggregateQueryRunner> aggregateQuery(
			final IRecompilableAggregateQuery query) {
		final PreparedAggregateQuery prepared = (PreparedAggregateQuery) query;
		return new IAggregateQueryBuilder.INeedValues<>() {
			@Override
			public IAggregateQueryBuilder.IAggregateQueryRunner withoutParameters() {
				return withParameters(Map.of());
			}

			@Override
			public IAggregateQueryBuilder.IAggregateQueryRunner withParameters(final Map<String, Object> parameters) {
				return new AggregateRun(prepared, parameters);
			}
		};
	}

	@Override
	public IStatisticsQueryRunner statistics() {
		return new StatisticsQueryRunner(this.version);
	}

	/**
	 * Runs a task in the pool, attached to a completer: the completer is not completed before the
	 * task is done.
	 *
	 * @param completer the completer
	 * @param task the task
	 */
	private static void runAttached(final CountedCompleter<?> completer, final Runnable task) {
		// The pending count is raised before the task is submitted, so the completer cannot
		// complete in the gap before the task starts. The task is created with the completer as
		// its parent, which ties its completion to the completer.
		completer.addToPendingCount(1);
		AtotiThreadPool.trySubmit(new CancellableCountedCompleter<Void>(completer) {
			@Override
			protected void computeSafely() {
				task.run();
			}
		});
	}

	/**
	 * Runs the work of a query whose results go to an acceptor, telling the acceptor of a failure.
	 *
	 * @param work the work
	 * @param onFailure the acceptor's failure callback
	 */
	private static void withFailureReported(final Runnable work, final java.util.function.Consumer<Throwable> onFailure) {
		// A failure is given to the acceptor and then rethrown, so the completer also fails. A
		// TimedOut reaches the acceptor as the checked TimeoutException it carries, while the
		// original is rethrown.
		try {
			work.run();
		} catch (final QueryExecution.TimedOut e) {
			onFailure.accept(e.timeout());
			throw e;
		} catch (final RuntimeException e) {
			onFailure.accept(e);
			throw e;
		}
	}

	// -------------------------------------------------------------------------
	// List queries
	// -------------------------------------------------------------------------

	/** The run of a list query. */
	private final class ListRun implements IListQueryBuilder.IListQueryRunner {

		private final PreparedListQuery query;

		private final Map<String, Object> parameters;

		/**
		 * Mutable and shared: the timeout and acceptor wrappers keep this same run, so
		 * withDictionarizedValues on any wrapper changes this run. It must be set before running.
		 */
		private boolean dictionarized;

		ListRun(final PreparedListQuery query, final Map<String, Object> parameters) {
			this.query = query;
			this.parameters = parameters;
		}

		@Override
		public ListRun withDictionarizedValues() {
			this.dictionarized = true;
			return this;
		}

		@Override
		public IListQueryBuilder.IListQueryRunnerWithTimeout withTimeout(final Duration timeout) {
			return new ListRunWithTimeout(this, DatabaseQueryUtil.getSafeTimeout(timeout));
		}

		@Override
		public ICursor run() {
			// NONE puts no time limit on the run.
			return cursor(QueryExecution.Deadline.NONE);
		}

		@Override
		public ICursor runCurrentThread() {
			// run already does all its work before it returns the cursor, so both methods do the
			// same thing.
			return run();
		}

		@Override
		public IListQueryBuilder.IListQueryBuilderWithAcceptor withAcceptor(final IPartitionedResultAcceptor acceptor) {
			// No timeout: null is passed as the timeout.
			return new ListRunWithAcceptor(this, acceptor, null);
		}

		private QueryPlan plan() {
			// The plan is asked of the query manager on every run rather than kept by this run.
			return this.query.planFor(QueryRunner.this.version.getQueryManager());
		}

		ICursor cursor(final QueryExecution.Deadline deadline) {
			final QueryPlan plan = plan();
			// The format and the rows come from the same dictionarized flag, so they always match.
			return QueryExecution.cursor(
					plan.recordFormat(this.dictionarized),
					QueryExecution.list(
							QueryRunner.this.version,
							plan,
							this.parameters,
							this.dictionarized,
							this.query.getUnderlyingQuery().getLimit(),
							deadline));
		}

		/** Gives the results to an acceptor, in the partitions of the partitioning of the query. */
		void accept(final IPartitionedResultAcceptor acceptor, final QueryExecution.Deadline deadline) {
			// Partitions are computed on dictionarized values while the rows are handed over in
			// the requested form. When dictionarized values were requested, the same array serves
			// both lists, so nothing is read twice.
			final QueryPlan plan = plan();
			final int limit = this.query.getUnderlyingQuery().getLimit();
			// The partitions are computed on the dictionarized values of the rows.
			final List<Object[]> dictionarizedRows = new ArrayList<>();
			final List<Object[]> rows = new ArrayList<>();
			QueryExecution.scan(QueryRunner.this.version, plan, this.parameters, deadline, reader -> {
				final Object[] dictionarizedValues = plan.read(reader, true);
				dictionarizedRows.add(dictionarizedValues);
				rows.add(this.dictionarized ? dictionarizedValues : plan.read(reader, false));
				// A limit of zero or less means no limit. Otherwise the scan stops once limit rows
				// are kept: with a limit of 3, the callback returns false after the third row.
				return limit <= 0 || rows.size() < limit;
			});
			final IRecordFormat format = plan.recordFormat(this.dictionarized);
			// Partitioning uses the dictionarized format and rows. The rows in the requested form
			// go along with them, so each partition's cursor uses the requested format.
			QueryExecution.partition(this.query.getPartitioning(), plan.recordFormat(true), dictionarizedRows, rows)
					.forEach((partition, partitionRows) -> acceptor.onResult(partition, QueryExecution.cursor(format, partitionRows)));
			// Called once, after every partition has been given to the acceptor.
			acceptor.complete();
		}
	}

	/** The run of a list query with a timeout. */
	private final class ListRunWithTimeout implements IListQueryBuilder.IListQueryRunnerWithTimeout {

		private final ListRun run;

		private final Duration timeout;

		ListRunWithTimeout(final ListRun run, final Duration timeout) {
			this.run = run;
			this.timeout = timeout;
		}

		@Override
		public ListRunWithTimeout withDictionarizedValues() {
			this.run.withDictionarizedValues();
			return this;
		}

		@Override
		public ICursor run() throws TimeoutException {
			try {
				// A TimedOut is turned back into the checked TimeoutException of the API.
				return this.run.cursor(QueryExecution.Deadline.after(this.timeout));
			} catch (final QueryExecution.TimedOut e) {
				throw e.timeout();
			}
		}

		@Override
		public IListQueryBuilder.IListQueryBuilderWithAcceptor withAcceptor(final IPartitionedResultAcceptor acceptor) {
			return new ListRunWithAcceptor(this.run, acceptor, this.timeout);
		}
	}

	/** The run of a list query whose results go to an acceptor. */
	private final class ListRunWithAcceptor implements IListQueryBuilder.IListQueryBuilderWithAcceptor {

		private final ListRun run;

		private final IPartitionedResultAcceptor acceptor;

		private final Duration timeout;

		ListRunWithAcceptor(final ListRun run, final IPartitionedResultAcceptor acceptor, final Duration timeout) {
			this.run = run;
			this.acceptor = acceptor;
			this.timeout = timeout;
		}

		@Override
		public ListRunWithAcceptor withDictionarizedValues() {
			this.run.withDictionarizedValues();
			return this;
		}

		@Override
		public ICompletionSync run() {
			return DatabaseQueryUtil.runAsyncWithBlockingSync(this);
		}

		@Override
		public void runAsync(final CountedCompleter<?> completer) {
			// The deadline starts when runAsync is called, so time spent waiting in the pool
			// counts against the timeout.
			final QueryExecution.Deadline deadline = QueryExecution.Deadline.after(this.timeout);
			// The failure is reported inside the pooled task, so the acceptor is told even though
			// the caller's thread has already returned.
			runAttached(
					completer,
					() -> withFailureReported(() -> this.run.accept(this.acceptor, deadline), this.acceptor::completeExceptionally));
		}
	}

	// -------------------------------------------------------------------------
	// Distinct queries
	// -------------------------------------------------------------------------

	/** The run of a distinct query. */
	private final class DistinctRun implements IDistinctQueryBuilder.IDistinctQueryRunner {

		private final PreparedDistinctQuery query;

		private final Map<String, Object> parameters;

		DistinctRun(final PreparedDistinctQuery query, final Map<String, Object> parameters) {
			this.query = query;
			this.parameters = parameters;
		}

		@Override
		public IDistinctQueryBuilder.IDistinctQueryRunnerWithTimeout withTimeout(final Duration timeout) {
			final Duration safeTimeout = DatabaseQueryUtil.getSafeTimeout(timeout);
			return new IDistinctQueryBuilder.IDistinctQueryRunnerWithTimeout() {
				@Override
				public ICursor run() throws TimeoutException {
					try {
						return cursor(QueryExecution.Deadline.after(safeTimeout));
					} catch (final QueryExecution.TimedOut e) {
						throw e.timeout();
					}
				}

				@Override
				public IDistinctQueryBuilder.IDistinctQueryBuilderWithAcceptor withAcceptor(
						final IAsyncResultAcceptor<ICursor> acceptor) {
					return new DistinctRunWithAcceptor(DistinctRun.this, acceptor, safeTimeout);
				}
			};
		}

		@Override
		public ICursor run() {
			return cursor(QueryExecution.Deadline.NONE);
		}

		@Override
		public ICursor runCurrentThread() {
			return run();
		}

		@Override
		public IDistinctQueryBuilder.IDistinctQueryBuilderWithAcceptor withAcceptor(final IAsyncResultAcceptor<ICursor> acceptor) {
			return new DistinctRunWithAcceptor(this, acceptor, null);
		}

		/** The distinct records of the selected fields, as plain values. */
		ICursor cursor(final QueryExecution.Deadline deadline) {
			final QueryPlan plan = this.query.planFor(QueryRunner.this.version.getQueryManager());
			// Rows are read dictionarized with no limit (0). The limit is applied only after
			// duplicates are removed, because cutting raw rows first could return too few records:
			// with a limit of 2, the rows A, A, B would give only A.
			final List<Object[]> rows = QueryExecution.list(QueryRunner.this.version, plan, this.parameters, true, 0, deadline);
			final List<IDictionary<?>> dictionaries = new ArrayList<>();
			// One dictionary per column, in column order, null for a column that is not
			// dictionarized.
			for (final ResolvedField field : plan.fields) {
				dictionaries.add(field.dictionary);
			}
			return DistinctCursorUtil.toDistinctRecordCursor(
					QueryExecution.cursor(plan.recordFormat(true), rows),
					dictionaries,
					this.query.getUnderlyingQuery().getLimit());
		}
	}

	/** The run of a distinct query whose result goes to an acceptor. */
	private static final class DistinctRunWithAcceptor implements IDistinctQueryBuilder.IDistinctQueryBuilderWithAcceptor {

		private final DistinctRun run;

		private final IAsyncResultAcceptor<ICursor> acceptor;

		private final Duration timeout;

		DistinctRunWithAcceptor(final DistinctRun run, final IAsyncResultAcceptor<ICursor> acceptor, final Duration timeout) {
			this.run = run;
			this.acceptor = acceptor;
			this.timeout = timeout;
		}

		@Override
		public ICompletionSync run() {
			return DatabaseQueryUtil.runAsyncWithBlockingSync(this);
		}

		@Override
		public void runAsync(final CountedCompleter<?> completer) {
			final QueryExecution.Deadline deadline = QueryExecution.Deadline.after(this.timeout);
			// The cursor is built in the pool and passed on whole, and a failure goes to
			// completeExceptionally instead.
			runAttached(
					completer,
					() -> withFailureReported(
							() -> this.acceptor.onResult(this.run.cursor(deadline)),
							this.acceptor::completeExceptionally));
		}
	}

	// -------------------------------------------------------------------------
	// Get-by-key queries
	// -------------------------------------------------------------------------

	/** The run of a get-by-key query, waiting for its key. */
	private final class GetByKeyRun implements IGetByKeyQueryBuilder.INeedDictionarizedValues {

		private final PreparedGetByKeyQuery query;

		GetByKeyRun(final PreparedGetByKeyQuery query) {
			this.query = query;
		}

		@Override
		public IGetByKeyQueryBuilder.IGetByKeyQueryRunner withKey(final List<Object> key) {
			// The lookup happens only when the returned runner runs, not here.
			return () -> find(key);
		}

		@Override
		public IGetByKeyQueryBuilder.IGetByKeyQueryRunner withDictionarizedKey(final int[] key) {
			// Each position is translated back to its value through the dictionary of key field i.
			// A field without a dictionary takes the int itself as its value, as an Integer.
			final IDictionaryProvider dictionaries = this.query.getKeyFieldsDictionaries();
			final Object[] values = new Object[key.length];
			for (int i = 0; i < key.length; i++) {
				final IDictionary<?> dictionary = dictionaries.getDictionary(i);
				values[i] = dictionary == null ? key[i] : dictionary.read(key[i]);
			}
			return withKey(Arrays.asList(values));
		}

		/** @return the selected fields of the record of the key, {@code null} if there is none */
		private IRecordReader find(final List<Object> key) {
			final QueryManager queryManager = QueryRunner.this.version.getQueryManager();
			final QueryPlan keyPlan = this.query.keyPlanFor(queryManager);
			// The key must have exactly one value per key field before it is looked up.
			QueryUtil.ensureKeySize(key.size(), keyPlan.fields.length);
			final QueryPlan plan = this.query.planFor(queryManager);
			final RowReader reader = new RowReader(QueryRunner.this.version.tables(), plan.baseTable);
			// The key index is looked up with the list of values. List equality compares elements
			// with equals, so the values must be in key field order and of the stored types: an
			// Integer does not match a stored Long.
			final Integer row = reader.base.keyIndex.get(key);
			// No record has this key.
			if (row == null) {
				return null;
			}
			reader.moveTo(row);
			return new ArrayRecordReader(plan.read(reader, false), plan.recordFormat(false));
		}
	}

	// -------------------------------------------------------------------------
	// Aggregate queries
	// -------------------------------------------------------------------------

	/** The run of an aggregate query. */
	private final class AggregateRun implements IAggregateQueryBuilder.IAggregateQueryRunner {

		private final PreparedAggregateQuery query;

		private final Map<String, Object> parameters;

		/**
		 * By default the result size is not limited.
		 */
		private Supplier<IRetrievalResultTracker> trackers = UnLimitedRetrievalResultTracker::getInstance;

		AggregateRun(final PreparedAggregateQuery query, final Map<String, Object> parameters) {
			this.query = query;
			this.parameters = parameters;
		}

		@Override
		public AggregateRun withSizeTracker(final Supplier<IRetrievalResultTracker> sizeTracker) {
			this.trackers = sizeTracker;
			return this;
		}

		@Override
		public AggregateRun withQueryTags(final Map<String, String> queryTags) {
			// The tags describe the query to its observers; this database runs every query alike.
			return this;
		}

		@Override
		public IAggregateQueryBuilder.IAggregateQueryRunnerWithAcceptor withAcceptor(
				final IPartitionedAggregateResultAcceptor acceptor) {
			return new AggregateRunWithAcceptor(this, acceptor, null);
		}

		@Override
		public IAggregateQueryResult run() {
			return result(QueryExecution.Deadline.NONE);
		}

		@Override
		public IAggregateQueryBuilder.IAggregateQueryRunnerWithTimeout withTimeout(final Duration timeout) {
			final Duration safeTimeout = DatabaseQueryUtil.getSafeTimeout(timeout);
			return new IAggregateQueryBuilder.IAggregateQueryRunnerWithTimeout() {
				@Override
				public IAggregateQueryBuilder.IAggregateQueryRunnerWithAcceptor withAcceptor(
						final IPartitionedAggregateResultAcceptor acceptor) {
					return new AggregateRunWithAcceptor(AggregateRun.this, acceptor, safeTimeout);
				}

				@Override
				public IAggregateQueryResult run() throws TimeoutException {
					try {
						return result(QueryExecution.Deadline.after(safeTimeout));
					} catch (final QueryExecution.TimedOut e) {
						throw e.timeout();
					}
				}
			};
		}

		/** The results of each partition holding points, in the partitions of the given partitioning. */
		TreeMap<Integer, AggregateQueryResult> results(final IPartitioning partitioning, final QueryExecution.Deadline deadline) {
			final AggregateQuery aggregateQuery = this.query.getUnderlyingQuery();
			return QueryExecution.aggregate(
					QueryRunner.this.version,
					this.query.planFor(QueryRunner.this.version.getQueryManager()),
					aggregateQuery.getAggregations(),
					aggregateQuery.getChunkSize(),
					this.parameters,
					partitioning,
					this.trackers,
					deadline);
		}

		/** The result of the whole query. */
		IAggregateQueryResult result(final QueryExecution.Deadline deadline) {
			// The constant partitioning puts all the points in one partition. The map is empty
			// when no row contributes a point.
			final TreeMap<Integer, AggregateQueryResult> results = results(ConstantPartitioning.INSTANCE, deadline);
			// With no points, an empty result in the query's format is returned instead of null.
			if (results.isEmpty()) {
				final AggregateQuery aggregateQuery = this.query.getUnderlyingQuery();
				return QueryExecution.emptyResult(
						this.query.planFor(QueryRunner.this.version.getQueryManager()),
						aggregateQuery.getAggregations(),
						aggregateQuery.getChunkSize(),
						this.trackers);
			}
			// Under the constant partitioning there is at most one entry, so this is the whole
			// result.
			return results.firstEntry().getValue();
		}

		/** Gives the result of each partition holding points to an acceptor. */
		void accept(final IPartitionedAggregateResultAcceptor acceptor, final QueryExecution.Deadline deadline) {
			// Partitions are given in ascending id order, since the map is a TreeMap. A partition
			// without points is never given.
			results(this.query.getUnderlyingQuery().getPartitioning(), deadline).forEach(acceptor::onResult);
			acceptor.complete();
		}
	}

	/** The run of an aggregate query whose results go to an acceptor. */
	private static final class AggregateRunWithAcceptor implements IAggregateQueryBuilder.IAggregateQueryRunnerWithAcceptor {

		private final AggregateRun run;

		private final IPartitionedAggregateResultAcceptor acceptor;

		private final Duration timeout;

		AggregateRunWithAcceptor(
				final AggregateRun run,
				final IPartitionedAggregateResultAcceptor acceptor,
				final Duration timeout) {
			this.run = run;
			this.acceptor = acceptor;
			this.timeout = timeout;
		}

		@Override
		public ICompletionSync run() {
			return DatabaseQueryUtil.runAsyncWithBlockingSync(this);
		}

		@Override
		public void runAsync(final CountedCompleter<?> completer) {
			final QueryExecution.Deadline deadline = QueryExecution.Deadline.after(this.timeout);
			// The same pattern as the list run: the deadline is fixed when runAsync is called, and
			// a failure goes to the acceptor before it is rethrown.
			runAttached(
					completer,
					() -> withFailureReported(() -> this.run.accept(this.acceptor, deadline), this.acceptor::completeExceptionally));
		}
	}
}
