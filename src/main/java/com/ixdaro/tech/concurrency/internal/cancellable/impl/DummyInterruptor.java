/*
 * Supplies one shared IInterruptor that is never interrupted: checkInterruption never throws and
 * isInterrupted returns false, while trying to interrupt it or to register an interruption
 * callback throws UnsupportedOperationException.
 */
package com.ixdaro.tech.concurrency.internal.cancellable.impl;

import com.ixdaro.tech.concurrency.api.interrupt.IInterruptor;

import java.util.concurrent.CancellationException;

/** Dummy inert implementation of {@link IInterruptor}. */
public final class DummyInterruptor implements IInterruptor {

  /** Single instance of {@link DummyInterruptor}. */
  public static final DummyInterruptor INSTANCE = new DummyInterruptor();

  /**
   * Private so that INSTANCE stays the only instance.
   */
  private DummyInterruptor() {}

  @Override
  public void checkInterruption() throws CancellationException {
    // No exception is thrown ever.
  }

  @Override
  public boolean isInterrupted() {
    return false;
  }

  @Override
  public boolean interrupt() {
    throw new UnsupportedOperationException("Cannot interrupt a task outside of the pool.");
  }

  @Override
  public Registration registerCallbackOnInterruption(final Runnable callback) {
    throw new UnsupportedOperationException("Cannot register interruptor callback outside of the pool.");
  }
}
