/*
 * Builds the per-record functions for plus, minus, multiply and divide, with the scalar at record
 * index 0 and the vector at index 1. Each of the four factories switches on a
 * PrimitiveTypeSelector and returns a method reference to one static worker, shaped like the
 * bi-consumer the constructor takes. A worker reads both operands, settles nulls, builds a new
 * vector and writes it to the result cell. For the LEFT selectors of long, float and double, the
 * vector is rebuilt in that primitive type from a converted array. For the RIGHT selectors and
 * both integer ones, the vector is cloned in its own type and only the scalar is read as the
 * selected type.
 */
package com.ixdaro.activepivot.copper.private_.operation.function;

import static com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils.doubleVector;
import static com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils.floatVector;
import static com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils.longVector;

import com.ixdaro.activepivot.copper.internal.operation.operator.Operators;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.core.api.cell.IWritableCell;
import com.ixdaro.tech.core.api.function.SerializableBiConsumer;
import com.ixdaro.tech.records.api.IRecordReader;

import lombok.EqualsAndHashCode;

/**
 * Numerical operations between a scalar operand (at index 0) and a vector operand (at index 1). The vector is copied,
 * possibly widened to the selected type, before the scalar is applied to it.
 */
@EqualsAndHashCode(callSuper = true)
public class BinaryNumericalFunctionBetweenScalarAndVector extends BinaryNumericalFunction {

	/**
	 * Constructor.
	 *
	 * @param outputType type of this function's output
	 * @param fun a bi-consumer of records operands and I/O cells to write the result to
	 */
	public BinaryNumericalFunctionBetweenScalarAndVector(
			final int outputType,
			final SerializableBiConsumer<IRecordReader, IWritableCell> fun) {
		// Hands the output type and worker to BinaryNumericalFunction. No fields are declared
		// here, so the Lombok equals and hashCode with callSuper rest entirely on the superclass.
		super(outputType, fun);
	}

	/**
	 * Runs the inherited resultProducer on the record and cell. All null handling and type choice
	 * live in that consumer, not here.
	 */
	@Override
	protected void accept(IRecordReader values, IWritableCell resultCell) {
		this.resultProducer.accept(values, resultCell);
	}

	/**
	 * No setup is needed: the workers are static and read everything they use from the record
	 * passed to them, nothing from the cube.
	 */
	@Override
	public void init(IActivePivot pivot) {
		// Nothing to do.
	}

	/**
	 * Picks the addition worker for the selector. Both integer selectors share translateAsInt
	 * because the int path never converts the vector. Any other selector reaches default and
	 * throws IllegalArgumentException, and a null selector fails in the enum switch itself with a
	 * NullPointerException.
	 */
	public static SerializableBiConsumer<IRecordReader, IWritableCell> plus(
			final Operators.PrimitiveTypeSelector selectedType) throws IllegalArgumentException {
		switch (selectedType){
		case INTEGER_ARRAY_LEFT:
		case INTEGER_ARRAY_RIGHT:
			return  BinaryNumericalFunctionBetweenScalarAndVector::translateAsInt;
		case LONG_ARRAY_LEFT:
			return BinaryNumericalFunctionBetweenScalarAndVector::translateAsLongWithWidestTypeOnLeftOperand;
		case LONG_ARRAY_RIGHT:
			return BinaryNumericalFunctionBetweenScalarAndVector::translateAsLongWithWidestTypeOnRightOperand;
		case FLOAT_ARRAY_LEFT:
			return BinaryNumericalFunctionBetweenScalarAndVector::translateAsFloatWithWidestTypeOnLeftOperand;
		case FLOAT_ARRAY_RIGHT:
			return BinaryNumericalFunctionBetweenScalarAndVector::translateAsFloatWithWidestTypeOnRightOperand;
		case DOUBLE_ARRAY_LEFT:
			return BinaryNumericalFunctionBetweenScalarAndVector::translateAsDoubleWithWidestTypeOnLeftOperand;
		case DOUBLE_ARRAY_RIGHT:
			return BinaryNumericalFunctionBetweenScalarAndVector::translateAsDoubleWithWidestTypeOnRightOperand;
		default:
			throw new IllegalArgumentException("The wrong output type was selected for this operation between a measure and a vector measure.");
		}
	}

