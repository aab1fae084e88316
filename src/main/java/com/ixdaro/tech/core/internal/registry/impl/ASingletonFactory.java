package com.ixdaro.tech.core.internal.registry.impl;

import com.ixdaro.tech.core.api.registry.IFactory;
import com.ixdaro.tech.core.api.registry.ISingletonFactory;

/**
 * Implementation of a {@link IFactory} that always produces the same {@link Object}. The
 * instance is created on demand, using double-checked locking to be thread-safe.
 */
public abstract class ASingletonFactory<T> implements ISingletonFactory<T> {

  /** the single instance */
  protected volatile T instance;

  @Override
  public T create(Object... args) {
    // Reads the volatile field once, so that after initialisation no lock is taken.
    T createdInstance = this.instance;
    if (createdInstance == null) {
      synchronized (this) {
        // Checked again under the lock because another thread may have created the instance while
        // this one waited.
        createdInstance = this.instance;

        if (createdInstance == null) {
          final IFactory<? extends T> newFactory = getFactory();

          // A null inner factory leaves the instance null, so later calls retry creation and this
          // call returns null.
          if (newFactory != null) {
            // Args are used only by the first successful call; later calls ignore them and return
            // the stored instance.
            instance = createdInstance = newFactory.create(args);
          }
        }
      }
    }

    return createdInstance;
  }

  /** Inner factory to be accessed when needed for creation */
  protected abstract IFactory<? extends T> getFactory();

  @Override
  public long getInstantiationCount() {
    // Reports at most 1, whatever the number of create calls.
    return this.instance != null ? 1 : 0;
  }
}
