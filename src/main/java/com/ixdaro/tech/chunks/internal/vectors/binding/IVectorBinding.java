package com.ixdaro.tech.chunks.internal.vectors.binding;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * A binding to apply operations on vector. The operations will be defined on a final minimal piece
 * of data. Thus putting the vector types appear to be superfluous, however this binding can only
 * understand vectors from specific type or combination of type.
 */
public interface IVectorBinding {

  /**
   * Apply the given {@link DoubleBinaryOperator} with the given {@code target} vector as first
   * term and the {@code source} as second one, and store the result in the target vector.
   *
   * @param target vector of the result
   * @param source to apply on the target
   * @param operator to apply
   * @throws ClassCastException if the vectors does not match with this binding
   */
  public void applyAsDouble(IVector target, IVector source, DoubleBinaryOperator operator);

  /**
   * Apply the given {@link FloatBinaryOperator} with the given {@code target} vector as first term
   * and the {@code source} as second one, and store the result in the target vector.
   *
   * @param target vector of the result
   * @param source to apply on the target
   * @param operator to apply
   * @throws ClassCastException if the vectors does not match with this binding
   */
  public void applyAsFloat(IVector target, IVector source, FloatBinaryOperator operator);

  /**
   * Apply the given {@link LongBinaryOperator} with the given {@code target} vector as first term
   * and the {@code source} as second one, and store the result in the target vector.
   *
   * @param target vector of the result
   * @param source to apply on the target
   * @param operator to apply
   * @throws ClassCastException if the vectors does not match with this binding
   */
  public void applyAsLong(IVector target, IVector source, LongBinaryOperator operator);

  /**
   * Apply the given {@link IntBinaryOperator} with the given {@code target} vector as first term
   * and the {@code source} as second one, and store the result in the target vector.
   *
   * @param target vector of the result
   * @param source to apply on the target
   * @param operator to apply
   * @throws ClassCastException if the vectors does not match with this binding
   */
  public void applyAsInt(IVector target, IVector source, IntBinaryOperator operator);

  /**
   * Perform a plus operation on the target vector.
   *
   * @param target vector of the result
   * @param source to apply to target
   */
  public void plus(IVector target, IVector source) throws IndexOutOfBoundsException;

  /**
   * Performs a plus only using the positive values of a given vector.
   *
   * @param target vector of the result
   * @param source the vector with positive values to add to the target
   */
  public void plusPositiveValues(IVector target, IVector source);

  /**
   * Performs a plus only using the negative values of a given vector.
   *
   * @param target vector of the result
   * @param source the vector with negative values to add to the target
   */
  public void plusNegativeValues(IVector target, IVector source);

  /**
   * Perform a minus operation on the target vector.
   *
   * @param target vector of the result
   * @param source to minus - to apply to target
   */
  public void minus(IVector target, IVector source) throws IndexOutOfBoundsException;

  /**
   * Performs a minus only using the positive values of a given vector.
   *
   * @param target vector of the result
   * @param source the vector with positive values to minus - to apply to target
   */
  public void minusPositiveValues(IVector target, IVector source);

  /**
   * Performs a minus only using the negative values of a given vector.
   *
   * @param target vector of the result
   * @param source the vector with negative values to minus - to apply to target
   */
  public void minusNegativeValues(IVector target, IVector source);

  /**
   * Copies the data of the source vector into the target vector.
   *
   * @param target vector to copy the data to
   * @param source vector to copy the data from
   */
  public void copyFrom(IVector target, IVector source);

  /**
   * Returns whether the value of two vectors are equal.
   * <p>
   * Two vector returns true if their type is same, and all their data point is equal. If one vector
   * hold a null value, but not the other, then the vectors are not equals. If two null value
   * exists, then the vectors are equals.
   *
   * @param target vector to test the equality with
   * @param other vector to test the equality with
   * @return true if vectors has same type and same values
   */
  public boolean equals(IVector target, IVector other);


}