	/**
	 * Addition with an int scalar. A null vector gives a null result. A null scalar writes the
	 * vector as read, without cloning or translating, so unlike the scale and divide workers a
	 * missing scalar does not make the result null.
	 */
	public static void translateAsInt(IRecordReader values, IWritableCell resultCell) {
		if (values.isNull(1)) {
			resultCell.writeNull();
		} else if (values.isNull(0)) {
			resultCell.write(values.readVector(1));
		} else {
			// Working on the clone keeps translate from acting on the vector the record returned.
			final IVector res = values.readVector(1).cloneOnHeap();
			res.translate(values.readInt(0));
			resultCell.write(res);
		}
	}

	/**
	 * Long result for LONG_ARRAY_LEFT: the vector's values go through toLongArray into a fresh
	 * vector from longVector, and then translate receives the scalar read with readLong.
	 */
	public static void translateAsLongWithWidestTypeOnLeftOperand(IRecordReader values, IWritableCell resultCell) {
		if (values.isNull(1)) {
			resultCell.writeNull();
		} else if (values.isNull(0)) {
			// This branch writes the original vector, not a long copy, so its type stays whatever
			// the record holds even though the selector asked for long.
			resultCell.write(values.readVector(1));
		} else {
			final IVector res = longVector(values.readVector(1).toLongArray());
			res.translate(values.readLong(0));
			resultCell.write(res);
		}
	}

	/**
	 * Long result for LONG_ARRAY_RIGHT: there is no array conversion. The vector keeps its own
	 * type through cloneOnHeap, and only the scalar is read with readLong.
	 */
	public static void translateAsLongWithWidestTypeOnRightOperand(IRecordReader values, IWritableCell resultCell) {
		if (values.isNull(1)) {
			resultCell.writeNull();
		} else if (values.isNull(0)) {
			resultCell.write(values.readVector(1));
		} else {
			final IVector res = values.readVector(1).cloneOnHeap();
			res.translate(values.readLong(0));
			resultCell.write(res);
		}
	}

	/**
	 * Float counterpart of the LEFT long worker: toFloatArray and floatVector build the new
	 * vector, and the scalar is read with readFloat.
	 */
	public static void translateAsFloatWithWidestTypeOnLeftOperand(IRecordReader values, IWritableCell resultCell) {
		if (values.isNull(1)) {
			resultCell.writeNull();
		} else if (values.isNull(0)) {
			resultCell.write(values.readVector(1));
		} else {
			final IVector res = floatVector(values.readVector(1).toFloatArray());
			res.translate(values.readFloat(0));
			resultCell.write(res);
		}
	}

	/**
	 * Float counterpart of the RIGHT long worker: the vector is cloned as is and the scalar is
	 * read with readFloat.
	 */
	public static void translateAsFloatWithWidestTypeOnRightOperand(IRecordReader values, IWritableCell resultCell) {
		if (values.isNull(1)) {
			resultCell.writeNull();
		} else if (values.isNull(0)) {
			resultCell.write(values.readVector(1));
		} else {
			final IVector res = values.readVector(1).cloneOnHeap();
			res.translate(values.readFloat(0));
			resultCell.write(res);
		}
	}

	public static void translateAsDoubleWithWidestTypeOnLeftOperand(IRecordReader values, IWritableCell resultCell) {
		if (values.isNull(1)) {
			resultCell.writeNull();
		} else if (values.isNull(0)) {
			resultCell.write(values.readVector(1));
		} else {
			final IVector res = doubleVector(values.readVector(1).toDoubleArray());
			res.translate(values.readDouble(0));
			resultCell.write(res);
		}
	}

