package com.ixdaro.tech.concurrency.internal.util;

import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;

import java.util.concurrent.CountedCompleter;
import java.util.concurrent.TimeUnit;

/**
 * A {@link CancellableCountedCompleter} which measures the time taken by the whole task and then
 * performs the logging.
 */
public abstract class ATimingCompleter<T> extends CancellableCountedCompleter<T> {

  /** Serial UID */
  private static final long serialVersionUID = 60106L;

  /** Task start time */
  protected final long startTime = System.nanoTime();

  /**
   * Constructor.
   *
   * @param completer The parent completer.
   */
  protected ATimingCompleter(final CountedCompleter<?> completer) {
    super(completer);
  }

  /** {@inheritDoc} */
  @Override
  protected void computeSafely() throws Throwable {
    // This completer only aggregates the completion of its children; it is never run as a compute
    // task itself, so any call here is treated as a misuse.
    throw new UnsupportedOperationException("Should not be executed");
  }

  /** {@inheritDoc} */
  @Override
  protected void afterCompute(final Throwable err) {
    // Not reached in normal use, since compute never runs for this completer.
    throw new UnsupportedOperationException("Should not be executed");
  }

  /** {@inheritDoc} */
  @Override
  protected final void onRegularCompletion(final CountedCompleter<?> caller) throws Throwable {
    // Parent completion logic runs first so that the logged time covers the whole completed task
    // tree.
    super.onRegularCompletion(caller);
    afterCompletion();
  }

  /**
   * Task completion.
   */
  protected void afterCompletion() {
    // Elapsed time is measured from field initialisation, that is, from construction of the
    // completer, not from when work was forked.
    final long end = System.nanoTime();
    final long duration = end - startTime;
    // Conversion truncates, so a duration of 1,999,999 ns is logged as 1 ms.
    doLog(TimeUnit.NANOSECONDS.toMillis(duration));
  }

  /**
   * Receives the elapsed time in whole milliseconds, truncated from nanoseconds.
   */
  protected abstract void doLog(long elapsedTimeInMillis);
}
