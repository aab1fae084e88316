package com.ixdaro.tech.concurrency.internal;

/**
 * Interface for purpose of initializing a variable only when it is needed
 *
 * @param <T> type of the variable
 */
public interface ILazyInitializer<T> {

  /**
   * Returns whether the resource has been initialized already.
   *
   * @return a boolean that is true if the resource {@link #get()} has been called at least once
   */
  boolean isInitialized();

  /**
   * Makes sure the resource is initialized and returns the value when it's the case.
   *
   * @return the created resource.
   */
  T get();
}