	/**
	 * Double counterpart of the RIGHT long worker: a clone of the vector in its own type,
	 * translated by the scalar from readDouble.
	 */
	public static void translateAsDoubleWithWidestTypeOnRightOperand(IRecordReader values, IWritableCell resultCell) {
		if (values.isNull(1)) {
			resultCell.writeNull();
		} else if (values.isNull(0)) {
			resultCell.write(values.readVector(1));
		} else {
			final IVector res = values.readVector(1).cloneOnHeap();
			res.translate(values.readDouble(0));
			resultCell.write(res);
		}
	}

	/**
	 * Same selector routing and same exceptions as plus, but the workers pass the negated scalar
	 * to translate, so a scalar of 5 reaches translate as -5.
	 */
	public static SerializableBiConsumer<IRecordReader, IWritableCell> minus(
			final Operators.PrimitiveTypeSelector selectedType) throws IllegalArgumentException {
		switch (selectedType){
		case INTEGER_ARRAY_LEFT:
		case INTEGER_ARRAY_RIGHT:
			return BinaryNumericalFunctionBetweenScalarAndVector::negativelyTranslateAsInt;
		case LONG_ARRAY_LEFT:
			return BinaryNumericalFunctionBetweenScalarAndVector::negativelyTranslateAsLongWithWidestTypeOnLeftOperand;
		case LONG_ARRAY_RIGHT:
			return BinaryNumericalFunctionBetweenScalarAndVector::negativelyTranslateAsLongWithWidestTypeOnRightOperand;
		case FLOAT_ARRAY_LEFT:
			return BinaryNumericalFunctionBetweenScalarAndVector::negativelyTranslateAsFloatWithWidestTypeOnLeftOperand;
		case FLOAT_ARRAY_RIGHT:
			return BinaryNumericalFunctionBetweenScalarAndVector::negativelyTranslateAsFloatWithWidestTypeOnRightOperand;
		case DOUBLE_ARRAY_LEFT:
			return BinaryNumericalFunctionBetweenScalarAndVector::negativelyTranslateAsDoubleWithWidestTypeOnLeftOperand;
		case DOUBLE_ARRAY_RIGHT:
			return BinaryNumericalFunctionBetweenScalarAndVector::negativelyTranslateAsDoubleWithWidestTypeOnRightOperand;
		default:
			throw new IllegalArgumentException("The wrong output type was selected for this operation between a measure and a vector measure.");
		}
	}

	/**
	 * Subtraction through translate with the negated int. The nulls follow the addition rule: a
	 * null vector gives null, and a null scalar returns the vector as read.
	 */
	public static void negativelyTranslateAsInt(IRecordReader values, IWritableCell resultCell) {
		if (values.isNull(1)) {
			resultCell.writeNull();
		} else if (values.isNull(0)) {
			resultCell.write(values.readVector(1));
		} else {
			final IVector res = values.readVector(1).cloneOnHeap();
			res.translate(-values.readInt(0));
			resultCell.write(res);
		}
	}

	/**
	 * Converts the vector with toLongArray and longVector, then translates by the negated long. A
	 * scalar of 3 is passed as -3.
	 */
	public static void negativelyTranslateAsLongWithWidestTypeOnLeftOperand(IRecordReader values, IWritableCell resultCell) {
		if (values.isNull(1)) {
			resultCell.writeNull();
		} else if (values.isNull(0)) {
			resultCell.write(values.readVector(1));
		} else {
			final IVector res = longVector(values.readVector(1).toLongArray());
			res.translate(-values.readLong(0));
			resultCell.write(res);
		}
	}

	/**
	 * Clones the vector in its own type and translates by the negated long, with no array
	 * conversion.
	 */
	public static void negativelyTranslateAsLongWithWidestTypeOnRightOperand(IRecordReader values, IWritableCell resultCell) {
		if (values.isNull(1)) {
			resultCell.writeNull();
		} else if (values.isNull(0)) {
			resultCell.write(values.readVector(1));
		} else {
			final IVector res = values.readVector(1).cloneOnHeap();
			res.translate(-values.readLong(0));
			resultCell.write(res);
		}
	}

