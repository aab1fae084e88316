package com.ixdaro.activepivot.copper.private_.operation.function;

import com.ixdaro.activepivot.copper.internal.operation.operator.Operators;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.core.api.cell.IWritableCell;
import com.ixdaro.tech.core.api.function.SerializableBiConsumer;
import com.ixdaro.tech.records.api.IRecordReader;

import lombok.EqualsAndHashCode;

/**
 * Implementation of binary operations between two vector operands. The result of such an operation
 * is a vector.
 *
 * <p>Concerned operations are:
 *
 * <ul>
 *   <li>
 *       Multiplication between two vectors
 *   </li>
 *   <li>
 *       Divide between two vectors
 *   </li>
 *   <li>
 *       Plus between two vectors
 *   </li>
 *   <li>
 *       Minus between two vectors
 *   </li>
 * </ul>
 *
 * @see BinaryNumericalFunction
 */
@EqualsAndHashCode(callSuper = true)
public class BinaryNumericalFunctionBetweenVectors extends BinaryNumericalFunction {

	/**
	 * The output type and the per-row consumer are both fixed at construction; the static
	 * selectors below pick the consumer.
	 */
	public BinaryNumericalFunctionBetweenVectors(final int outputType, final SerializableBiConsumer<IRecordReader, IWritableCell> fun) {
		super(outputType, fun);
	}

	@Override
	public void init(final IActivePivot activePivot) {
		// Nothing to do.
	}

	/**
	 * All the work, including null handling, is done by the consumer chosen by one of the static
	 * selectors.
	 */
	@Override
	protected void accept(final IRecordReader values, final IWritableCell resultCell) {
		this.resultProducer.accept(values, resultCell);
	}

	// PLUS

	/**
	 * Selects the implementation of the addition between two vectors.
	 *
	 * @param selector used to figure out the widest type and select the optimal implementation
	 * @return a vector of the widest type Example: [int ; long] gives the widest type long
	 * : on the result cell if one operand is null, the result is the other operand
	 * : else if both operands are not null, the result is the addition of both (Op0 + Op1)
	 * : else result Cell is null
	 */
	public static SerializableBiConsumer<IRecordReader, IWritableCell> plus(final Operators.PrimitiveTypeSelector selector) throws IllegalStateException {
		// The widest operand is cloned and receives the other, so the result vector carries the
		// widest primitive type. Addition is commutative, so either order gives the same values.
		if (selector.leftOperandIsTheWidestType()) {
			return BinaryNumericalFunctionBetweenVectors::plusAsVectorWithWidestTypeOnLeftOperand;
		} else {
			return BinaryNumericalFunctionBetweenVectors::plusAsVectorWithWidestTypeOnRightOperand;
		}
	}

	/**
	 * Operand 0 is the widest. A null operand counts as absent, and the other one is returned as a
	 * copy. Only two nulls give a null cell.
	 */
	public static void plusAsVectorWithWidestTypeOnLeftOperand(final IRecordReader values, final IWritableCell resultCell) {
		if (values.isNull(0)) {
			if (values.isNull(1)) {
				resultCell.writeNull();
			} else {
				// Every path writes a heap clone, so the written result never aliases an input
				// vector.
				resultCell.write(values.readVector(1).cloneOnHeap());
			}
		} else if (values.isNull(1)) {
			resultCell.write(values.readVector(0).cloneOnHeap());
		} else {
			// Let's clone the vector (left)...
			IVector res = values.readVector(0).cloneOnHeap();
			// ... and add the vector (right) element by element to it
			res.plus(values.readVector(1));
			resultCell.write(res);
		}
	}

