package com.ixdaro.tech.core.internal.util;

import java.util.function.Predicate;

/**
 * {@link Predicate} that will always return {@code true}.
 *
 * @param <T> Type of the successive test.
 */
public final class TruePredicate<T> implements Predicate<T> {

  /**
   * One shared raw instance serves every T, since test ignores its argument.
   */
  private static final Predicate INSTANCE = new TruePredicate();

  private TruePredicate() {}

  @Override
  public boolean test(T object) {
    return true;
  }

  /** @return A function that will always return {@code true}. */
  public static <V> Predicate<V> get() {
    // This unchecked cast is harmless, because the predicate never uses its argument.
    return (Predicate<V>) INSTANCE;
  }
}
