package com.ixdaro.tech.core.internal.function;

import java.util.Objects;
import java.util.function.Function;

/**
 * An implementation of the {@link IEither disjonction type} which guaranties that only one its twos parts is set.
 *
 * @param <U> The type of the left branch
 * @param <V> The type of the right branch
 */
public class Either<U, V> implements IEither<U, V> {

  //region Contract
  /** The left branch */
  protected final U left;
  /** The right branch */
  protected final V right;

  protected Either(final U left, final V right) {
    // Exactly one side must be non-null; both null or both set throws, so null can never be stored
    // as a value.
    if ((left != null) == (right != null)) {
      throw new IllegalArgumentException("Both arguments of " + Either.class.getSimpleName() + " cannot be both null or non null.");
    }
    this.left = left;
    this.right = right;
  }

  /** Instantiate an {@link Either disjonction type} with its left type filled. */
  public static <U, V> Either<U, V> withLeft(final U left) {
    return new Either<>(left, null);
  }

  /** Instantiate an {@link Either disjonction type} with its right type filled. */
  public static <U, V> Either<U, V> withRight(final V right) {
    return new Either<>(null, right);
  }

  @Override
  public U leftOrNull() {
    return this.left;
  }

  @Override
  public V rightOrNull() {
    return this.right;
  }
  //endregion Contract

  @Override
  public <W> IEither<W,V> mapLeft(final Function<U, W> mapper) {
    if (left == null) {
      return withRight(this.right);
    } else {
      // A mapper returning null throws, because the result would otherwise break the one-side-set
      // rule.
      final W mappedLeft = Objects.requireNonNull(mapper.apply(this.left));
      return withLeft(mappedLeft);
    }
  }

  @Override
  public <W> IEither<U, W> mapRight(final Function<V, W> mapper) {
    if (right == null) {
      return withLeft(this.left);
    } else {
      final W mappedRight = Objects.requireNonNull(mapper.apply(this.right));
      return withRight(mappedRight);
    }
  }

  @Override
  public <W> W map(final Function<U, W> leftMapper, final Function<V, W> rightMapper) {
    if (left == null) {
      // Emptiness is judged from left being null, which the constructor rule makes equivalent to
      // right being set.
      return rightMapper.apply(this.right);
    } else {
      return leftMapper.apply(this.left);
    }
  }
}
