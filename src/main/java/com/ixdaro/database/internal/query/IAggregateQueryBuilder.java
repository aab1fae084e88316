package com.ixdaro.database.internal.query;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.IListQueryBuilder;
import com.ixdaro.tech.aggregation.internal.element.IAggregatedElement;
import com.ixdaro.tech.aggregation.internal.tracker.IRetrievalResultTracker;
import com.ixdaro.tech.concurrency.api.ICompletionSync;
import com.ixdaro.tech.partitioning.internal.INumaNodeSelector;
import com.ixdaro.tech.partitioning.internal.IPartitioning;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

/**
 * Used to build {@link AggregateQuery AggregateQueries}.
 *
 * <p>Intermediary builders in this association are responsible for collecting user parameters. The
 * built query can be retrieved as an {@link AggregateQuery} or compiled into an
 * {@link IPreparedAggregateQuery}, as illustrated in the following example:
 *
 * <pre><code>
 * IInternalQueryManager queryManager = ...
 *
 * IAggregateQueryCompiler compiler = queryManager.aggregateQuery()
 * 	.forTable("tableName")
 * 	.withoutCondition()
 * 	.aggregate(aggregatedElements)
 * 	.groupBy(fields);
 *
 * IPreparedAggregateQuery preparedAggregateQuery = compiler.compile();
 * </code></pre>
 */
public interface IAggregateQueryBuilder {

	/**
	 * Instructs this {@link IAggregateQueryBuilder} to compute the aggregates over the given {@code tableName}.
	 *
	 * @param tableName The name of the source table holding the data to aggregate used during this {@link AggregateQuery}.
	 *
	 * @return An {@link IAggregateQueryBuilderWithTable} to refine the user's vision on the query to run.
	 */
	IAggregateQueryBuilderWithTable forTable(String tableName);

	/**
	 * Refines the user's vision on its {@link IAggregateQueryBuilder}.
	 */
	interface IAggregateQueryBuilderWithTable {
		/**
		 * Narrows the range of points the {@link IAggregateQueryBuilder} will compute aggregates on.
		 *
		 * @param condition The condition restricting the range of points on which this aggregated query will operate.
		 *
		 * @return An {@link IAggregateQueryBuilderWithCondition} to refine the user's vision on the query to run.
		 */
		IAggregateQueryBuilderWithCondition withCondition(ICondition condition);

		/**
		 * Prevents the {@link IAggregateQueryBuilder} from reducing the range of points in the source table.
		 *
		 * @return An {@link IAggregateQueryBuilderWithCondition} to refine the user's vision on the query to run.
		 */
		IAggregateQueryBuilderWithCondition withoutCondition();
	}

	/**
	 * Refines the user's vision on its {@link IAggregateQueryBuilder}.
	 */
	interface IAggregateQueryBuilderWithCondition {

		/**
		 * Adds the given collection of {@link IAggregatedElement aggregated elements} to the {@link IAggregateQueryBuilder}.
		 *
		 *
		 * @param aggregatedElements The {@link IAggregatedElement aggregated elements} to compute upon intermediary data from the source tables the {@link IAggregateQueryBuilder} is referencing.
		 *
		 * @return An {@link IAggregateQueryBuilderWithElement} to refine the user's vision on the query to run.
		 */
		IAggregateQueryBuilderWithElement aggregate(
				List<? extends IAggregatedElement> aggregatedElements);

		/**
		 * Adds the given collection of {@link IAggregatedElement aggregated elements} to the {@link IAggregateQueryBuilder}.
		 *
		 * @param aggregatedElements The {@link IAggregatedElement aggregated elements} to compute upon intermediary data from the source tables the {@link IAggregateQueryBuilder} is referencing.
		 *
		 * @return An instance of {@link IAggregateQueryBuilderWithElement} to continue the building process of this {@link
		 * IAggregateQueryBuilder}.
		 */
		default IAggregateQueryBuilderWithElement aggregate(IAggregatedElement... aggregatedElements) {
			// Varargs form of the list overload; the list is a fixed-size view over the array.
			return aggregate(Arrays.asList(aggregatedElements));
		}
	}

	/**
	 * Retrieves a partially built {@link AggregateQuery}. More specifically the table and aggregation behavior are now known. The question asked to
	 * this {@link IAggregateQueryBuilder} is now: How should {@link AggregateQuery}'s resulting points be arranged ?
	 */
	interface IAggregateQueryBuilderWithElement {

		/**
		 * Instructs this {@link IAggregateQueryBuilder} to group the set of points on fields <code>fields</code>.
		 *
		 * @return An instance of {@link IAggregateQueryCompiler} to continue the building process of this {@link
		 * IAggregateQueryBuilder}.
		 */
		IAggregateQueryCompiler groupBy(List<AliasedField> fields);

