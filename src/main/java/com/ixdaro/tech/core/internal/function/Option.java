package com.ixdaro.tech.core.internal.function;

import java.util.NoSuchElementException;
import java.util.function.Function;

/**
 * A container object which may contain either a value, or nothing.
 *
 * @param <E> the type of value
 * @see Optional
 */
public final class Option<E> {

  /**
   * The Empty variant without value: this avoid generating a new empty each time we want one
   */
  private static final Option<?> EMPTY = new Option<>(null, false);

  /**
   * Variant with a value
   */
  final private E value;

  /**
   * Indicate whether it is the Ok variant
   */
  final private boolean isOk;

  /**
   * @param value If expected Ok variant, the related value. Otherwise <code>null</code>
   * @param isOk If expected Ok variant, true. Otherwise false
   */
  private Option(E value, final boolean isOk) {
    this.value = value;
    this.isOk = isOk;
  }

  /**
   * Returns an {@code Option} describing the given value.
   *
   * @param value the value to describe
   * @param <E> the type of the value
   * @return an Ok {@code Option} holding the value
   */
  public static <E> Option<E> ok(E value) {
    // ok(null) is a present value holding null, which is distinct from empty().
    return new Option<>(value, true);
  }

  /**
   * Returns an {@code Option} with no value present.
   *
   * @param <E> Type of the non-existent value
   * @return an empty {@code Option}
   */
  @SuppressWarnings("unchecked")
  public static <E> Option<E> empty() {
    return (Option<E>) Option.EMPTY;
  }

  public boolean isOk() {
    return isOk;
  }

  public boolean isEmpty() { return !isOk(); }

  /**
   * Return the inner value
   *
   * @return the inner value
   * @throws NoSuchElementException in case this is an {@link #empty() empty} value
   */
  public E get() {
    if (isOk) {
      return value;
    } else {
      throw new NoSuchElementException("Empty result");
    }
  }

  public <T> Option<T> map(final Function<E, T> transform) {
    if (isOk()) {
      // A transform returning null yields an Ok holding null, not an empty Option.
      return Option.ok(transform.apply(get()));
    } else {
      return Option.empty();
    }
  }

  @Override
  public String toString() {
    if (isOk()) {
      return getClass().getSimpleName() + ".Ok[" + this.value + "]";
    } else {
      return getClass().getSimpleName() + ".Empty[]";
    }
  }
}
