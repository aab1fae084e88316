package com.ixdaro.database.internal.query.resultconverter;

import com.ixdaro.database.internal.query.AggregateQueryResultStats;
import com.ixdaro.database.internal.query.IPartitionedAggregateResultAcceptor;
import com.ixdaro.database.internal.query.resolution.IResolvedAggregatedElement;
import com.ixdaro.database.internal.query.resolution.IResolvedSelectionField;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;

import java.util.concurrent.CountedCompleter;

import lombok.Getter;

/**
 * Gives a {@link TransientResult} to the acceptor of the query once all the
 * {@link RecordsBatchProcessingTask processing tasks} contributing to it (its children) are done:
 * each partition that received rows gives one result to the acceptor, which therefore gets one
 * result per partition and per contribution task.
 *
 * @param <S> the type of the selection fields
 * @param <A> the type of the aggregated elements
 */
public class TransientResultContributionTask<
        S extends IResolvedSelectionField, A extends IResolvedAggregatedElement>
    extends CancellableCountedCompleter<Void> {

  /** The result the children contribute to. */
  @Getter private final TransientResult<S, A> transientResult;

  /** Receives the results of the partitions. */
  private final IPartitionedAggregateResultAcceptor acceptor;

  /**
   * Creates a contribution task with a new transient result.
   *
   * @param parent the converter task
   * @param factory creates the transient result
   * @param acceptor receives the results of the partitions
   * @param stats the stats of the query, which the children fill
   */
  public TransientResultContributionTask(
      final CancellableCountedCompleter<?> parent,
      final TransientResult.TransientResultFactory<S, A> factory,
      final IPartitionedAggregateResultAcceptor acceptor,
      final AggregateQueryResultStats stats) {
    // The parent is told of this task's completion only after onRegularCompletion has run, so the
    // converter task cannot complete before the partition results reach the acceptor.
    super(parent);
    // Each contribution task gets a fresh result, so rows from separate contribution tasks are
    // never merged here, which is why the acceptor gets one result per partition per task.
    this.transientResult = factory.create();
    this.acceptor = acceptor;
  }

  @Override
  protected void computeSafely() {
    // The work is done by the children; completion follows once they are all done.
  }

  @Override
  protected void onRegularCompletion(final CountedCompleter<?> caller) throws Throwable {
    // Runs only after all children are done, so every row is already in the result. The results
    // are handed over before super is called.
    this.transientResult.forEachPartitionResult(this.acceptor::onResult);
    super.onRegularCompletion(caller);
  }
}
