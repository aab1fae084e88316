package com.ixdaro.tech.concurrency.internal.interrupt;

import com.ixdaro.tech.concurrency.api.interrupt.CancellationUtils;
import com.ixdaro.tech.concurrency.api.interrupt.IInterruptionChecker;

/**
 * Implementation of {@link IInterruptionChecker} which checks for cross-thread based interruption
 * using {@link CancellationUtils} and intra-thread interruption using {@link
 * Thread#isInterrupted()}.
 */
public class InterruptionChecker implements IInterruptionChecker {

  @Override
  public void checkInterruption() throws InterruptedTaskException {
    // Cross-thread cancellation is checked first, so its exception wins when both kinds of
    // interruption are pending.
    CancellationUtils.checkCurrentInterruption();

    // isInterrupted() leaves the flag set, so later checks and blocking calls on this thread still
    // see the interrupt.
    if (Thread.currentThread().isInterrupted()) {
      throw new InterruptedTaskException(
          "Thread has been interrupted: " + Thread.currentThread().getName());
    }
  }
}
