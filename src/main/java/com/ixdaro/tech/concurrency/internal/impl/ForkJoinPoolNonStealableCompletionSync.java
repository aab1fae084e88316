/*
 * Adapts a FutureValue to ICompletionSync. isDone and both awaitCompletion methods only read the
 * future. getInterruptor returns the interruptor given at construction, which these waits never
 * consult.
 */
package com.ixdaro.tech.concurrency.internal.impl;

import com.ixdaro.tech.concurrency.api.ICompletionSync;
import com.ixdaro.tech.concurrency.api.interrupt.IInterruptor;
import com.ixdaro.tech.concurrency.internal.cancellable.ICancellableTask;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * ICompletionSync implementation waiting for the result of a {@link FutureValue}.
 */
public class ForkJoinPoolNonStealableCompletionSync<T> implements ICompletionSync, ICancellableTask {

  private final FutureValue<T> result;
  private final IInterruptor interruptor;

  public ForkJoinPoolNonStealableCompletionSync(FutureValue<T> result, IInterruptor interruptor) {
    this.result = result;
    this.interruptor = interruptor;
  }

  @Override
  public boolean isDone() {
    return result.isDone();
  }

  @Override
  public void awaitCompletion() {
    try {
      // FutureValue.get throws a RuntimeException result as is; only checked throwables arrive
      // here as ExecutionException.
      result.get();
    } catch (ExecutionException e) {
      throw new IxdaRoRuntimeException(e);
    } catch (InterruptedException e) {
      // The interrupt flag is restored before wrapping, so callers can still see the interruption.
      Thread.currentThread().interrupt();
      throw new IxdaRoRuntimeException(e);
    }
  }

  @Override
  public void awaitCompletion(long timeout, TimeUnit unit) throws TimeoutException {
    try {
      result.get(timeout, unit);
    } catch (ExecutionException e) {
      throw new IxdaRoRuntimeException(e);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IxdaRoRuntimeException(e);
    } catch (TimeoutException e) {
      // helpful diagnostics
      AwaitTimeoutDiagnostics.onAwaitTimeout(timeout, unit);
      // Unlike CompletionSync, a timeout leaves the future untouched, so it can still be completed
      // and awaited again.
      throw e;
    }
  }

  @Override
  public IInterruptor getInterruptor() {
    return interruptor;
  }
}
