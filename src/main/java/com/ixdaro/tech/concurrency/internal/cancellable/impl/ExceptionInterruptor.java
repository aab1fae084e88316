package com.ixdaro.tech.concurrency.internal.cancellable.impl;

import com.ixdaro.tech.concurrency.api.interrupt.IInterruptor;
import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.internal.util.UnsafeUtil;
import com.ixdaro.tech.logging.common.internal.LoggerSwitcher;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.function.Supplier;

import lombok.Getter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link IInterruptor} that throws an exception when interrupted.
 */
public class ExceptionInterruptor implements IInterruptor {
  
  /** Logger of the class. */
  private static final Logger LOGGER = LoggerSwitcher.select(
      LoggerFactory.getLogger(TechLoggerConstants.CONCURRENCY_LOGGER.getName()),
      LoggerFactory.getLogger(ExceptionInterruptor.class)
  );

  /** Stored exception. Empty until the task has been interrupted. */
  @Getter
  volatile Throwable exception;

  /** The callbacks to run when interrupted. */
  private final List<Runnable> callbacks = new ArrayList<>();

  @Override
  public void checkInterruption() throws CancellationException {
    final Throwable underlyingException = this.exception;
    if (underlyingException != null) {
      if (underlyingException instanceof CancellationException cancellationException) {
        throw cancellationException;
      }
      // Rethrows any stored throwable unchecked, so a TimeoutException or other error surfaces
      // even though only CancellationException is declared.
      UnsafeUtil.throwException(underlyingException);
    }
  }

  @Override
  public boolean interrupt() {
    return interrupt(CancellationException::new);
  }

  /**
   * Interrupts with a specific {@code error}.
   *
   * @param error the error to interrupt with.
   * @return {@code true} if this call interrupted the interruptor
   */
  public boolean interrupt(final Throwable error) {
    return interrupt(() -> error);
  }

  /**
   * Interrupts with a specific error supplied by {@code throwableSupplier}.
   *
   * @param throwableSupplier the supplier of the error
   * @return {@code true} if this call interrupted the interruptor
   */
  boolean interrupt(final Supplier<Throwable> throwableSupplier) {
    // Only the first interrupt stores its error; the supplier of later calls is never invoked.
    final boolean hasInterrupted = setExceptionIfNotInterrupted(throwableSupplier);

    if (hasInterrupted) {
      // Callbacks run outside the lock so a callback may call back into this interruptor without
      // deadlock.
      triggerCallbacks();
    }

    return hasInterrupted;
  }

  private synchronized boolean setExceptionIfNotInterrupted(final Supplier<Throwable> throwableSupplier) {
    if (this.exception == null) {
      this.exception = throwableSupplier.get();
      return true;
    }
    return false;
  }

  private void triggerCallbacks() {
    final List<Runnable> toRun;
    synchronized (this) {
      // Copy and clear under the lock so each callback runs at most once even with concurrent
      // interrupts.
      toRun = new ArrayList<>(this.callbacks);
      this.callbacks.clear();
    }
    for (final Runnable callback : toRun) {
      try {
        callback.run();
      } catch (final Exception e) {
        // A failing callback is logged and skipped so the remaining callbacks still run.
        LOGGER.atWarn().setCause(e).log("Failed to run a callback on interruption.");
      }
    }
  }

  @Override
  public boolean isInterrupted() {
    return this.exception != null;
  }

  @Override
  public Registration registerCallbackOnInterruption(final Runnable callback) {
    final boolean hasRegistered = registerCallbackIfNotInterrupted(callback);

    // Do immediately the callback
    if (!hasRegistered) {
      // Already interrupted: the callback runs at once on the caller's thread and nothing is kept.
      callback.run();
      return Registration.NO_OP;
    }

    return () -> unregisterCallback(callback);
  }

  private synchronized boolean registerCallbackIfNotInterrupted(final Runnable callback) {
    // Checked under the same lock as the exception is set, so a callback is either stored before
    // triggering or run directly, never lost.
    if (this.exception == null) {
      this.callbacks.add(callback);
      return true;
    }
    return false;
  }

  private synchronized void unregisterCallback(final Runnable callback) {
    this.callbacks.remove(callback);
  }

  @Override
  public String toString() {
    return this.getClass().getSimpleName()
        + "["
        + "error=" + this.exception
        + "]";
  }
}
