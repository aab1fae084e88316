package com.ixdaro.tech.core.api.function;

/**
 * Represents an operation upon two {@code float}-valued operands and producing a
 * {@code float}-valued result. This is the primitive type specialization of
 * {@link java.util.function.BinaryOperator} for {@code float}.
 */
@FunctionalInterface
public interface FloatBinaryOperator {

	/**
	 * Applies this operator to the given operands.
	 *
	 * @param left the first operand
	 * @param right the second operand
	 * @return the operator result
	 */
	float applyAsFloat(float left, float right);
}