	/**
	 * Operand 1 is the widest, so it is the one cloned when both are present. The null rules are
	 * the same as for the left variant.
	 */
	public static void plusAsVectorWithWidestTypeOnRightOperand(final IRecordReader values, final IWritableCell resultCell) {
		if (values.isNull(0)) {
			if (values.isNull(1)) {
				resultCell.writeNull();
			} else {
				resultCell.write(values.readVector(1).cloneOnHeap());
			}
		} else if (values.isNull(1)) {
			resultCell.write(values.readVector(0).cloneOnHeap());
		} else {
			// Let's clone the vector (right)...
			IVector res = values.readVector(1).cloneOnHeap();
			// ... and add the vector (left) element by element to it
			res.plus(values.readVector(0));
			resultCell.write(res);
		}
	}

	// MINUS

	/**
	 * Selects the implementation of the subtraction between two vectors.
	 *
	 * @param selector used to figure out the widest type and select the optimal implementation
	 * @return a vector of the widest type Example: [int ; long] gives the widest type long
	 * : on the result cell if only Op0 is null, the result is -Op1
	 * : else if only Op1 is null, the result is Op0
	 * : else if both are not null, the result is Op0 - Op1
	 * : else the result cell is null
	 */
	public static SerializableBiConsumer<IRecordReader, IWritableCell> minus(final Operators.PrimitiveTypeSelector selector) throws IllegalStateException {
		// Subtraction is not commutative. The right-widest variant cannot call minus on the clone
		// and instead negates the clone and then adds.
		if (selector.leftOperandIsTheWidestType()) {
			return BinaryNumericalFunctionBetweenVectors::minusAsVectorWithWidestTypeOnLeftOperand;
		} else {
			return BinaryNumericalFunctionBetweenVectors::minusAsVectorWithWidestTypeOnRightOperand;
		}
	}

	/**
	 * With operand 0 null the result is the negation of operand 1. Example: [1, 2] becomes [-1,
	 * -2]. With operand 1 null, operand 0 is returned unchanged.
	 */
	public static void minusAsVectorWithWidestTypeOnLeftOperand(final IRecordReader values, final IWritableCell resultCell) {
		if (values.isNull(0)) {
			if (values.isNull(1)) {
				resultCell.writeNull();
			} else {
				final IVector result = values.readVector(1).cloneOnHeap();
				// Let's invert the scalars of the operand 1...
				result.scale(-1);
				// ... and write the result
				resultCell.write(result);
			}
		} else if (values.isNull(1)) {
			resultCell.write(values.readVector(0).cloneOnHeap());
		} else {
			// Let's clone the vector (left)...
			IVector res = values.readVector(0).cloneOnHeap();
			// ... and substract the vector (right) element by element to it
			res.minus(values.readVector(1));
			resultCell.write(res);
		}
	}

	/**
	 * Computes op0 - op1 as (-op1) + op0, so the widest operand 1 stays the receiver. Example: [5,
	 * 5] - [1, 2] gives [-1, -2] + [5, 5] = [4, 3].
	 */
	public static void minusAsVectorWithWidestTypeOnRightOperand(final IRecordReader values, final IWritableCell resultCell) {
		if (values.isNull(0)) {
			if (values.isNull(1)) {
				resultCell.writeNull();
			} else {
				final IVector result = values.readVector(1).cloneOnHeap();
				// Let's invert the scalars of the operand 1...
				result.scale(-1);
				// ... and write the result
				resultCell.write(result);
			}
		} else if (values.isNull(1)) {
			resultCell.write(values.readVector(0).cloneOnHeap());
		} else {
			// Let's clone the vector (right)...
			IVector res = values.readVector(1).cloneOnHeap();
			// ... and invert its scalars
			res.scale(-1);
			// Then, add the vector (left) element by element to it
			res.plus(values.readVector(0));
			resultCell.write(res);
		}
	}

	// MULTIPLY

