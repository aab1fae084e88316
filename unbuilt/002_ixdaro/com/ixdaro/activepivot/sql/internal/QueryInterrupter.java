package com.ixdaro.activepivot.sql.internal;

import com.ixdaro.tech.concurrency.api.interrupt.IInterruptor;

import java.io.Serializable;
import java.util.concurrent.CancellationException;

import lombok.Getter;

/**
 * Class to interrupt queries. This class is useful to regroup the interruption behavior of the
 * queries within the same class.
 */
@Getter
public class QueryInterrupter implements IInterruptor, Serializable {

  /** Serialization version. */
  private static final long serialVersionUID = 60113L;

  /** Was the query interrupted. */
  private volatile boolean interrupted = false;

  /** Constructor. */
  public QueryInterrupter() {}

  @Override
  public void checkInterruption() throws CancellationException {
    // Throws a CancellationException carrying the same text as CancelledQueryException, not that
    // subclass itself.
    if (interrupted) {
      throw new CancellationException(CancelledQueryException.MESSAGE);
    }
  }

  @Override
  public boolean interrupt() {
    // Returns true only for the call that actually switches the state; repeated calls return
    // false. The check and the set are not atomic.
    if (!interrupted) {
      interrupted = true;
      return true;
    }
    return false;
  }

  @Override
  public void registerCallbackOnInterruption(Runnable task) {
    // Callbacks are not supported: interruption is detected through checkInterruption()
  }

  /** Reset the interrupter. */
  public void reset() {
    // Lets the same interrupter be reused for another query once a cancellation has been handled.
    this.interrupted = false;
  }

}
