package com.ixdaro.tech.core.internal.function;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Simple implementation of a {@link Function} that memoize its calls so that a given input will always produce the very same result that was computed during the first of such calls with this same given input.
 *
 * @param <T> the type of the input
 * @param <R> the type of the result
 */
public class MemoizingFunction<T, R> implements Function<T, R> {

  protected final Function<T, Optional<R>> underlying;
  protected final Map<T, Optional<R>> cache = new ConcurrentHashMap<>();

  public MemoizingFunction(final Function<T, R> underlying) {
    // Null results are wrapped in Optional because ConcurrentHashMap cannot store null, so null is
    // cached too and not recomputed.
    this.underlying = t -> Optional.ofNullable(underlying.apply(t));
  }

  @Override
  public R apply(final T t) {
    // The underlying function runs at most once per key even under concurrency, and it must not
    // update this cache recursively.
    return this.cache.computeIfAbsent(t, underlying).orElse(null);
  }
}
