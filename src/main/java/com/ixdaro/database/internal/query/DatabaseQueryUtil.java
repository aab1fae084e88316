package com.ixdaro.database.internal.query;

import com.ixdaro.database.api.query.IDistinctQueryBuilder;
import com.ixdaro.database.api.query.IListQueryBuilder;
import com.ixdaro.database.internal.query.resolution.IResolvedAggregatedElement;
import com.ixdaro.database.internal.query.resolution.IResolvedSelectionField;
import com.ixdaro.database.internal.query.resolution.IResultModel;
import com.ixdaro.tech.concurrency.api.ICompletionSync;
import com.ixdaro.tech.concurrency.internal.ConcurrencyUtils;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;
import com.ixdaro.tech.concurrency.internal.impl.CompletableExecutionStage;
import com.ixdaro.tech.concurrency.internal.impl.ForkJoinPoolNonStealableCompletionSync;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.format.impl.DateTimeUtils;
import com.ixdaro.tech.core.internal.log.MessageUtil;
import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.dictionaries.internal.impl.DictionaryProviderFromArray;

import jakarta.annotation.Nullable;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.CountedCompleter;
import java.util.function.Consumer;
import java.util.function.Function;

import lombok.NonNull;

/**
 * A set of helpers for query manipulation.
 */
public class DatabaseQueryUtil {

	/**
	 * The smallest possible timeout accepted for a query.
	 */
	public static final Duration MINIMAL_QUERY_TIMEOUT = Duration.ofSeconds(1);

	/** A template for the message given to a user upon a timeout, provided the timeout is known. */
	private static final String QUERY_TIMEOUT_TEMPLATE = "Query timed out after {0}: {1} : {2}";
	/**
	 * A template for the message given to a user upon a timeout, provided the timeout is <b>not</b>
	 * known.
	 */
	private static final String QUERY_TIMEOUT_TEMPLATE_WITHOUT_TIME = "Query timed out: {1} : {2}";

	private DatabaseQueryUtil() {
		// Can't touch this !
	}

	/**
	 * Ensures that the timeout of a query is greater than or equal to {@link
	 * #MINIMAL_QUERY_TIMEOUT}.
	 *
	 * @param timeout The proposed query timeout.
	 * @return {@link #MINIMAL_QUERY_TIMEOUT} if the {@code timeout} is lesser than it, the {@code
	 *     timeout} otherwise.
	 */
	public static Duration getSafeTimeout(final Duration timeout) {
		// Raises a too-short timeout to the minimum, e.g. 200 ms becomes 1 s while 30 s is kept; a
		// timeout equal to the minimum is returned as given.
		return max(MINIMAL_QUERY_TIMEOUT, timeout);
	}


	/**
	 * Returns the provided timeout, limited by the given default timeout.
	 *
	 * @param providedTimeout The requested timeout, may be {@code null}.
	 * @param defaultTimeout The timeout used when none is provided, and the upper limit otherwise.
	 * @return {@code defaultTimeout} if {@code providedTimeout} is {@code null}, the smallest of
	 *     both otherwise.
	 */
	private static Duration getTimeoutOrLimit(
			@Nullable final Duration providedTimeout, @NonNull final Duration defaultTimeout) {
		// A provided timeout can only shorten the limit, never extend it: with a default of 60 s,
		// 10 s stays 10 s but 120 s becomes 60 s.
		return providedTimeout == null ? defaultTimeout : min(defaultTimeout, providedTimeout);
	}

	/**
	 * Gets the actual timeout of a query.
	 *
	 * @param queryTimeout The timeout provided by the user when he initiated his query.
	 * @param queryTypeTimeout The timeout for the given query type. {@code globalTimeout} is used
	 *     if it is {@code null}.
	 * @param globalTimeout The global timeout.
	 * @return The limit (the {@code queryTypeTimeout}, or the {@code globalTimeout} when the former
	 *     is {@code null}) when {@code queryTimeout} is {@code null}, the smallest of {@code
	 *     queryTimeout} and this limit otherwise.
	 */
	public static Duration getActualQueryTimeout(
			@Nullable final Duration queryTimeout,
			@Nullable final Duration queryTypeTimeout,
			@NonNull final Duration globalTimeout) {
		// The query type timeout replaces the global one rather than being capped by it, so a type
		// timeout of 5 min applies even under a 1 min global timeout.
		final Duration queryTypeTimeoutWithDefault = Objects.requireNonNullElse(queryTypeTimeout, globalTimeout);
		// Example: user 2 min, type timeout null, global 1 min gives 1 min; user null gives the 1
		// min limit directly.
		return getTimeoutOrLimit(queryTimeout, queryTypeTimeoutWithDefault);
	}