	/**
	 * Converts the vector with toFloatArray and floatVector, then translates by the negated float.
	 * A scalar of 1.5 is passed as -1.5.
	 */
	public static void negativelyTranslateAsFloatWithWidestTypeOnLeftOperand(IRecordReader values, IWritableCell resultCell) {
		if (values.isNull(1)) {
			resultCell.writeNull();
		} else if (values.isNull(0)) {
			resultCell.write(values.readVector(1));
		} else {
			final IVector res = floatVector(values.readVector(1).toFloatArray());
			res.translate(-values.readFloat(0));
			resultCell.write(res);
		}
	}

	/**
	 * Clones the vector in its own type and translates by the negated float.
	 */
	public static void negativelyTranslateAsFloatWithWidestTypeOnRightOperand(IRecordReader values, IWritableCell resultCell) {
		if (values.isNull(1)) {
			resultCell.writeNull();
		} else if (values.isNull(0)) {
			resultCell.write(values.readVector(1));
		} else {
			final IVector res = values.readVector(1).cloneOnHeap();
			res.translate(-values.readFloat(0));
			resultCell.write(res);
		}
	}

	public static void negativelyTranslateAsDoubleWithWidestTypeOnLeftOperand(IRecordReader values, IWritableCell resultCell) {
		if (values.isNull(1)) {
			resultCell.writeNull();
		} else if (values.isNull(0)) {
			resultCell.write(values.readVector(1));
		} else {
			final IVector res = doubleVector(values.readVector(1).toDoubleArray());
			res.translate(-values.readDouble(0));
			resultCell.write(res);
		}
	}

	/**
	 * Clones the vector in its own type and translates by the negated double.
	 */
	public static void negativelyTranslateAsDoubleWithWidestTypeOnRightOperand(IRecordReader values, IWritableCell resultCell) {
		if (values.isNull(1)) {
			resultCell.writeNull();
		} else if (values.isNull(0)) {
			resultCell.write(values.readVector(1));
		} else {
			final IVector res = values.readVector(1).cloneOnHeap();
			res.translate(-values.readDouble(0));
			resultCell.write(res);
		}
	}


	/**
	 * Routes to the scale workers with the same selector mapping and exceptions as plus. Unlike
	 * plus and minus, these workers write null as soon as either operand is null.
	 */
	public static SerializableBiConsumer<IRecordReader, IWritableCell> multiply(
			final Operators.PrimitiveTypeSelector selectedType) throws IllegalArgumentException {
		switch (selectedType){
		case INTEGER_ARRAY_LEFT:
		case INTEGER_ARRAY_RIGHT:
			return BinaryNumericalFunctionBetweenScalarAndVector::scaleByInt;
		case LONG_ARRAY_LEFT:
			return BinaryNumericalFunctionBetweenScalarAndVector::scaleByLongWithWidestTypeOnLeftOperand;
		case LONG_ARRAY_RIGHT:
			return BinaryNumericalFunctionBetweenScalarAndVector::scaleByLongWithWidestTypeOnRightOperand;
		case FLOAT_ARRAY_LEFT:
			return BinaryNumericalFunctionBetweenScalarAndVector::scaleByFloatWithWidestTypeOnLeftOperand;
		case FLOAT_ARRAY_RIGHT:
			return BinaryNumericalFunctionBetweenScalarAndVector::scaleByFloatWithWidestTypeOnRightOperand;
		case DOUBLE_ARRAY_LEFT:
			return BinaryNumericalFunctionBetweenScalarAndVector::scaleByDoubleWithWidestTypeOnLeftOperand;
		case DOUBLE_ARRAY_RIGHT:
			return BinaryNumericalFunctionBetweenScalarAndVector::scaleByDoubleWithWidestTypeOnRightOperand;
		default:
			throw new IllegalArgumentException("The wrong output type was selected for this operation between a measure and a vector measure.");
		}
	}

	/**
	 * Multiplies a clone of the vector by the int scalar. Either a null scalar or a null vector
	 * gives a null result.
	 */
	public static void scaleByInt(IRecordReader values, IWritableCell resultCell) {
		if (values.isNull(0) || values.isNull(1)) {
			resultCell.writeNull();
		} else {
			final IVector res = values.readVector(1).cloneOnHeap();
			res.scale(values.readInt(0));
			resultCell.write(res);
		}
	}

