package com.ixdaro.tech.concurrency.internal;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;

/**
 * A utility class to lazily initialize and evaluate a resource only once. The resolution process
 * comes with a lock that prevent the resource to be initialized by multiple concurrent reader
 * processes.
 *
 * @param <T> The resolved attribute type
 */
public final class LazyAttributeResolver<T> {

  /**
   * Sealed so the resolved state can be tested by type without locking.
   */
  private sealed interface Holder<T> permits UnresolvedHolder, ResolvedHolder {

    T resolve();
  }

  @RequiredArgsConstructor
  private final class UnresolvedHolder implements Holder<T> {
    private final Supplier<T> supplier;
    private final Consumer<T> initializer;
    private final Supplier<T> getter;

    @Override
    public T resolve() {
      final T resolvedValue = this.supplier.get();
      this.initializer.accept(resolvedValue);
      // Swaps to the resolved holder only after the initializer succeeds; if the supplier or
      // initializer throws, the state stays unresolved and the next call retries.
      LazyAttributeResolver.this.resolved = new ResolvedHolder<>(this.getter);
      return this.getter.get();
    }
  }

  private record ResolvedHolder<T>(Supplier<T> getter) implements Holder<T> {
    @Override
    public T resolve() {
      return this.getter.get();
    }
  }

  /**
   * @return A new object to lazily initialize and evaluate an attribute
   */
  public static <T> LazyAttributeResolver<T> create(
      final Supplier<T> supplier, final Consumer<T> initializer, Supplier<T> getter) {
    return new LazyAttributeResolver<>(supplier, initializer, getter);
  }

  /**
   * Prefer the use of {@link #create(Supplier, Consumer, Supplier)} over this constructor.
   *
   * @param supplier     The method to use to lazily create the resource to initialize / resolve
   * @param initializer  The method to use to initialize the resource once received
   * @param getter The method to use to get the resource once initialized
   */
  private LazyAttributeResolver(
      final Supplier<T> supplier,
      final Consumer<T> initializer,
      final Supplier<T> getter) {
    // Volatile holder lets readers see the resolved state without taking the lock.
    this.resolved = new UnresolvedHolder(supplier, initializer, getter);
  }

  /** if the attribute is already resolved then it does not block the current reader */
  private volatile Holder<T> resolved;

  private final Lock lock = new ReentrantLock();

  /**
   * Asks the current (i.e. the attribute type T initialized with the attribute provider) for its
   * resource.
   * <p>
   * This method comes with a lock.
   *
   * @return The resource that must be in an initialized state
   */
  public T initializeAndGet() {
    Holder<T> current = this.resolved;
    // Fast path with no lock once resolved; the volatile read publishes the initializer's effects.
    if (current instanceof ResolvedHolder) {
      return ((ResolvedHolder<T>) current).resolve();
    }
    this.lock.lock();
    try {
      // Reread under the lock because another thread may have resolved meanwhile; then the
      // resolved holder just calls the getter.
      return this.resolved.resolve();
    } finally {
      this.lock.unlock();
    }
  }
}
