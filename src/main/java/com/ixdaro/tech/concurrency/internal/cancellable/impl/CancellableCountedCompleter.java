package com.ixdaro.tech.concurrency.internal.cancellable.impl;

import com.ixdaro.tech.concurrency.api.interrupt.IInterruptor;
import com.ixdaro.tech.concurrency.internal.cancellable.ICancellableTask;
import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.api.properties.IxdaRoProperty;
import com.ixdaro.tech.core.api.properties.PropertyRegistry;
import com.ixdaro.tech.core.internal.observability.Observability;
import com.ixdaro.tech.logging.common.internal.LoggerSwitcher;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.Scope;

import java.util.concurrent.CountedCompleter;

import lombok.Getter;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link CountedCompleter} implementation for cancellable computations, managed via an {@link
 * ExceptionInterruptor}.
 * <p>
 * It contains the following improvements over the basic {@link CountedCompleter}:
 *
 * <ul>
 *   <li>improved cancellation (stop everything through an interruptor, see {@link
 *       ExceptionInterruptor});
 *   <li>capability to set a preferred completion thread by setting its pool id (see {@link
 *       #setPreferredCompletionPoolId(int)} and {@link #getPreferredCompletionPoolId()}).
 * </ul>
 *
 */
public abstract class CancellableCountedCompleter<T> extends CountedCompleter<T>
    implements ICancellableTask {

  /**
   * Serialized form version; change only with the serialization format.
   */
  private static final long serialVersionUID = 60100L;

  private static final Logger LOGGER =
      LoggerSwitcher.select(
          LoggerFactory.getLogger(TechLoggerConstants.CONCURRENCY_LOGGER.getName()),
          LoggerFactory.getLogger(CancellableCountedCompleter.class));

  /** Whether to log suppressed exceptions. */
  protected static final boolean LOG_SUPPRESSED_EXCEPTIONS =
      PropertyRegistry.getBoolean(IxdaRoProperty.LOG_SUPPRESSED_PROPERTY, true);

  /** The cancellable task's interruptor, used to cancel and inspect the task. */
  protected final ExceptionInterruptor interruptor;

  /** The parent span of the task. */
  protected final transient Span parentSpan;

  /**
   * The {@link Span} in which the task runs. Might be different from {@link #parentSpan} depending
   * on the span level.
   */
  @Getter
  private transient Span currentSpan;

  /** Flag indicating whether this task really started to execute. */
  private transient boolean startTask;

  /** The context to use as the parent context for new spans created in {@link #compute()}. */
  protected final transient Context traceContext;

  /** Special pool ID that represents any thread pool. */
  public static final int WHATEVER_POOL = -1;

  /**
   * ID of the preferred pool of threads, i.e. "worker" pool over the {@link
   * java.util.concurrent.ForkJoinWorkerThread worker threads pools}, for {@link
   * #onCompletion(CountedCompleter)}.
   */
  @Getter
  protected volatile int preferredCompletionPoolId = WHATEVER_POOL;

  /**
   * Builds a new cancellable activity.
   *
   * @param completer activity's parent
   */
  protected CancellableCountedCompleter(final @Nullable CountedCompleter<?> completer) {
    // Children share the parent's interruptor so cancellation spreads through the tree; a
    // non-cancellable parent yields a fresh one.
    this(completer, retrieveInterruptor(completer));
  }

  /**
   * Builds a cancellable activity.
   *
   * @param completer activity's parent
   * @param interruptor activity's interruptor
   */
  protected CancellableCountedCompleter(
      final @Nullable CountedCompleter<?> completer, final IInterruptor interruptor) {
    super(completer);
    // Captured on the creating thread so spans made in compute, possibly on another thread, attach
    // to the submitter's trace.
    this.parentSpan = Span.current();
    this.traceContext = Context.current();
    // if we have a non-ExceptionInterruptor, then we cannot set its exception, which is uncool
    // the parameter should always be either an exception interruptor, or use the one from the parent
    this.interruptor =
        (interruptor instanceof ExceptionInterruptor)
            ? (ExceptionInterruptor) interruptor
            // dangerous fallback, we lose any partial ordering
            : new ExceptionInterruptor();
  }

  /**
   * Builds a new cancellable activity.
   *
   * @param interruptor activity's interruptor
   */
  protected CancellableCountedCompleter(IInterruptor interruptor) {
    // null completer for places such as services
    this(null, interruptor);
  }

  /**
   * Retrieves the {@link ExceptionInterruptor} from a completer, which might not be a {@linkplain
   * CancellableCountedCompleter cancellable countedCompleter}.
   *
   * @param completer the completer
   * @return the {@linkplain ExceptionInterruptor exception interruptor} of this completer
   */
  public static ExceptionInterruptor retrieveInterruptor(final @Nullable CountedCompleter<?> completer) {
    if (completer instanceof CancellableCountedCompleter<?>) {
      return ((CancellableCountedCompleter<?>) completer).interruptor;
    }
    return new ExceptionInterruptor();
  }

  /**
   * Treatment to perform and which will be safely executed.
   *
   * @throws Throwable If an error occurs during treatment.
   */
  protected abstract void computeSafely() throws Throwable;

  /**
   * Sets the pool ID. Should be called only once.
   *
   * @param poolId ID of the preferred
   *     {@link java.util.concurrent.ForkJoinWorkerThread#getPoolIndex() pool}.
   * @throws IllegalArgumentException When trying to set the completion thread pool more than once.
   */
  public void setPreferredCompletionPoolId(final int poolId) {
    // Setting the same id twice is a no-op; only a different second id is rejected.
    if (this.preferredCompletionPoolId == WHATEVER_POOL) {
      this.preferredCompletionPoolId = poolId;
    } else if (this.preferredCompletionPoolId != poolId) {
      //  should not happen: preferred completion pool id must not be set more than once
      throw new IllegalArgumentException(
          "The preferred completion pool ID of a completer should not be set more than once.");
    } else {
      // preferredCompletionPoolId == poolId, no-op
    }
  }

  /**
   * What to do after the activity has been executed.
   * <p>
   * Overriding is refrained but encouraged to take into account the possible exception raised.
   *
   * @param t A potential thrown exception, or null
   */
  protected void afterCompute(Throwable t) {
    tryComplete();
  }

  /**
   * Treatment to require to execute a synchronous call, before {@link #afterExec(Throwable)}.
   *
   * @throws Throwable If an error occurs during treatment.
   */
  protected void execSafely() throws Throwable {
    computeSafely();
  }

  /**
   * What to do after having executed a computation, synchronous or asynchronous.
   * <p>
   * Overriding is refrained but encouraged to take into account the possible exception raised.
   * <p>
   * By default, performs the {@link #afterCompute(Throwable) after computation} operation.
   *
   * @param t A potential thrown exception, or null.
   */
  protected void afterExec(Throwable t) {
    afterCompute(t);
  }

  @Override
  public final void compute() {
    Throwable ex = null;
    // Reset each run so terminateSpan reflects whether this execution actually began.
    this.startTask = false;
    ICancellableTask prevTask = pushExecutionContext();
    // Creating the span
    if (Observability.shouldTraceAccordingToSpanLevel(this)) {
      // Own span only when the span level allows; otherwise the parent span is reused and
      // terminateSpan will not end it.
      this.currentSpan =
          Observability.getTracer()
              .spanBuilder(getClass().getSimpleName())
              .setParent(this.traceContext)
              // TODO retrieve attributes details from children classes
              .setAttribute(Observability.TASK_ATTRIBUTE, Observability.normalizeSpace(this.toString()))
              .setAttribute(Observability.THREAD_ATTRIBUTE, Thread.currentThread().getName())
              .startSpan();
    } else {
      this.currentSpan = this.parentSpan;
    }
    // Launching the task in scope with the correct thread context
    try (Scope scope = this.currentSpan.makeCurrent()) {
      try {
        // Checking if registry has been interrupted
        this.startTask = !this.interruptor.isInterrupted();
        if (this.startTask) {
          // Executing the current task and registering its exception in progress
          execSafely();
        } else {
          onCancelledComputation(this.interruptor.getException());
        }
      } catch (Throwable t) {
        ex = t;
        // Exceptions are not rethrown: they are recorded in the shared interruptor so siblings and
        // the completion path see them.
        suppressExceptionAndRegisterInInterruptor(t);
        this.currentSpan.setStatus(StatusCode.ERROR);
      } finally {
        try {
          // Always runs, even after failure or cancellation, because it normally calls
          // tryComplete; skipping it would leave parents waiting forever.
          afterExec(ex);
        } catch (Throwable t) {
          suppressExceptionAndRegisterInInterruptor(t);
        } finally {
          // Restores the previous current task even if afterExec throws, since nested tasks on one
          // thread share that slot.
          popExecutionContext(prevTask);
        }
      }
    }
  }

  /**
   * Logs optionally the suppressed exception and register it in the interruptor.
   * It is recommended to override {@link #onSuppressedException(Throwable)} instead.
   *
   * @param t the throwable suppressed by the computation.
   */
  protected void suppressExceptionAndRegisterInInterruptor(Throwable t) {
    if (this.currentSpan != null) {
      this.currentSpan.recordException(t);
    }
    this.interruptor.interrupt(t);
    onSuppressedException(t);
  }

  /**
   * Callback after having interrupted a computation but prior to calling {@link
   * #afterCompute(Throwable)}.
   *
   * @param t the initial exception that has been uniformized
   */
  protected void onCancelledComputation(Throwable t) {
    // Do nothing per default
  }

  @Override
  public boolean cancel(boolean mayInterruptIfRunning) {
    // mayInterruptIfRunning is ignored; cancelling only raises the interruptor flag.
    return this.interruptor.interrupt();
  }

  /**
   * Attempts to cancel execution of this task and all its descendants, registering a given cause
   * into its interruptor.
   * <p>
   * Awaiting thread will be unblocked as soon as the cancellation has been deeply and fully
   * processed (i.e. when interrupted tasks have been joined).
   * <p>
   * Please note that this cancellable task has only the responsibility of raising the {@link
   * IInterruptor}'s flag; its children are responsible of managing their lifecycle in presence of
   * interruption (i.e. being killed while blocked, etc.) either by invoking the {@link
   * #checkInterruption()} method, or by implementing an appropriate processing on {@link
   * #onCompletion(CountedCompleter)} given above.
   *
   * @param cause The cause of the interruption.
   */
  public void cancel(Throwable cause) {
    this.interruptor.interrupt(cause);
  }

  /**
   * Checks whether the current task has been interrupted.
   * <p>
   * Cancellable tasks can call this method to propagate the interruption order for internal
   * subtasks.
   *
   * @throws Throwable Interruption cause processed by the {@linkplain IInterruptor interruptor}.
   */
  public void checkInterruption() throws Throwable {
    this.interruptor.checkInterruption();
  }

  @Override
  public final void onCompletion(CountedCompleter<?> caller) {
    try {
      // Do normal processing if the exception registry registers nothing
      if (!this.interruptor.isInterrupted()) {
        // Preparing the execution context
        ICancellableTask prevTask = pushExecutionContext();
        try {
          // We bind exceptions generated during completion to the interruption mechanism
          onRegularCompletion(caller);
        } catch (Throwable ex) {
          // interrupt exception might be registered already, but this call will assure consistency
          // (otherwise some assertion might fail)
          suppressExceptionAndRegisterInInterruptor(ex);
          // TODO use TerminableInterruptor as root source for terminating the others ?
          if (!(getCompleter() instanceof CancellableCountedCompleter)) {
            // If it is a root task (thus no completer or a non cancellable completer),
            // we use the interruptor to propagate the exception
            // quiet completion being skipped, using complete exceptionally instead
            // (throwing the exception is insufficient since it is then replaced by a
            // RejectedExecutionException
            completeExceptionally(this.interruptor.getException());
          }
        } finally {
          popExecutionContext(prevTask);
        }
      } else {
        // Do an exceptional completion instead
        performExceptionalCompletion(this.interruptor.getException(), caller);
      }
    } finally {
      // Runs whichever branch was taken, so the span is closed at completion.
      terminateSpan();
      if (autoComplete()) {
        // Confirm to parent the current state of the registry
        quietlyComplete();
      }
    }
  }

  /**
   * Checks whether this task has treated all of its changes or not.
   * <p>
   * By default, checks if the task is done.
   *
   * @return {@code true} if and only if the task has treated its changes.
   */
  public boolean hasCompletedWork() {
    return isDone();
  }

  /**
   * Indicates whether the task must automatically complete on completion even if an exception has
   * been registered.
   * Does nothing by default, as the task may still be running.
   * <p>
   * When the root task has been pulled out, one MUST remember calling {@code quietlyComplete} if
   * this toggle returns true.
   *
   * @return {@code true} if and only if the task will simply complete, ignoring the registered
   * exception.
   */
  protected boolean autoComplete() {
    return false;
  }

  private void terminateSpan() {
    // Only spans started by this task are ended; the parent span belongs to the caller.
    if (this.currentSpan != this.parentSpan) {
      // if something has started, end the span
      if (this.startTask) {
        this.currentSpan.end();
      }
      // if there was an exception before the call to startTask,
      // set the span status to error (and do nothing otherwise)
      else if (this.currentSpan != null) {
        this.currentSpan.setStatus(StatusCode.ERROR).end();
      }
    }
  }

  /**
   * Performs a synchronous execution of the task.
   * <p>
   * Return whether this execution has actually done something or not. If true, this instance will
   * consider itself performed.
   *
   * @return a boolean that indicates if the task has done something.
   * @see java.util.concurrent.ForkJoinTask#quietlyInvoke()
   */
  public boolean syncExec() {
    compute();
    // Always true because compute itself drives completion through afterExec.
    return true;
    // Always true, CountedCompleter cannot return a value without delegating the task.
    // Also refrain the use of quietlyInvoke() to ensure the task completion, as it might be
    // retrieved when having absolutely nothing to do.
  }

  /**
   * Performs an asynchronous execution of the task.
   *
   * @see java.util.concurrent.ForkJoinTask#fork()
   */
  public void asyncExec() {
    fork();
  }

  /**
   * Sets the raw result, then try updating the completion status.
   *
   * @param rawResult the given raw result.
   * @see CountedCompleter#setRawResult(Object)
   * @see CountedCompleter#tryComplete()
   */
  public void setResultAndTryComplete(T rawResult) {
    setRawResult(rawResult);
    tryComplete();
  }

  /**
   * Like {@link #completeExceptionally(Throwable)}, but wrapped in its defined processing.
   *
   * @param t Throwable registered on execution, must not be {@code null}.
   * @param caller Completer involved from the completion, {@code this} by default in case of
   *          explicite call.
   */
  protected void performExceptionalCompletion(final Throwable t, final CountedCompleter<?> caller) {
    // we ensure that the exception cannot be null
    assert (t != null) : "Exception should not be null there!";

    // if root task (no cancellable completer), completing exceptionally
    if (!(getCompleter() instanceof CancellableCountedCompleter)) {
      // by default, completing exceptionally,
      // which may be overwritten depending on the inheriting activity
      completeExceptionally(t);
    }
    // using the processing dedicated to the equivalent happening in onCompletion
    // these activities should manage their exceptions themselves
    else {
      onExceptionalCompletion(t, caller);
    }
  }

  /**
   * Returns the interruptor of this task.
   *
   * @return the interruptor of this task.
   */
  @Override
  public ExceptionInterruptor getInterruptor() {
    return this.interruptor;
  }

  /**
   * Prepare the execution context for compute.
   *
   * @return the context
   */
  protected ICancellableTask pushExecutionContext() {
    // setting current task in execution context and store previous task
    ICancellableTask prev = InternalCancellationUtils.getCurrentTask();
    InternalCancellationUtils.setCurrentTask(this);
    return prev;
  }

  /**
   * Reset the execution context after compute.
   *
   * @param prevTask The previous context.
   */
  protected void popExecutionContext(final ICancellableTask prevTask) {
    InternalCancellationUtils.setCurrentTask(prevTask);
  }

  /**
   * Redirected to avoid the original {@link CountedCompleter#onCompletion(CountedCompleter)}
   * method.
   *
   * @param caller completer invoking the completion, can be itself.
   * @throws Throwable if an exception occurs during the completion procedure.
   * @see CountedCompleter#onCompletion(CountedCompleter)
   */
  protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
    super.onCompletion(caller);
  }

  /**
   * Callback after having suppressed an exception.
   *
   * @param ex the suppressed exception.
   */
  protected void onSuppressedException(final Throwable ex) {
    if (LOG_SUPPRESSED_EXCEPTIONS) {
      // using lazy logger
      LOGGER
          .atWarn()
          .setCause(ex)
          .log(
              () ->
                  "Encountered a suppressed exception while executing a CountedCompleter: "
                      + this);
    }
  }

  /**
   * Completes this task quietly if and only if it is not yet done, otherwise delegates to the
   * default {@link CountedCompleter#onExceptionalCompletion(Throwable, CountedCompleter)}.
   * <p>
   * The result of this test is returned; if it is {@code false} (which is the case when the task is
   * not yet done), then the task has been quietly completed.
   *
   * @param ex the exception to which this activity must complete. This value is inherited from the
   *          parent.
   * @param caller caller to complete, can be different to {@code this}.
   * @return the result of the default exceptional completion, or {@code false} if the task was not
   *     yet done.
   */
  protected boolean completeExceptionallyIfNeeded(Throwable ex, CountedCompleter<?> caller) {
    if (!isDone()) {
      // end the span and complete quietly
      terminateSpan();
      quietlyComplete();
      return false;
    } else {
      // call the default exceptional completion, which might have been overloaded
      return super.onExceptionalCompletion(ex, caller);

    }
  }
}
