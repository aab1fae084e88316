/*
 * Routes per-partition query results to a pending completer for each store partition. A slot is
 * cleared when it takes its result, so that partition is not finished a second time. complete()
 * ends every slot still pending with a null result. completeExceptionally fails them, but only on
 * its first call. The span records a result event per partition, plus any error.
 */
package com.ixdaro.activepivot.core.impl.private_.cube.provider.jit;

import com.ixdaro.activepivot.core.intf.internal.cellset.IInternalAggregatesRetrievalResult;
import com.ixdaro.database.api.query.IPartitionedGenericResultAcceptor;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.StatusCode;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class JITQueryResultAcceptor
    implements IPartitionedGenericResultAcceptor<IInternalAggregatesRetrievalResult> {

  /**
   * Slot p holds the completer waiting for partition p. A null slot means none was registered or
   * it has already received its result.
   */
  protected final AtomicReferenceArray<CancellableCountedCompleter<IInternalAggregatesRetrievalResult>>
      retrievals;
  private final Span span;

  private final AtomicBoolean hasCompletedExceptionally = new AtomicBoolean(false);

  public JITQueryResultAcceptor(
      CancellableCountedCompleter<IInternalAggregatesRetrievalResult>[] retrievals, Span span) {
    this.retrievals = new AtomicReferenceArray<>(retrievals);
    this.span = span;
  }

  @Override
  public void onResult(int storePartitionId, IInternalAggregatesRetrievalResult result) {
    final CancellableCountedCompleter<IInternalAggregatesRetrievalResult> retrieval;
    // A partition id beyond the array length is treated like an empty slot and takes the else
    // branch.
    if (storePartitionId < this.retrievals.length()
        && (retrieval = this.retrievals.get(storePartitionId))
            != null) { // a future retrieval exists
      // make sure it is not retrieved later
      this.retrievals.set(storePartitionId, null);
      retrieval.setResultAndTryComplete(result);
    } else {
      // no future retrieval for that partition: only an empty result is accepted
      if (result != null && !result.isEmpty()) {
        String errorMsg = "Unexpected result in partition " + storePartitionId;
        var ex = new IllegalStateException(errorMsg);
        this.span.recordException(ex).setStatus(StatusCode.ERROR, errorMsg);
        throw ex;
      }
    }
    this.span.addEvent("Result produced for partition " + storePartitionId);
  }

  /**
   * With t null, each remaining completer receives a null result; otherwise each is completed
   * exceptionally with t.
   */
  protected void completePartitions(Throwable t) {
    final int numPartitions = this.retrievals.length();
    for (int p = 0; p < numPartitions; p++) {
      final CancellableCountedCompleter<?> retrieval = retrievals.get(p);
      if (retrieval != null) {
        if (t == null) {
          retrieval.setResultAndTryComplete(null);
        } else {
          retrieval.completeExceptionally(t);
        }
      }
    }
  }

  @Override
  public void complete() {
    // The span ends before the remaining partitions are completed.
    span.end();
    completePartitions(null);
  }

  @Override
  public void completeExceptionally(Throwable ex) {
    // The compareAndSet lets only the first failure complete the partitions and end the span.
    // Later calls do nothing.
    if (this.hasCompletedExceptionally.compareAndSet(false, true)) {
      completePartitions(ex);
      this.span.setStatus(StatusCode.ERROR, ex.getMessage()).recordException(ex).end();
    }
  }
}
