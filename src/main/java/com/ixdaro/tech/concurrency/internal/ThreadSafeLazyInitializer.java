package com.ixdaro.tech.concurrency.internal;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.concurrent.atomic.AtomicReference;

import lombok.NonNull;

/**
 * A {@link ThreadSafeLazyInitializer} wraps resource initialization.
 *
 * @param <T> the type of resource
 */
public class ThreadSafeLazyInitializer<T> implements ILazyInitializer<T> {

  /** A tombstone object to indicate a non-instantiated initializee. */
  private static final Object TOMBSTONE = new Object();
  /** The resolved value, or {@link #TOMBSTONE} while not yet initialized. */
  private final AtomicReference<Object> ref =
      new AtomicReference<>(ThreadSafeLazyInitializer.TOMBSTONE);
  /** The resource initializer. */
  private ThrowingSupplier<T> supplier;

  /**
   * Instantiate a {@link ThreadSafeLazyInitializer} with the given {@link ThrowingSupplier}.
   *
   * @param supplier the resource's supplier
   */
  public ThreadSafeLazyInitializer(final @NonNull ThrowingSupplier<T> supplier) {
    this.supplier = supplier;
  }

  /** {@inheritDoc} */
  @Override
  public boolean isInitialized() {
    // A null result still counts as initialized, since only TOMBSTONE marks the unset state.
    return this.ref.getAcquire() != TOMBSTONE;
  }

  /** {@inheritDoc} */
  @Override
  public T get() {
    Object localValue = this.ref.getAcquire();
    if (localValue == TOMBSTONE) {
      // Double-checked locking: the second read inside the monitor prevents running the supplier
      // twice.
      synchronized (this) {
        localValue = this.ref.getAcquire();
        if (localValue == TOMBSTONE) {
          try {
            localValue = this.supplier.get();
          } catch (Exception e) {
            // On failure the supplier is kept and the state stays TOMBSTONE, so a later get
            // retries.
            throw new IxdaRoRuntimeException(e);
          }
          /* Make supplier available for garbage collection */
          //noinspection AssignmentToNull
          this.supplier = null;
          /* Store the value */
          this.ref.setRelease(localValue);
        }
      }
    }
    /* Since the type of the placeholder object is Object and the instance has only one type, this cast is certain to succeed */
    @SuppressWarnings("unchecked")
    final T typedValue = (T) localValue;
    return typedValue;
  }

  /** {@inheritDoc} */
  @Override
  public String toString() {
    final Object localValue = this.ref.getAcquire();
    if (localValue == TOMBSTONE) {
      return "UNINITIALIZED";
    }
    return "{value=" + localValue.toString() + '}';
  }

  /**
   * A functional interface for a supplier of possibly exception-throwing values.
   *
   * @param <T> the returned type.
   */
  @FunctionalInterface
  public interface ThrowingSupplier<T> {

    /**
     * Returns a result.
     *
     * @return a result
     * @throws Exception if unable to compute a result
     */
    T get() throws Exception;
  }
}
