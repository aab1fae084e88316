package com.ixdaro.activepivot.core.intf.internal.query.aggregates;

import java.util.concurrent.ForkJoinTask;

/**
 * An event whose processing runs as a fork-join task; the task is given to the event first, and
 * the event is told when that task finishes.
 */
public interface IAsyncProcessedEvent {

  /** Sets the processing task for this event. */
  void setProcessingTask(ForkJoinTask<?> processingTask);

  /** Notifies the event that its processing task has been completed. */
  void notifyProcessingTaskCompletion(ForkJoinTask<?> processingTask);
}
