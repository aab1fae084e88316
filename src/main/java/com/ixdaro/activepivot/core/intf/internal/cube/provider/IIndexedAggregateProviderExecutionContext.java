package com.ixdaro.activepivot.core.intf.internal.cube.provider;

import com.ixdaro.activepivot.core.intf.internal.query.aggregates.ISubTask;
import com.ixdaro.tech.bitmap.internal.IBitmap;

/**
 * Execution context for indexed aggregate providers.
 *
 */
public interface IIndexedAggregateProviderExecutionContext
    extends IAggregateProviderExecutionContext {

  /**
   * {@link ISubTask} braincell. The denotation of the underlying task is an array of {@link IBitmap
   * bitmaps}, one for each measure.
   *
   * @return The braincell storing the task of the execution
   */
  ISubTask<IBitmap[]> getTask();

  /**
   * Shortcut to the raw result of the task braincell: one bitmap per measure, in the task's
   * measure order.
   */
  default IBitmap[] getResult() {
    return getTask().getRawResult();
  }

}
