package com.ixdaro.tech.core.internal.util;

import java.util.function.Supplier;

/**
 * Class capable of handling an object that should be evaluated lazily {@link
 * #LazyObject(Supplier,Object)} and returning a fallback value {@link #getValue()} when the object
 * is not yet evaluated.
 */
public class LazyObject<T> implements Supplier<T> {
  /**
   * Stays null until get() runs; a supplier returning null leaves it null, so the supplier is
   * called again on the next get().
   */
  protected T instance;
  protected final Supplier<T> constructor;
  protected final T defaultInstance;

  /**
   * @param constructor used to get the object when required
   * @param defaultInstance to return when {@link LazyObject#getValue} is called but {@link
   *     LazyObject#get} has not been called yet
   */
  public LazyObject(Supplier<T> constructor, T defaultInstance) {
    this.constructor = constructor;
    this.defaultInstance = defaultInstance;
  }

  /**
   * Never triggers evaluation: before get() succeeds this returns the fallback, afterwards the
   * evaluated instance.
   */
  public T getValue() {
    if (instance != null) {
      return instance;
    } else {
      return defaultInstance;
    }
  }

  /**
   * Not synchronized: concurrent first calls can each run the supplier and the last write wins.
   */
  @Override
  public T get() {
    if (instance == null) {
      this.instance = constructor.get();
    }
    return instance;
  }

}
