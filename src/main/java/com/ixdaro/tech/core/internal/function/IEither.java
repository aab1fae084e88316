package com.ixdaro.tech.core.internal.function;

import java.util.Optional;
import java.util.function.Function;

/**
 * Interface for types containing either one value or another.
 * <p>
 * Implementations of this interface must guarantee that either
 * {@link #leftOrNull() left type} or {@link #rightOrNull() right type} is
 * <code>null</code>: albeit one must be non-<code>null</code>.
 *
 *
 * @param <U> The type of the left branch
 * @param <V> The type of the right branch
 */
public interface IEither<U, V> {

  /** The left branch (can be <code>null</code>) */
  U leftOrNull();

  /** The right branch (can be <code>null</code>) */
  V rightOrNull();

  /**
   * @return The {@link Optional} of the left branch.
   * @apiNote For optimization purpose, we recommend accessing the branch with the dedicated non-Optional method {@link #leftOrNull() leftOrNull}
   */
  default Optional<U> left() {
    // Wraps on every call, so leftOrNull is cheaper in hot paths.
    return Optional.ofNullable(leftOrNull());
  }

  /**
   * @return the {@link Optional} of the right branch.
   * @apiNote For optimization purpose, we recommend accessing the branch with the dedicated non-Optional method {@link #rightOrNull() rightOrNull}
   */
  default Optional<V> right() {
    return Optional.ofNullable(rightOrNull());
  }

  /**
   * Maps the <code>{@link #leftOrNull() left}</code> value into an object of type W if and only if
   * there is one.<br>
   * In any case, keeps the right value as it is.
   *
   * @param mapper The function to apply to the left value.
   * @param <W>    The type of the resulting left value.
   * @return the mapped left
   */
  <W> IEither<W, V> mapLeft(final Function<U, W> mapper);

  /**
   * Same as {@link #mapLeft(Function)} except that it maps the right operand.
   */
  <W> IEither<U, W> mapRight(final Function<V, W> mapper);

  /**
   * Map one or other branch depending on the innerly set value.
   *
   * @param leftMapper  The function that should apply to the left branch.
   * @param rightMapper The function that should apply to the right branch.
   * @param <W>         The resulting object type.
   * @return the product of the application of the left mapper for a left value and the the right mapper for a right value.
   */
  <W> W map(final Function<U, W> leftMapper, final Function<V, W> rightMapper);

}