	/**
	 * Selects the implementation of the element by element multiplication between two vectors.
	 *
	 * @param selector used to figure out the widest type and select the optimal implementation
	 * @return a vector of the widest type.
	 * : on the result cell if both operands are not null, the result is Op0 * Op1
	 * : else the result cell is null
	 * @throws IllegalArgumentException if the selector is not a vector type.
	 */
	public static SerializableBiConsumer<IRecordReader, IWritableCell> multiply(final Operators.PrimitiveTypeSelector selector) throws IllegalStateException {
		// Unlike plus and minus, this switches on the exact selector so that each primitive width
		// gets its own lambda. Any non-array selector throws.
		switch (selector) {
			// Both int selectors share one implementation, because both operands are already int
			// and there is no wider type to keep.
			case INTEGER_ARRAY_LEFT: {
				return BinaryNumericalFunctionBetweenVectors::multiplyAsIntVector;
			}
			case INTEGER_ARRAY_RIGHT: {
				return BinaryNumericalFunctionBetweenVectors::multiplyAsIntVector;
			}
			case LONG_ARRAY_LEFT: {
				return BinaryNumericalFunctionBetweenVectors::multiplyAsLongVectorWithWidestTypeOnLeftOperand;
			}
			case LONG_ARRAY_RIGHT: {
				return BinaryNumericalFunctionBetweenVectors::multiplyAsLongVectorWithWidestTypeOnRightOperand;
			}
			case FLOAT_ARRAY_LEFT: {
				return BinaryNumericalFunctionBetweenVectors::multiplyAsFloatVectorWithWidestTypeOnLeftOperand;
			}
			case FLOAT_ARRAY_RIGHT: {
				return BinaryNumericalFunctionBetweenVectors::multiplyAsFloatVectorWithWidestTypeOnRightOperand;
			}
			case DOUBLE_ARRAY_LEFT: {
				return BinaryNumericalFunctionBetweenVectors::multiplyAsDoubleVectorWithWidestTypeOnLeftOperand;
			}
			case DOUBLE_ARRAY_RIGHT: {
				return BinaryNumericalFunctionBetweenVectors::multiplyAsDoubleVectorWithWidestTypeOnRightOperand;
			}
			default: {
				throw new IllegalArgumentException("The wrong output type was selected for this operation between two measures that contain vectors.");
			}
		}
	}

	/**
	 * A null operand on either side gives a null cell; there is no absent-as-identity rule here.
	 * Int products can overflow and wrap silently.
	 */
	public static void multiplyAsIntVector(final IRecordReader values, final IWritableCell resultCell) {
		if (values.isNull(0) || values.isNull(1)) {
			resultCell.writeNull();
		} else {
			// Let's clone the vector (left)...
			IVector res = values.readVector(0).cloneOnHeap();
			// ... and multiply the vector (right) element by element to it
			res.applyAsInt(values.readVector(1), (a, b) -> a * b);
			resultCell.write(res);
		}
	}

	public static void multiplyAsLongVectorWithWidestTypeOnLeftOperand(final IRecordReader values, final IWritableCell resultCell) {
		if (values.isNull(0) || values.isNull(1)) {
			resultCell.writeNull();
		} else {
			// Let's clone the vector (left)...
			IVector res = values.readVector(0).cloneOnHeap();
			// ... and multiply the vector (right) element by element to it
			res.applyAsLong(values.readVector(1), (a, b) -> a * b);
			resultCell.write(res);
		}
	}

	public static void multiplyAsLongVectorWithWidestTypeOnRightOperand(final IRecordReader values, final IWritableCell resultCell) {
		if (values.isNull(0) || values.isNull(1)) {
			resultCell.writeNull();
		} else {
			// Let's clone the vector (right)...
			IVector res = values.readVector(1).cloneOnHeap();
			// ... and multiply the vector (left) element by element to it
			res.applyAsLong(values.readVector(0), (a, b) -> a * b);
			resultCell.write(res);
		}
	}

	public static void multiplyAsFloatVectorWithWidestTypeOnLeftOperand(final IRecordReader values, final IWritableCell resultCell) {
		if (values.isNull(0) || values.isNull(1)) {
			resultCell.writeNull();
		} else {
			// Let's clone the vector (left)...
			IVector res = values.readVector(0).cloneOnHeap();
			// ... and multiply the vector (right) element by element to it
			res.applyAsFloat(values.readVector(1), (a, b) -> a * b);
			resultCell.write(res);
		}
	}