	/**
	 * Converts the vector with toLongArray and longVector, then scales by the long scalar.
	 */
	public static void scaleByLongWithWidestTypeOnLeftOperand(IRecordReader values, IWritableCell resultCell) {
		if (values.isNull(0) || values.isNull(1)) {
			resultCell.writeNull();
		} else {
			final IVector res = longVector(values.readVector(1).toLongArray());
			res.scale(values.readLong(0));
			resultCell.write(res);
		}
	}

	/**
	 * Clones the vector in its own type and scales by the scalar read with readLong.
	 */
	public static void scaleByLongWithWidestTypeOnRightOperand(IRecordReader values, IWritableCell resultCell) {
		if (values.isNull(0) || values.isNull(1)) {
			resultCell.writeNull();
		} else {
			final IVector res = values.readVector(1).cloneOnHeap();
			res.scale(values.readLong(0));
			resultCell.write(res);
		}
	}

	/**
	 * Converts the vector with toFloatArray and floatVector, then scales by the float scalar.
	 */
	public static void scaleByFloatWithWidestTypeOnLeftOperand(IRecordReader values, IWritableCell resultCell) {
		if (values.isNull(0) || values.isNull(1)) {
			resultCell.writeNull();
		} else {
			final IVector res = floatVector(values.readVector(1).toFloatArray());
			res.scale(values.readFloat(0));
			resultCell.write(res);
		}
	}

	/**
	 * Clones the vector in its own type and scales by the scalar read with readFloat.
	 */
	public static void scaleByFloatWithWidestTypeOnRightOperand(IRecordReader values, IWritableCell resultCell) {
		if (values.isNull(0) || values.isNull(1)) {
			resultCell.writeNull();
		} else {
			final IVector res = values.readVector(1).cloneOnHeap();
			res.scale(values.readFloat(0));
			resultCell.write(res);
		}
	}

	public static void scaleByDoubleWithWidestTypeOnLeftOperand(IRecordReader values, IWritableCell resultCell) {
		if (values.isNull(0) || values.isNull(1)) {
			resultCell.writeNull();
		} else {
			final IVector res = doubleVector(values.readVector(1).toDoubleArray());
			res.scale(values.readDouble(0));
			resultCell.write(res);
		}
	}

	/**
	 * Clones the vector in its own type and scales by the scalar read with readDouble.
	 */
	public static void scaleByDoubleWithWidestTypeOnRightOperand(IRecordReader values, IWritableCell resultCell) {
		if (values.isNull(0) || values.isNull(1)) {
			resultCell.writeNull();
		} else {
			final IVector res = values.readVector(1).cloneOnHeap();
			res.scale(values.readDouble(0));
			resultCell.write(res);
		}
	}

	/**
	 * The int and long selectors reach workers that call divide with the scalar. The float and
	 * double selectors reach workers that instead scale by the scalar's reciprocal.
	 */
	public static SerializableBiConsumer<IRecordReader, IWritableCell> divide(
			final Operators.PrimitiveTypeSelector selectedType) throws IllegalArgumentException {
		switch (selectedType){
		case INTEGER_ARRAY_LEFT:
		case INTEGER_ARRAY_RIGHT:
			return BinaryNumericalFunctionBetweenScalarAndVector::downscaleByInt;
		case LONG_ARRAY_LEFT:
			return BinaryNumericalFunctionBetweenScalarAndVector::downscaleByLongWithWidestTypeOnLeftOperand;
		case LONG_ARRAY_RIGHT:
			return BinaryNumericalFunctionBetweenScalarAndVector::downscaleByLongWithWidestTypeOnRightOperand;
		case FLOAT_ARRAY_LEFT:
			return BinaryNumericalFunctionBetweenScalarAndVector::downscaleByFloatWithWidestTypeOnLeftOperand;
		case FLOAT_ARRAY_RIGHT:
			return BinaryNumericalFunctionBetweenScalarAndVector::downscaleByFloatWithWidestTypeOnRightOperand;
		case DOUBLE_ARRAY_LEFT:
			return BinaryNumericalFunctionBetweenScalarAndVector::downscaleByDoubleWithWidestTypeOnLeftOperand;
		case DOUBLE_ARRAY_RIGHT:
			return BinaryNumericalFunctionBetweenScalarAndVector::downscaleByDoubleWithWidestTypeOnRightOperand;
		default:
			throw new IllegalArgumentException("The wrong output type was selected for this operation between a measure and a vector measure.");
		}
	}

