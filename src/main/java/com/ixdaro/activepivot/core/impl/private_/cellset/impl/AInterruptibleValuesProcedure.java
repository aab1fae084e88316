package com.ixdaro.activepivot.core.impl.private_.cellset.impl;

import com.ixdaro.activepivot.core.intf.api.location.IPointLocationReader;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IValuesProcedure;
import com.ixdaro.tech.concurrency.api.interrupt.CancellationUtils;
import com.ixdaro.tech.concurrency.api.interrupt.IInterruptor;
import com.ixdaro.tech.records.api.IRecordReader;

/** Utility class that wraps {@link IValuesProcedure} to make them interruptible. */
public abstract class AInterruptibleValuesProcedure implements IValuesProcedure {

  /** The index mask to check interruption. */
  protected static final int INTERRUPTION_MASK = 255;

  /** The index. */
  protected int count;

  /** The interruptor. */
  protected IInterruptor interruptor;

  @Override
  public boolean execute(IPointLocationReader pointReader, int rowId, IRecordReader values) {
    // Pre-increment: the first check occurs on call 255, then every 256 calls, so most rows skip
    // the check.
    if ((++this.count & INTERRUPTION_MASK) == INTERRUPTION_MASK) {
      this.checkInterruption();
    }
    return this.doExecute(pointReader, rowId, values);
  }

  /**
   * Executes the values procedure.
   *
   * @param pointReader The point location reader
   * @param rowId The row id
   * @param values The values record reader
   * @return {@code true} to iterate, {@code false} to stop
   */
  protected abstract boolean doExecute(
      IPointLocationReader pointReader, int rowId, IRecordReader values);

  /**
   * Checks if the operation is interrupted.
   *
   * <p>A {@link java.util.concurrent.CancellationException} is thrown if the operation has been
   * cancelled.
   */
  protected void checkInterruption() {
    IInterruptor currentInterruptor = this.interruptor;
    if (currentInterruptor == null) {
      // Looked up once on the first check and cached; later checks reuse it even if called from
      // another thread.
      this.interruptor = currentInterruptor = CancellationUtils.getCurrentInterruptor();
    }
    // Throws a cancellation exception when the operation was cancelled, aborting the iteration.
    currentInterruptor.checkInterruption();
  }
}
