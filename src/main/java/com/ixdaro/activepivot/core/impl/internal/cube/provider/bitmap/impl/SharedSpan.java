package com.ixdaro.activepivot.core.impl.internal.cube.provider.bitmap.impl;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.api.trace.StatusCode;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.RequiredArgsConstructor;

/**
 * Manages a shared OTel span instance across multiple partitions and tasks. Provides
 * synchronization (via {@link Lock}) and atomic counting to ensure the span is started and finished
 * exactly once.
 */
@RequiredArgsConstructor
public final class SharedSpan {

  private static final Logger logger = Logger.getLogger(SharedSpan.class.getName());

  private final SpanBuilder spanBuilder;
  /**
   * The lock keeps concurrent callers from each starting a span, since spanBuilder.startSpan may
   * run again inside a retried updateAndGet.
   */
  private final Lock lock = new ReentrantLock(); // Lock for the transient span creation
  private final AtomicInteger nbTasks = new AtomicInteger();
  private final AtomicReference<Span> span = new AtomicReference<>(); // lazy-initialized span
  /**
   * Keyed by partition id; an entry exists only for partitions that called startSpan.
   */
  private final Map<Integer, Long> startTimePerPartition =
      new ConcurrentHashMap<>(); // records start time (in nanoseconds) of each partition task

  private Optional<Span> getStartedSpan() {
    return Optional.ofNullable(this.span.get());
  }

  /**
   * Defines the number of "main" tasks using this span. Every task is expected to invoke {@link
   * SharedSpan#stopSpan(int)}. These tasks may or may not invoke {@link SharedSpan#startSpan(int)}.
   * However a task must either end normally or abruptly for the span to complete. {@code
   * span.end()} will be invoked at the end of the "last" task to use the span.
   *
   * @param nbTasks the number of "main" tasks
   */
  public void setNbTasks(int nbTasks) {
    // Must be called before any stopSpan; a stopSpan that runs first decrements from zero and the
    // span is never ended.
    this.nbTasks.set(nbTasks);
  }

  /**
   * Starts the span if it hasn't been started, using the provided span builder and parent context.
   * Also records the start time for the given partition.
   *
   * @param partition the partition for which the span is started
   */
  public void startSpan(int partition) {
    this.lock.lock();
    try {
      this.span.updateAndGet(
          currentSpan ->
              Objects.requireNonNullElseGet(
                  currentSpan,
                  () -> {
                    return this.spanBuilder.startSpan();
                  }));
    } finally {
      this.lock.unlock();
    }
    // The start time is recorded after the span exists, so a partition that has a time always has
    // a started span.
    this.startTimePerPartition.put(partition, System.nanoTime());
  }

  /**
   * Records an exception thrown during the computation of the retrieval on a given partition.
   *
   * @param partitionId the partition for which the exception occurred.
   * @param t the thrown exception.
   */
  public void recordException(int partitionId, Throwable t) {
    // Errors mark the whole shared span, not one partition, with status ERROR.
    getStartedSpan()
        .ifPresentOrElse(
            currentSpan -> {
              currentSpan.setStatus(StatusCode.ERROR);
              currentSpan.addEvent(
                  "Error while computing the result on partition "
                      + partitionId
                      + ". Message: "
                      + t.getMessage());
            },
            () -> {
              // Calling this before startSpan trips the assertion when assertions are enabled;
              // otherwise it only logs a warning.
              assert false : "The span should have been started";
              logger.log(Level.WARNING, "Span not started for partition {0}", partitionId);
            });
  }

  /**
   * Stops the span if all tasks have stopped. Adds an event to the span, logging the partition and
   * duration of the task.
   *
   * @param partitionId the partition for which the task stopped.
   */
  public void stopSpan(int partitionId) {
    // Partitions that never called startSpan add no event but still count toward ending the span.
    if (this.startTimePerPartition.containsKey(partitionId)) {
      // add an event only if the task was started using the startSpan method
      getStartedSpan()
          .ifPresent(
              currentSpan -> {
                // add an event to the span with the partition and duration of the task
                StringBuilder eventMessage = buildEventMessage(partitionId);
                currentSpan.addEvent(eventMessage.toString());
              });
    }
    // ends the span when all parent tasks are completed
    int nb = this.nbTasks.decrementAndGet();
    // The span ends only when the count reaches exactly zero; extra calls push it negative and end
    // nothing.
    if (nb == 0) {
      getStartedSpan()
          .ifPresent(
              readSpan -> {
                // A failure while ending the span is logged and swallowed, so it does not affect
                // the retrieval result.
                try {
                  readSpan.end();
                } catch (Exception e) {
                  logger.log(Level.WARNING, "Error while stopping the span", e);
                }
              });
    }
  }

  /**
   * Builds a span event message for the given partition, including the duration if available.
   *
   * @param partitionId the partition for which the event is generated
   * @return a StringBuilder containing the event message
   */
  private StringBuilder buildEventMessage(int partitionId) {
    StringBuilder eventMessage = new StringBuilder();
    eventMessage.append("Retrieval completed on partition ").append(partitionId).append(".");
    if (this.startTimePerPartition.containsKey(partitionId)) {
      long startTime = this.startTimePerPartition.get(partitionId);
      long endTime = System.nanoTime();
      // Durations are cut down to whole milliseconds, for example 2,700,000 ns gives 2 ms.
      eventMessage.append(" Duration: ").append(TimeUnit.NANOSECONDS.toMillis(endTime - startTime)).append(" ms.");
    }
    return eventMessage;
  }
}
