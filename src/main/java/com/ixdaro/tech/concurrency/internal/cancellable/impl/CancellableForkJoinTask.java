package com.ixdaro.tech.concurrency.internal.cancellable.impl;

import com.ixdaro.tech.concurrency.api.interrupt.IInterruptor;
import com.ixdaro.tech.concurrency.internal.cancellable.ICancellableTask;
import com.ixdaro.tech.core.internal.observability.Observability;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.Scope;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.TimeoutException;

import lombok.Getter;

/**
 * A {@link ForkJoinTask} that is able to be interrupted when one of its related tasks is interrupted.
 * <p>
 * To make lambdas of {@link #executeTask()} easier to implement, the task throws {@link CancellationException}
 * in case of interruption. These exceptions must not be catched by the implementations.
 * </p>
 */
public abstract class CancellableForkJoinTask<T> extends ForkJoinTask<T> implements ICancellableTask {

  private static final long serialVersionUID = 60106L;

  /**
   * The {@link IInterruptor} of the entire task tree.
   * Shared by any subtask.
   *
   * If {@link InternalCancellationUtils#getCurrentTask() the thread related task} is {@code null},
   * this contains the original interruptor.
   */
  protected final IInterruptor interruptor;

  /** The task that was current on the thread before this one started executing, restored afterwards. */
  @Getter
  protected transient ICancellableTask previousTask;

  /** The {@link Span} that was current when this task was created. */
  protected final transient Span parentSpan;

  /** The {@link Context} that was current when this task was created. */
  protected final transient Context context;

  /**
   * Constructs an interruptable task that uses an {@link ExceptionInterruptor} by default.
   */
  protected CancellableForkJoinTask() {
    this(new ExceptionInterruptor());
  }

  /**
   * Constructs an interruptable task with the given interruptor.
   *
   * @param interruptor the interruptor to use
   */
  protected CancellableForkJoinTask(final IInterruptor interruptor) {
    final ICancellableTask parentTask = InternalCancellationUtils.getCurrentTask();

    // Capture the span and the context current at creation time, used as parents when executing.
    this.parentSpan = Span.current();
    this.context = Context.current();

    // Without a current task this is a root; otherwise the given interruptor is ignored so the
    // whole tree shares one.
    if (parentTask == null) {
      // Use the given interruptor for a top-level task.
      this.interruptor = interruptor;
    } else {
      // Find the interruptor of the entire task tree.
      // If the current thread is linked to a task, assume it is the task to fork from.
      // Link to the interruptor of this task.
      this.interruptor = parentTask.getInterruptor();
    }
  }

  @Override
  protected final boolean exec() {
    // An interruptor already tripped skips the body entirely and cancels, so no span or context is
    // pushed for a dead tree.
    if (!this.interruptor.isInterrupted()) {
      // Pushed before the span is made current so nested tasks created inside executeTask inherit
      // this task's interruptor.
      pushExecutionContext();

      final Span span;
      // When tracing is off, the creation-time span is reused; it must then not be ended here,
      // which the identity check below relies on.
      if (Observability.shouldTraceAccordingToSpanLevel(this)) {
        span = Observability.getTracer()
            .spanBuilder(getClass().getSimpleName())
            .setParent(this.context)
            .startSpan();

        span.setAttribute(Observability.TASK_ATTRIBUTE, Observability.normalizeSpace(toString()));
        span.setAttribute(Observability.THREAD_ATTRIBUTE, Thread.currentThread().getName());
      } else {
        // bypass
        span = parentSpan;
      }

      try (final Scope scope = span.makeCurrent()) {
        return executeTask();
      } catch (final Throwable t) {
        // The throwable is recorded then rethrown unchanged, so ForkJoinTask still completes this
        // task exceptionally.
        span.recordException(t).setStatus(StatusCode.ERROR);
        throw t;
      } finally {
        // Runs even on failure so the thread's current task is restored; otherwise later tasks on
        // this worker would inherit the wrong interruptor.
        popExecutionContext();

        if (span != this.parentSpan) {
          span.end();
        }
      }
    } else {
      // Task must be immediately interrupted if
      // the interruptor has been interrupted.
      super.cancel(false);
      // Returning true marks the task as done; cancel has already set its completion status.
      return true;
    }
  }

  /**
   * Execute the actual task.
   *
   * @return {@code true} on completion
   */
  protected abstract boolean executeTask();

  /**
   * Sets the current task in the context.
   * Any task extending this class must call {@link #pushExecutionContext()} and {@link #popExecutionContext()}
   * by itself in its process if it does not use {@link #exec()}.
   */
  protected void pushExecutionContext() {
    previousTask = InternalCancellationUtils.getCurrentTask();
    InternalCancellationUtils.setCurrentTask(this);
  }

  /**
   * Removes the current task from the context.
   * Any task extending this class must call {@link #pushExecutionContext()} and {@link #popExecutionContext()}
   * by itself in its process if it does not use {@link #exec()}.
   */
  protected void popExecutionContext() {
    InternalCancellationUtils.setCurrentTask(previousTask);
    previousTask = null;
  }

  @Override
  public boolean cancel(final boolean mayInterruptIfRunning) {
    // Only an interrupting cancel trips the shared interruptor, which stops every task of the
    // tree, not just this one.
    if (mayInterruptIfRunning) {
      interruptor.interrupt();
    }
    return super.cancel(mayInterruptIfRunning);
  }

  public void checkInterruption() throws CancellationException {
    this.interruptor.checkInterruption();
  }

  @Override
  public IInterruptor getInterruptor() {
    return interruptor;
  }
  
  /** {@link ExceptionInterruptor} that is also interrupted with a {@link TimeoutException} once a deadline is reached. */
  public static class TimedInterruptor extends ExceptionInterruptor {

    /** Timestamp in milliseconds after which the interruptor is automatically interrupted. */
    private final long interruptionTime;
    
    /** {@code TimedInterruptor} also automatically interrupts when the current timestamp reaches {@code timestamp}. */
    public TimedInterruptor(final long timestamp) {
      this.interruptionTime = timestamp;
    }

    @Override
    public void checkInterruption() throws CancellationException {
      interruptIfTimeout();
      super.checkInterruption();
    }

    @Override
    public Throwable getException() {
      interruptIfTimeout();
      return super.getException();
    }

    @Override
    public boolean isInterrupted() {
      interruptIfTimeout();
      return super.isInterrupted();
    }

    private void interruptIfTimeout() {
      // Checked lazily on each query; nothing fires at the deadline, so a tree that never polls is
      // never timed out.
      if (this.exception == null && System.currentTimeMillis() >= this.interruptionTime) {
        interrupt(TimeoutException::new);
      }
    }
  }
}