	/**
	 * Computes the minimum between the first provided {@link Duration} and the second provided
	 * {@link Duration}.
	 *
	 * @param d1 The first provided duration to process.
	 * @param d2 The second provided duration to process.
	 * @return The smallest duration, i.e <code>d1</code> if <code>d1</code> is not greater than {@code
	 *     d2}, {@code d2} otherwise.
	 */
	private static Duration min(final Duration d1, final Duration d2) {
		// On equal durations d1 is returned, as the comparison is strict.
		if (d1.compareTo(d2) > 0) {
			return d2;
		} else {
			return d1;
		}
	}

	/**
	 * Computes the maximum between the first provided {@link Duration} and the second provided
	 * {@link Duration}.
	 *
	 * @param d1 The first provided duration to process.
	 * @param d2 The second provided duration to process.
	 * @return The greatest duration, i.e <code>d1</code> if <code>d1</code> is greater than {@code
	 *     d2}, {@code d2} otherwise.
	 */
	private static Duration max(final Duration d1, final Duration d2) {
		// On equal durations d2 is returned, as the comparison is strict.
		if (d1.compareTo(d2) > 0) {
			return d1;
		} else {
			return d2;
		}
	}

	/**
	 * Build a {@link IDictionaryProvider} from the given {@link IResultModel}.
	 *
	 * @param resultModel The result model for which to provide dictionaries.
	 * @return a {@link IDictionaryProvider}.
	 */
	public static IDictionaryProvider buildDictionaryProvider(
			final IResultModel<? extends IResolvedSelectionField, ? extends IResolvedAggregatedElement> resultModel) {
		// The dictionary array follows the order of the selection fields, so index i serves the
		// column of field i; entries are whatever each field returns, possibly null for plain
		// fields.
		return new DictionaryProviderFromArray(resultModel.getSelectionFields()
				.stream()
				.map(IResolvedSelectionField::getDictionary)
				.toArray(IWritableDictionary[]::new));
	}

    /**
     * Creates a query task in a blocking query holder, hands it to the given executor and returns
     * a synchronization object on the query's result, able to interrupt the task.
     *
     * @param taskCreator A function that describes how the task is created.
     * @param queryExecutor A consumer that starts the task in the current thread or another thread.
     * @param <TaskT> The type of the task to run.
     *
     * @return An {@link ICompletionSync} on the task's completion.
     */
    public static <TaskT extends CancellableCountedCompleter<Void>>
        ICompletionSync runQueryInThreadAndBlock(
            final Function<CountedCompleter<?>, TaskT> taskCreator, final Consumer<TaskT> queryExecutor) {
      // The error mapper casts the failure to Exception, so it assumes the failure is never an
      // Error or another bare Throwable.
      final ConcurrencyUtils.BlockingQueryHolder<Void, TaskT> queryHolder =
              ConcurrencyUtils.createBlockingTask(taskCreator, (task,error) -> (Exception) error);
      // The task is handed to the executor before the sync is built, so it may already have
      // completed or failed when the caller starts waiting.
      queryExecutor.accept(queryHolder.getQueryTask());
			// The returned sync exposes the task's interruptor, so a caller cancelling the wait
			// also cancels the running task.
			return new ForkJoinPoolNonStealableCompletionSync<>(queryHolder.getResult(),queryHolder.getQueryTask().getInterruptor());
    }