	public static void multiplyAsFloatVectorWithWidestTypeOnRightOperand(final IRecordReader values, final IWritableCell resultCell) {
		if (values.isNull(0) || values.isNull(1)) {
			resultCell.writeNull();
		} else {
			// Let's clone the vector (right)...
			IVector res = values.readVector(1).cloneOnHeap();
			// ... and multiply the vector (left) element by element to it
			res.applyAsFloat(values.readVector(0), (a, b) -> a * b);
			resultCell.write(res);
		}
	}

	public static void multiplyAsDoubleVectorWithWidestTypeOnLeftOperand(final IRecordReader values, final IWritableCell resultCell) {
		if (values.isNull(0) || values.isNull(1)) {
			resultCell.writeNull();
		} else {
			// Let's clone the vector (left)...
			IVector res = values.readVector(0).cloneOnHeap();
			// ... and multiply the vector (right) element by element to it
			res.applyAsDouble(values.readVector(1), (a, b) -> a * b);
			resultCell.write(res);
		}
	}

	public static void multiplyAsDoubleVectorWithWidestTypeOnRightOperand(final IRecordReader values, final IWritableCell resultCell) {
		if (values.isNull(0) || values.isNull(1)) {
			resultCell.writeNull();
		} else {
			// Let's clone the vector (right)...
			IVector res = values.readVector(1).cloneOnHeap();
			// ... and multiply the vector (left) element by element to it
			res.applyAsDouble(values.readVector(0), (a, b) -> a * b);
			resultCell.write(res);
		}
	}

	// DIVIDE

	/**
	 * Selects the implementation of the element by element division between two vectors.
	 *
	 * @param selector used to figure out the widest type and select the optimal implementation
	 * @return a vector of the widest type.
	 * : on the result cell if both operands are not null, the result is Op0 / Op1
	 * : else the result cell is null
	 * @throws IllegalArgumentException if the selector is not a vector type.
	 */
	public static SerializableBiConsumer<IRecordReader, IWritableCell> divide(final Operators.PrimitiveTypeSelector selector) throws IllegalStateException {
		// The selectors map to implementations the same way as in multiply. Division is not
		// commutative, so the right-widest variants swap the lambda arguments.
		switch (selector) {
			case INTEGER_ARRAY_LEFT: {
				return BinaryNumericalFunctionBetweenVectors::divideAsIntVector;
			}
			case INTEGER_ARRAY_RIGHT: {
				return BinaryNumericalFunctionBetweenVectors::divideAsIntVector;
			}
			case LONG_ARRAY_LEFT: {
				return BinaryNumericalFunctionBetweenVectors::divideAsLongVectorWithWidestTypeOnLeftOperand;
			}
			case LONG_ARRAY_RIGHT: {
				return BinaryNumericalFunctionBetweenVectors::divideAsLongVectorWithWidestTypeOnRightOperand;
			}
			case FLOAT_ARRAY_LEFT: {
				return BinaryNumericalFunctionBetweenVectors::divideAsFloatVectorWithWidestTypeOnLeftOperand;
			}
			case FLOAT_ARRAY_RIGHT: {
				return BinaryNumericalFunctionBetweenVectors::divideAsFloatVectorWithWidestTypeOnRightOperand;
			}
			case DOUBLE_ARRAY_LEFT: {
				return BinaryNumericalFunctionBetweenVectors::divideAsDoubleVectorWithWidestTypeOnLeftOperand;
			}
			case DOUBLE_ARRAY_RIGHT: {
				return BinaryNumericalFunctionBetweenVectors::divideAsDoubleVectorWithWidestTypeOnRightOperand;
			}
			default: {
				throw new IllegalArgumentException("The wrong output type was selected for this operation between two measures that contain vectors.");
			}
		}
	}