	/**
	 * Calls divide with the int scalar on a clone of the vector. If either operand is null, the
	 * result is null.
	 */
	public static void downscaleByInt(IRecordReader values, IWritableCell resultCell) {
		if (values.isNull(0) || values.isNull(1)) {
			resultCell.writeNull();
		} else {
			final IVector res = values.readVector(1).cloneOnHeap();
			res.divide(values.readInt(0));
			resultCell.write(res);
		}
	}

	/**
	 * Converts the vector with toLongArray and longVector, then calls divide with the long scalar.
	 */
	public static void downscaleByLongWithWidestTypeOnLeftOperand(IRecordReader values, IWritableCell resultCell) {
		if (values.isNull(0) || values.isNull(1)) {
			resultCell.writeNull();
		} else {
			final IVector res = longVector(values.readVector(1).toLongArray());
			res.divide(values.readLong(0));
			resultCell.write(res);
		}
	}

	/**
	 * Clones the vector in its own type and calls divide with the scalar read with readLong.
	 */
	public static void downscaleByLongWithWidestTypeOnRightOperand(IRecordReader values, IWritableCell resultCell) {
		if (values.isNull(0) || values.isNull(1)) {
			resultCell.writeNull();
		} else {
			final IVector res = values.readVector(1).cloneOnHeap();
			res.divide(values.readLong(0));
			resultCell.write(res);
		}
	}

	/**
	 * Division becomes scaling by 1f divided by the scalar, so a scalar of 4 gives a factor of
	 * 0.25. Under Java float arithmetic, a zero scalar makes the factor infinite rather than
	 * throwing here.
	 */
	public static void downscaleByFloatWithWidestTypeOnLeftOperand(IRecordReader values, IWritableCell resultCell) {
		if (values.isNull(0) || values.isNull(1)) {
			resultCell.writeNull();
		} else {
			final IVector res = floatVector(values.readVector(1).toFloatArray());
			res.scale(1f / values.readFloat(0));
			resultCell.write(res);
		}
	}

	/**
	 * Same reciprocal scaling as the LEFT float worker, but applied to a clone of the vector in
	 * its own type.
	 */
	public static void downscaleByFloatWithWidestTypeOnRightOperand(IRecordReader values, IWritableCell resultCell) {
		if (values.isNull(0) || values.isNull(1)) {
			resultCell.writeNull();
		} else {
			final IVector res = values.readVector(1).cloneOnHeap();
			res.scale(1f / values.readFloat(0));
			resultCell.write(res);
		}
	}

	/**
	 * The int literal 1 is promoted to double, so this is floating division: a scalar of 0.5 gives
	 * a factor of 2 for the converted double vector.
	 */
	public static void downscaleByDoubleWithWidestTypeOnLeftOperand(IRecordReader values, IWritableCell resultCell) {
		if (values.isNull(0) || values.isNull(1)) {
			resultCell.writeNull();
		} else {
			final IVector res = doubleVector(values.readVector(1).toDoubleArray());
			res.scale(1 / values.readDouble(0));
			resultCell.write(res);
		}
	}

	/**
	 * Reciprocal scaling of a clone of the vector in its own type. A scalar of 8.0 gives a factor
	 * of 0.125.
	 */
	public static void downscaleByDoubleWithWidestTypeOnRightOperand(IRecordReader values, IWritableCell resultCell) {
		if (values.isNull(0) || values.isNull(1)) {
			resultCell.writeNull();
		} else {
			final IVector res = values.readVector(1).cloneOnHeap();
			res.scale(1 / values.readDouble(0));
			resultCell.write(res);
		}
	}
}
