package com.ixdaro.activepivot.core.impl.private_.cellset.impl;

import com.ixdaro.activepivot.core.intf.api.location.IPointLocationReader;
import com.ixdaro.activepivot.core.intf.api.query.result.IPointProcedure;
import com.ixdaro.tech.concurrency.api.interrupt.CancellationUtils;
import com.ixdaro.tech.concurrency.api.interrupt.IInterruptor;

/** Utility class that wraps {@link IPointProcedure} to make them interruptible. */
public abstract class AInterruptiblePointProcedure implements IPointProcedure {
  /** The index mask to check interruption. */
  protected static final int INTERRUPTION_MASK = 255;

  /** The index. */
  protected int count;

  /** The interruptor. */
  protected IInterruptor interruptor;

  @Override
  public boolean execute(IPointLocationReader pointReader, int rowId) {
    // The counter is pre-incremented, so the first check happens on call 255, then every 256 calls
    // (511, 767, ...), keeping the cost of interruption checks low. Overflow of count only shifts
    // the phase.
    if ((++this.count & INTERRUPTION_MASK) == INTERRUPTION_MASK) {
      this.checkInterruption();
    }
    return this.doExecute(pointReader, rowId);
  }

  /**
   * Executes the point procedure.
   *
   * @param pointReader The point location reader
   * @param rowId The row id
   * @return {@code true} to iterate, {@code false} to stop
   */
  protected abstract boolean doExecute(IPointLocationReader pointReader, int rowId);

  /**
   * Checks if the operation is interrupted.
   *
   * <p>A {@link java.util.concurrent.CancellationException} is thrown if the operation has been
   * cancelled.
   */
  protected void checkInterruption() {
    IInterruptor currentInterruptor = this.interruptor;
    if (currentInterruptor == null) {
      // The interruptor is looked up lazily on the first check and cached, so it is taken from the
      // thread running that first check.
      this.interruptor = currentInterruptor = CancellationUtils.getCurrentInterruptor();
    }
    // Throws if the current operation was cancelled, which stops the iteration from inside
    // execute().
    currentInterruptor.checkInterruption();
  }
}