		/**
		 * Instructs this {@link IAggregateQueryBuilder} to group the set of points on fields <code>fields</code>.
		 *
		 * @return An instance of {@link IAggregateQueryCompiler} to continue the building process of this {@link
		 * IAggregateQueryBuilder}.
		 */
		default IAggregateQueryCompiler groupBy(AliasedField... fields) {
			// Varargs form of the list overload; an empty call groups on no fields.
			return groupBy(Arrays.asList(fields));
		}
	}

	/**
	 * Picking a custom partitioning must be followed by choosing a NUMA node selector before
	 * compiling.
	 */
	interface INeedPartitioning {

		/**
		 * Returns a step that still requires a NUMA node selector, so partitioning cannot end the
		 * chain.
		 */
		INeedNumaNodeSelector withCustomPartitioning(IPartitioning partitioning);

	}

	interface INeedNumaNodeSelector {

		IAggregateQueryCompiler withCustomNumaNodeSelector(INumaNodeSelector numaNodeSelector);

		/**
		 * The automatic choice is the identity selector.
		 */
		default IAggregateQueryCompiler withAutoNumaNodeSelector() {
			return withCustomNumaNodeSelector(INumaNodeSelector.identity());
		}

	}

	/**
	 * Lets the compiler take a chunk size and still return to the compile step.
	 */
	interface INeedChunkSize {
		IAggregateQueryCompiler withChunkSize(int chunkSize);
	}

	/** Used to add query tags. */
	interface ICanAddTags<R> {
		/**
		 * Adds tags to the query.
		 *
		 * @param queryTags map of query tags to add to the query
		 * @return the runner
		 */
		R withQueryTags(Map<String, String> queryTags);
	}

	/** Used to compile a given query. */
	interface IAggregateQueryCompiler
			extends ICanAddTags<IAggregateQueryCompiler>, INeedChunkSize, INeedPartitioning,
			INeedNumaNodeSelector {
		/**
		 * Compiles the {@link AggregateQuery} built so far in this builder's association.
		 *
		 * @return the prepared query
		 */
		IPreparedAggregateQuery compile();

		/**
		 * @return The current builder state <b>converted</b> in an instance of {@link AggregateQuery}.
		 */
		AggregateQuery toQuery();
	}

	/** Used to add a result size tracker to a {@link IAggregateQueryBuilder} item. */
	interface ICanHaveSizeTracker<R> {
		/**
		 * Sets the supplier of the result tracker to use for this query.
		 *
		 * @param sizeTracker the provider for the result tracker
		 * @return the runner
		 */
		R withSizeTracker(Supplier<IRetrievalResultTracker> sizeTracker);
	}

	/**
	 * Used to run an aggregate query. An acceptor can optionally be provided.
	 */
	interface IAggregateQueryRunner
			extends ICanHaveSizeTracker<IAggregateQueryRunner>, ICanAddTags<IAggregateQueryRunner> {
		/**
		 * Sets the acceptor receiving the result of the query.
		 *
		 * @param accepter the {@link IPartitionedAggregateResultAcceptor} handling the result.
		 * @return the builder with finalized values
		 */
		IAggregateQueryRunnerWithAcceptor withAcceptor(IPartitionedAggregateResultAcceptor accepter);

		/**
		 * Runs the {@link AggregateQuery} and retrieve the resulting aggregates. The result contains all
		 * the data requested in the {@link AggregateQuery}.
		 *
		 * @return The result materializing the aggregates requested by the end user.
		 */
		IAggregateQueryResult run();

		/**
		 * Adds a timeout for the query to run.
		 *
		 * @param timeout timeout duration of the query
		 * @return the runner
		 */
		IAggregateQueryRunnerWithTimeout withTimeout(Duration timeout);
	}

	/**
	 * Reached only after a timeout is set, which is why run() here can throw TimeoutException.
	 */
	interface IAggregateQueryRunnerWithTimeout {
		/**
		 * Sets the acceptor receiving the result of the query.
		 *
		 * @param accepter the {@link IPartitionedAggregateResultAcceptor} handling the result.
		 * @return the builder with finalized values
		 */
		IAggregateQueryRunnerWithAcceptor withAcceptor(IPartitionedAggregateResultAcceptor accepter);

		/**
		 * Runs the {@link AggregateQuery} and retrieve the resulting aggregates. The result contains all the data requested in the {@link
		 * AggregateQuery}.
		 *
		 * @return The result materializing the aggregates requested by the end user.
		 * @throws TimeoutException if the timeout is reached
		 */
		IAggregateQueryResult run() throws TimeoutException;
	}

	/**
	 * Last step once an acceptor is given; results go to the acceptor rather than being returned.
	 */
	interface IAggregateQueryRunnerWithAcceptor {

		/**
		 * Runs the query.
		 */
		ICompletionSync run();

		/**
		 * Runs the query asynchronously, under the given completer.
		 */
		void runAsync(CountedCompleter<?> completer);

	}

	/**
	 * Reuses the list query's value-binding step for aggregate queries.
	 */
	interface INeedValues<R> extends IListQueryBuilder.INeedValues<R> {
	}
}