	/**
	 * Utility method that generate a proper message from the timeout a user gave by a
	 * query. It returns a version of the message depending on whether the timeout is known or not.
	 *
	 * @param timeout The timeout a user gave to his query.
	 * @param query The query that failed because of a timeout.
	 * @param propertyToSetToAlterMaxTime The identifier appended to the message.
	 * @return The message to display to inform the user that his query failed because of a timeout.
	 */
	public static String getQueryTimeoutMessage(
			@Nullable final Duration timeout,
			final Object query,
			final String propertyToSetToAlterMaxTime) {
		// The argument indexes stay fixed in both templates; the template without time simply
		// skips {0}, so query and property keep positions 1 and 2.
		if (timeout != null) {
			return MessageUtil.formMessage(
					QUERY_TIMEOUT_TEMPLATE,
					DateTimeUtils.formatDurationWords(timeout),
					query,
					propertyToSetToAlterMaxTime);
		}
		return MessageUtil.formMessage(
				QUERY_TIMEOUT_TEMPLATE_WITHOUT_TIME, query, propertyToSetToAlterMaxTime);
	}

	//-------------------------------------------------------------------------
	// Runner with acceptor methods
	//-------------------------------------------------------------------------

	/**
	 * Runs a {@link IListQueryBuilder.IListQueryBuilderWithAcceptor} with a blocking sync and returns a
	 * synchronization object.
	 *
	 * <p>Should only be used for one-shot queries.
	 *
	 * @param runner A function that launches the query.
	 * @return A synchronization object on the query's completion.
	 */
	public static ICompletionSync runAsyncWithBlockingSync(final IListQueryBuilder.IListQueryBuilderWithAcceptor runner) {
		// All three public overloads feed their runner to the same private path through a method
		// reference to runAsync.
		return runAsyncWithBlockingSync(runner::runAsync);
	}

	/**
	 * Runs a {@link IDistinctQueryBuilder.IDistinctQueryBuilderWithAcceptor} with a blocking sync and returns a
	 * synchronization object.
	 *
	 * <p>Should only be used for one-shot queries.
	 *
	 * @param runner A function that launches the query.
	 * @return A synchronization object on the query's completion.
	 */
	public static ICompletionSync runAsyncWithBlockingSync(
			final IDistinctQueryBuilder.IDistinctQueryBuilderWithAcceptor runner) {
		return runAsyncWithBlockingSync(runner::runAsync);
	}

	/**
	 * Runs a {@link IAggregateQueryBuilder.IAggregateQueryRunnerWithAcceptor} with a blocking sync and returns a
	 * synchronization object.
	 *
	 * <p>Should only be used for one-shot queries.
	 *
	 * @param runner A function that launches the query.
	 * @return A synchronization object on the query's completion.
	 */
	public static ICompletionSync runAsyncWithBlockingSync(
			final IAggregateQueryBuilder.IAggregateQueryRunnerWithAcceptor runner) {
		return runAsyncWithBlockingSync(runner::runAsync);
	}

	/**
	 * Runs a query with a blocking sync and returns a synchronization object.
	 *
	 * <p>Should only be used for one-shot queries.
	 *
	 * @param taskConsumer A consumer that launches the query, given the task to complete.
	 *
	 * @return A synchronization object on the query's completion.
	 */
	private static ICompletionSync runAsyncWithBlockingSync(
			final Consumer<CancellableCountedCompleter<Void>> taskConsumer) {

		// The stage is created as already complete, so completion after the query hinges on the
		// pending count the runner adds through the consumer.
		final CompletableExecutionStage<Void> task = CompletableExecutionStage.justComplete();
		// The runner registers its pending work against the stage here and may finish it on other
		// threads.
		taskConsumer.accept(task);

		// Releases the hold taken for launching; without this call the stage would never complete
		// and the sync would block forever.
		task.tryComplete();
		final ConcurrencyUtils.BlockingQueryHolder<Void, CompletableExecutionStage<Void>> queryHolder =
				ConcurrencyUtils.createBlockingQueryHolder(task, (realTask,error) -> new IxdaRoRuntimeException(error));
		return new ForkJoinPoolNonStealableCompletionSync<>(
				queryHolder.getResult(), task.getInterruptor());
	}

}
