package com.ixdaro.tech.core.internal.util;

import java.util.function.Predicate;

/**
 * Returns <code>false</code> for all inputs, which allows to have a callable <code>
 * Predicate&lt;T&gt;</code> without actually providing it.
 */
public final class FalsePredicate<T> implements Predicate<T> {
  /** Instance */
  private static final Predicate INSTANCE = new FalsePredicate<>();

  private FalsePredicate() {}

  /** {@inheritDoc} */
  @Override
  public boolean test(T object) {
    return false;
  }

  /** @return {@link FalsePredicate} Returns the instance */
  public static <V> Predicate<V> get() {
    // There is one shared stateless instance for all types, so the unchecked return through the
    // raw type is harmless.
    return INSTANCE;
  }
}
