/*
 * Wraps the subclass hook createInCount so that create keeps an AtomicLong count, read by
 * getInstantiationCount, of the calls in which no Exception was caught. A failure is rethrown as
 * an IxdaRoRuntimeException: the original one unchanged, or a new one wrapping the cause with this
 * class and the argument list.
 */
package com.ixdaro.tech.core.internal.registry.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.registry.IFactory;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Generic implementation of {@link IFactory} to allow counting of every successful call to {@link #create}.
 */
public abstract class AInstantiationCountingFactory<T> implements IFactory<T> {

  /** current count of instantiations */
  private final AtomicLong instantiationCount = new AtomicLong(0);

  @Override
  public final T create(Object... args) {
    Exception lastException = null;

    try {
      return createInCount(args);
    } catch (final Exception e) {
      lastException = e;
    } finally {
      // The finally block also runs after the return inside try, so the count rises only when the
      // catch above did not record an exception.
      if (lastException == null) {
        instantiationCount.incrementAndGet();
      }
    }

    if (lastException instanceof IxdaRoRuntimeException ixdaRoRuntimeException) {
      throw ixdaRoRuntimeException;
    }

    throw new IxdaRoRuntimeException(lastException, "Factory instantiation error for {0} with params {1}", getClass(), Arrays.asList(args));
  }

  @Override
  public final long getInstantiationCount() {
    return this.instantiationCount.get();
  }

  /** Create a new instance */
  protected abstract T createInCount(Object... args);
}
