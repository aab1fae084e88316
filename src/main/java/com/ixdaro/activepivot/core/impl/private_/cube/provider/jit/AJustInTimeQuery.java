/*
 * Wraps a deferred aggregate query so that submitting it never throws. Any Throwable raised by a
 * subclass's unsafeSubmit is passed to the acceptor's completeExceptionally instead. One subclass
 * configures the given query runner with a size tracker, tags and a converted acceptor, then runs
 * it asynchronously under the caller's completer. The other completes the acceptor at once without
 * running any query.
 */
package com.ixdaro.activepivot.core.impl.private_.cube.provider.jit;

import com.ixdaro.activepivot.core.intf.internal.cellset.IInternalAggregatesRetrievalResult;
import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.database.api.query.IPartitionedGenericResultAcceptor;
import com.ixdaro.database.internal.query.IAggregateQueryBuilder;
import com.ixdaro.tech.aggregation.internal.tracker.IRetrievalResultTracker;

import java.util.Map;
import java.util.concurrent.CountedCompleter;
import java.util.function.Supplier;

import lombok.AllArgsConstructor;

public abstract class AJustInTimeQuery {

  /**
   * Callers can rely on every outcome, success or failure, reaching the acceptor rather than
   * escaping as an exception.
   */
  public void submit(
      CountedCompleter<?> completer,
      IPartitionedGenericResultAcceptor<IInternalAggregatesRetrievalResult> acceptor) {
    try {
      unsafeSubmit(completer, acceptor);
    } catch (Throwable ex) {
      // Catching Throwable, not just Exception, means errors thrown during setup also fail the
      // acceptor instead of leaving it waiting.
      acceptor.completeExceptionally(ex);
    }
  }

  protected abstract void unsafeSubmit(
      CountedCompleter<?> completer,
      IPartitionedGenericResultAcceptor<IInternalAggregatesRetrievalResult> acceptor)
      throws Throwable;

  @AllArgsConstructor
  public static class SimpleJustInTimeQuery extends AJustInTimeQuery {
    protected final IDatabaseVersion databaseVersion;
    protected final IAggregateQueryBuilder.IAggregateQueryRunner query;
    protected final JustInTimeResultConverter converter;
    protected final Map<String, String> queryTags;
    protected final Supplier<IRetrievalResultTracker> trackerSupplier;

    @Override
    protected void unsafeSubmit(
        CountedCompleter<?> completer,
        IPartitionedGenericResultAcceptor<IInternalAggregatesRetrievalResult> resultAcceptor) {

      // The converter wraps the caller's acceptor, so the runner feeds results in its own form and
      // they reach the caller already converted.
      var acceptor = converter.getQueryAcceptor(resultAcceptor);
      // The tracker, tags and acceptor are all set before runAsync, which attaches the query's
      // work to the given completer.
      query.withSizeTracker(trackerSupplier)
          .withQueryTags(queryTags)
          .withAcceptor(acceptor)
          .runAsync(completer);
    }
  }

  public static class NoopConditionQuery extends AJustInTimeQuery {
    @Override
    public void unsafeSubmit(
        CountedCompleter<?> completer,
        IPartitionedGenericResultAcceptor<IInternalAggregatesRetrievalResult> acceptor) {

      // No partition result is delivered and no query runs; the acceptor is simply finished.
      acceptor.complete();
    }
  }
}
