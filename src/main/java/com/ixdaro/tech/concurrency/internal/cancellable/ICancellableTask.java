package com.ixdaro.tech.concurrency.internal.cancellable;

import com.ixdaro.tech.concurrency.api.interrupt.IInterruptor;

/**
 * Interface for cancellable tasks. Cancelling tasks is performed via an {@link IInterruptor}.
 *
 */
public interface ICancellableTask {

  /** Returns the interruptor to be used to interrupt self. */
  IInterruptor getInterruptor();
}