	/**
	 * Integer division truncates toward zero; for example 7 / 2 gives 3. A zero divisor element
	 * throws ArithmeticException. In the float and double variants it gives Infinity or NaN
	 * instead.
	 */
	public static void divideAsIntVector(final IRecordReader values, final IWritableCell resultCell) {
		if (values.isNull(0) || values.isNull(1)) {
			resultCell.writeNull();
		} else {
			// Let's clone the vector (left)...
			IVector res = values.readVector(0).cloneOnHeap();
			// ...  and divide by the vector (right) element by element to its element.
			res.applyAsInt(values.readVector(1), (a, b) -> a / b);
			resultCell.write(res);
		}
	}

	public static void divideAsLongVectorWithWidestTypeOnLeftOperand(final IRecordReader values, final IWritableCell resultCell) {
		if (values.isNull(0) || values.isNull(1)) {
			resultCell.writeNull();
		} else {
			// Let's clone the vector (left)...
			IVector res = values.readVector(0).cloneOnHeap();
			// ...  and divide by the vector (right) element by element to its element.
			res.applyAsLong(values.readVector(1), (a, b) -> a / b);
			resultCell.write(res);
		}
	}

	/**
	 * The clone holds op1, so in the lambda a is op1 and b is op0. Writing b / a keeps the result
	 * at op0 / op1. Example: op0 [6], op1 [3] gives [2].
	 */
	public static void divideAsLongVectorWithWidestTypeOnRightOperand(final IRecordReader values, final IWritableCell resultCell) {
		if (values.isNull(0) || values.isNull(1)) {
			resultCell.writeNull();
		} else {
			// Let's clone the vector (right)...
			IVector res = values.readVector(1).cloneOnHeap();
			// ...  and divide the vector (left) by it, element by element.
			res.applyAsLong(values.readVector(0), (a, b) -> b / a);
			resultCell.write(res);
		}
	}

	public static void divideAsFloatVectorWithWidestTypeOnLeftOperand(final IRecordReader values, final IWritableCell resultCell) {
		if (values.isNull(0) || values.isNull(1)) {
			resultCell.writeNull();
		} else {
			// Let's clone the vector (left)...
			IVector res = values.readVector(0).cloneOnHeap();
			// ...  and divide by the vector (right) element by element to its element.
			res.applyAsFloat(values.readVector(1), (a, b) -> a / b);
			resultCell.write(res);
		}
	}

	/**
	 * The arguments are swapped as in the long variant, so that the result is op0 / op1.
	 */
	public static void divideAsFloatVectorWithWidestTypeOnRightOperand(final IRecordReader values, final IWritableCell resultCell) {
		if (values.isNull(0) || values.isNull(1)) {
			resultCell.writeNull();
		} else {
			// Let's clone the vector (right)...
			IVector res = values.readVector(1).cloneOnHeap();
			// ...  and divide the vector (left) by it, element by element.
			res.applyAsFloat(values.readVector(0), (a, b) -> b / a);
			resultCell.write(res);
		}
	}

	public static void divideAsDoubleVectorWithWidestTypeOnLeftOperand(final IRecordReader values, final IWritableCell resultCell) {
		if (values.isNull(0) || values.isNull(1)) {
			resultCell.writeNull();
		} else {
			// Let's clone the vector (left)...
			IVector res = values.readVector(0).cloneOnHeap();
			// ...  and divide by the vector (right) element by element to its element.
			res.applyAsDouble(values.readVector(1), (a, b) -> a / b);
			resultCell.write(res);
		}
	}

	/**
	 * The arguments are swapped as in the long variant, so that the result is op0 / op1.
	 */
	public static void divideAsDoubleVectorWithWidestTypeOnRightOperand(final IRecordReader values, final IWritableCell resultCell) {
		if (values.isNull(0) || values.isNull(1)) {
			resultCell.writeNull();
		} else {
			// Let's clone the vector (right)...
			IVector res = values.readVector(1).cloneOnHeap();
			// ...  and divide the vector (left) by it, element by element.
			res.applyAsDouble(values.readVector(0), (a, b) -> b / a);
			resultCell.write(res);
		}
	}
}
