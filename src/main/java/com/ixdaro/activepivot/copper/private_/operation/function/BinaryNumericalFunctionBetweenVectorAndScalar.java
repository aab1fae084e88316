package com.ixdaro.activepivot.copper.private_.operation.function;

import static com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils.doubleVector;
import static com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils.floatVector;
import static com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils.longVector;

import com.ixdaro.activepivot.copper.internal.operation.operator.Operators.PrimitiveTypeSelector;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.core.api.cell.IWritableCell;
import com.ixdaro.tech.core.api.function.SerializableBiConsumer;
import com.ixdaro.tech.records.api.IRecordReader;

import lombok.EqualsAndHashCode;

/**
 * Instance type used to represent the binary numerical operations between a vector and a scalar.
 */
@EqualsAndHashCode(callSuper = true)
public class BinaryNumericalFunctionBetweenVectorAndScalar extends BinaryNumericalFunction {

  /**
   * Constructor.
   *
   * @param outputType the output type
   * @param fun indicates how the output is computed and fed in a cell by the function
   */
  public BinaryNumericalFunctionBetweenVectorAndScalar(
      int outputType,
      SerializableBiConsumer<IRecordReader, IWritableCell> fun) {
    // fun is expected to be one of the consumers built by the static generators below. Its output
    // type should match outputType.
    super(outputType, fun);
  }

  /**
   * This function holds no state that depends on the pivot, so there is nothing to initialise. The
   * operation is fully defined by the consumer passed to the constructor.
   */
  @Override
  public void init(IActivePivot pivot) {
    // Nothing to do
  }

  @Override
  protected void accept(IRecordReader values, IWritableCell resultCell) {
    // This delegates to the consumer selected by plus, minus, multiply or divide. Operand 0 is
    // read as the vector and operand 1 as the scalar.
    resultProducer.accept(values, resultCell);
  }

  /**
   * Static generator of the {@link SerializableBiConsumer} for the "plus" operation between a scalar and a vector.
   *
   * @param selector the operator that indicates on which value the primitive type will be imposed. It should be either an
   *     {@link PrimitiveTypeSelector#_LEFT_} option or an {@link PrimitiveTypeSelector#_RIGHT_}
   *     option
   * @return the {@link SerializableBiConsumer} knowing how to computed the output.
   * @throws IllegalArgumentException if the wrong type is provided.
   */
  public static SerializableBiConsumer<IRecordReader, IWritableCell> plus(PrimitiveTypeSelector selector)
      throws IllegalArgumentException {
    // The INTEGER selectors, left and right alike, map to the same function: the int scalar is
    // applied to a clone of the vector, and no widening happens. For wider types, LEFT keeps the
    // vector's own type and RIGHT converts the vector to the scalar's type first. Any other
    // selector is rejected.
    switch (selector) {
      case INTEGER_ARRAY_LEFT:
      case INTEGER_ARRAY_RIGHT:
        return BinaryNumericalFunctionBetweenVectorAndScalar::translateAsInt;
      case LONG_ARRAY_LEFT:
        return BinaryNumericalFunctionBetweenVectorAndScalar::translateAsLongWithWidestTypeOnLeftOperand;
      case LONG_ARRAY_RIGHT:
        return BinaryNumericalFunctionBetweenVectorAndScalar::translateAsLongWithWidestTypeOnRightOperand;
      case FLOAT_ARRAY_LEFT:
        return BinaryNumericalFunctionBetweenVectorAndScalar::translateAsFloatWithWidestTypeOnLeftOperand;
      case FLOAT_ARRAY_RIGHT:
        return BinaryNumericalFunctionBetweenVectorAndScalar::translateAsFloatWithWidestTypeOnRightOperand;
      case DOUBLE_ARRAY_LEFT:
        return BinaryNumericalFunctionBetweenVectorAndScalar::translateAsDoubleWithWidestTypeOnLeftOperand;
      case DOUBLE_ARRAY_RIGHT:
        return BinaryNumericalFunctionBetweenVectorAndScalar::translateAsDoubleWithWidestTypeOnRightOperand;
      default:
        throw new IllegalArgumentException(
            "The wrong output type was selected for this operation between a measure and a vector measure.");
    }
  }

  /**
   * Method impacting the left operand with a translation of an integer.
   *
   * @param values the structure that contains all the operands
   * @param resultCell the cell to fill with the computed translation
   */
  public static void translateAsInt(IRecordReader values, IWritableCell resultCell) {
    // For plus and minus, a null vector gives a null cell. A null scalar counts as a translation
    // by zero, so the vector is written through unchanged, without being cloned or converted.
    if (values.isNull(0)) {
      resultCell.writeNull();
    } else if (values.isNull(1)) {
      // The input vector is written as is, not copied. It stays in the record's own type even when
      // the selector asked for a wider output type, and the same holds in every "RightOperand"
      // variant.
      resultCell.write(values.readVector(0));
    } else {
      // The translation mutates the vector in place. Working on a heap clone keeps the vector held
      // by the record reader untouched.
      final IVector res = values.readVector(0).cloneOnHeap();
      res.translate(values.readInt(1));
      resultCell.write(res);
    }
  }

  /**
   * Method impacting the left operand with a translation of a long.
   *
   * @param values the structure that contains all the operands
   * @param resultCell the cell to fill with the computed translation
   */
  public static void translateAsLongWithWidestTypeOnLeftOperand(IRecordReader values,
      IWritableCell resultCell) {
    if (values.isNull(0)) {
      resultCell.writeNull();
    } else if (values.isNull(1)) {
      resultCell.write(values.readVector(0));
    } else {
      final IVector res = values.readVector(0).cloneOnHeap();
      res.translate(values.readLong(1));
      resultCell.write(res);
    }
  }

  /**
   * Method impacting the left operand, widened to a long vector, with a translation of a long.
   *
   * @param values the structure that contains all the operands
   * @param resultCell the cell to fill with the computed translation
   */
  public static void translateAsLongWithWidestTypeOnRightOperand(IRecordReader values,
      IWritableCell resultCell) {
    if (values.isNull(0)) {
      resultCell.writeNull();
    } else if (values.isNull(1)) {
      resultCell.write(values.readVector(0));
    } else {
      // toLongArray() creates a fresh long array, so wrapping it both widens the element type and
      // stands in for the clone. Translating it does not touch the source vector.
      final IVector res = longVector(values.readVector(0).toLongArray());
      res.translate(values.readLong(1));
      resultCell.write(res);
    }
  }

  /**
   * Method impacting the left operand with a translation of a float.
   *
   * @param values the structure that contains all the operands
   * @param resultCell the cell to fill with the computed translation
   */
  public static void translateAsFloatWithWidestTypeOnLeftOperand(IRecordReader values,
      IWritableCell resultCell) {
    if (values.isNull(0)) {
      resultCell.writeNull();
    } else if (values.isNull(1)) {
      resultCell.write(values.readVector(0));
    } else {
      final IVector res = values.readVector(0).cloneOnHeap();
      res.translate(values.readFloat(1));
      resultCell.write(res);
    }
  }

  /**
   * Method impacting the left operand, widened to a float vector, with a translation of a float.
   *
   * @param values the structure that contains all the operands
   * @param resultCell the cell to fill with the computed translation
   */
  public static void translateAsFloatWithWidestTypeOnRightOperand(IRecordReader values,
      IWritableCell resultCell) {
    if (values.isNull(0)) {
      resultCell.writeNull();
    } else if (values.isNull(1)) {
      resultCell.write(values.readVector(0));
    } else {
      // Converting to a float array widens the elements to float and detaches the result from the
      // source vector. The translation can then mutate it freely.
      final IVector res = floatVector(values.readVector(0).toFloatArray());
      res.translate(values.readFloat(1));
      resultCell.write(res);
    }
  }

  /**
   * Method impacting the left operand with a translation of a double.
   *
   * @param values the structure that contains all the operands
   * @param resultCell the cell to fill with the computed translation
   */
  public static void translateAsDoubleWithWidestTypeOnLeftOperand(IRecordReader values,
      IWritableCell resultCell) {
    if (values.isNull(0)) {
      resultCell.writeNull();
    } else if (values.isNull(1)) {
      resultCell.write(values.readVector(0));
    } else {
      final IVector res = values.readVector(0).cloneOnHeap();
      res.translate(values.readDouble(1));
      resultCell.write(res);
    }
  }

  /**
   * Method impacting the left operand, widened to a double vector, with a translation of a double.
   *
   * @param values the structure that contains all the operands
   * @param resultCell the cell to fill with the computed translation
   */
  public static void translateAsDoubleWithWidestTypeOnRightOperand(
      IRecordReader values,
      IWritableCell resultCell) {
    if (values.isNull(0)) {
      resultCell.writeNull();
    } else if (values.isNull(1)) {
      resultCell.write(values.readVector(0));
    } else {
      // The elements are widened to double before the translation. Without this step, a narrower
      // source vector would keep its element type and lose the fractional part of the scalar.
      final IVector res = doubleVector(values.readVector(0).toDoubleArray());
      res.translate(values.readDouble(1));
      resultCell.write(res);
    }
  }

  /**
   * Static generator of the {@link SerializableBiConsumer} for the "minus" operation between
   * a vector and a scalar.
   *
   * @param selector the operator that indicates on which value the primitive type will be imposed.
   * It should be either an {@link PrimitiveTypeSelector#_LEFT_} option or an
   * {@link PrimitiveTypeSelector#_RIGHT_} option
   * @return the {@link SerializableBiConsumer} knowing how to computed the output.
   * @throws IllegalArgumentException if the wrong type is provided.
   */
  public static SerializableBiConsumer<IRecordReader, IWritableCell> minus(PrimitiveTypeSelector selector)
      throws IllegalArgumentException {
    // This has the same selector-to-type mapping as plus. Each target negates the scalar and then
    // translates the vector.
    switch (selector) {
      case INTEGER_ARRAY_LEFT:
      case INTEGER_ARRAY_RIGHT:
        return BinaryNumericalFunctionBetweenVectorAndScalar::negativelyTranslateAsInt;
      case LONG_ARRAY_LEFT:
        return BinaryNumericalFunctionBetweenVectorAndScalar::negativelyTranslateAsLongWithWidestTypeOnLeftOperand;
      case LONG_ARRAY_RIGHT:
        return BinaryNumericalFunctionBetweenVectorAndScalar::negativelyTranslateAsLongWithWidestTypeOnRightOperand;
      case FLOAT_ARRAY_LEFT:
        return BinaryNumericalFunctionBetweenVectorAndScalar::negativelyTranslateAsFloatWithWidestTypeOnLeftOperand;
      case FLOAT_ARRAY_RIGHT:
        return BinaryNumericalFunctionBetweenVectorAndScalar::negativelyTranslateAsFloatWithWidestTypeOnRightOperand;
      case DOUBLE_ARRAY_LEFT:
        return BinaryNumericalFunctionBetweenVectorAndScalar::negativelyTranslateAsDoubleWithWidestTypeOnLeftOperand;
      case DOUBLE_ARRAY_RIGHT:
        return BinaryNumericalFunctionBetweenVectorAndScalar::negativelyTranslateAsDoubleWithWidestTypeOnRightOperand;
      default:
        throw new IllegalArgumentException(
            "The wrong output type was selected for this operation between a measure and a vector measure.");
    }
  }

  /**
   * Method impacting the left operand with a negative translation of an integer.
   *
   * @param values the structure that contains all the operands
   * @param resultCell the cell to fill with the computed translation
   */
  public static void negativelyTranslateAsInt(IRecordReader values, IWritableCell resultCell) {
    if (values.isNull(0)) {
      resultCell.writeNull();
    } else if (values.isNull(1)) {
      resultCell.write(values.readVector(0));
    } else {
      final IVector res = values.readVector(0).cloneOnHeap();
      // Subtraction is written as a translation by the negated scalar. For an int, negating
      // Integer.MIN_VALUE overflows back to Integer.MIN_VALUE, so subtracting it acts as adding
      // it.
      res.translate(-values.readInt(1));
      resultCell.write(res);
    }
  }

  /**
   * Method impacting the left operand with a negative translation of a long.
   *
   * @param values the structure that contains all the operands
   * @param resultCell the cell to fill with the computed translation
   */
  public static void negativelyTranslateAsLongWithWidestTypeOnLeftOperand(IRecordReader values,
      IWritableCell resultCell) {
    if (values.isNull(0)) {
      resultCell.writeNull();
    } else if (values.isNull(1)) {
      resultCell.write(values.readVector(0));
    } else {
      final IVector res = values.readVector(0).cloneOnHeap();
      // Negating Long.MIN_VALUE yields Long.MIN_VALUE again, because negation wraps in two's
      // complement.
      res.translate(-values.readLong(1));
      resultCell.write(res);
    }
  }

  /**
   * Method impacting the left operand, widened to a long vector, with a negative translation of a long.
   *
   * @param values the structure that contains all the operands
   * @param resultCell the cell to fill with the computed translation
   */
  public static void negativelyTranslateAsLongWithWidestTypeOnRightOperand(IRecordReader values,
      IWritableCell resultCell) {
    if (values.isNull(0)) {
      resultCell.writeNull();
    } else if (values.isNull(1)) {
      resultCell.write(values.readVector(0));
    } else {
      final IVector res = longVector(values.readVector(0).toLongArray());
      res.translate(-values.readLong(1));
      resultCell.write(res);
    }
  }

  /**
   * Method impacting the left operand with a negative translation of a float.
   *
   * @param values the structure that contains all the operands
   * @param resultCell the cell to fill with the computed translation
   */
  public static void negativelyTranslateAsFloatWithWidestTypeOnLeftOperand(IRecordReader values,
      IWritableCell resultCell) {
    if (values.isNull(0)) {
      resultCell.writeNull();
    } else if (values.isNull(1)) {
      resultCell.write(values.readVector(0));
    } else {
      final IVector res = values.readVector(0).cloneOnHeap();
      res.translate(-values.readFloat(1));
      resultCell.write(res);
    }
  }

  /**
   * Method impacting the left operand, widened to a float vector, with a negative translation of a float.
   *
   * @param values the structure that contains all the operands
   * @param resultCell the cell to fill with the computed translation
   */
  public static void negativelyTranslateAsFloatWithWidestTypeOnRightOperand(IRecordReader values,
      IWritableCell resultCell) {
    if (values.isNull(0)) {
      resultCell.writeNull();
    } else if (values.isNull(1)) {
      resultCell.write(values.readVector(0));
    } else {
      final IVector res = floatVector(values.readVector(0).toFloatArray());
      res.translate(-values.readFloat(1));
      resultCell.write(res);
    }
  }

  /**
   * Method impacting the left operand with a negative translation of a double.
   *
   * @param values the structure that contains all the operands
   * @param resultCell the cell to fill with the computed translation
   */
  public static void negativelyTranslateAsDoubleWithWidestTypeOnLeftOperand(IRecordReader values,
      IWritableCell resultCell) {
    if (values.isNull(0)) {
      resultCell.writeNull();
    } else if (values.isNull(1)) {
      resultCell.write(values.readVector(0));
    } else {
      final IVector res = values.readVector(0).cloneOnHeap();
      res.translate(-values.readDouble(1));
      resultCell.write(res);
    }
  }

  /**
   * Method impacting the left operand, widened to a double vector, with a negative translation of a double.
   *
   * @param values the structure that contains all the operands
   * @param resultCell the cell to fill with the computed translation
   */
  public static void negativelyTranslateAsDoubleWithWidestTypeOnRightOperand(IRecordReader values,
      IWritableCell resultCell) {
    if (values.isNull(0)) {
      resultCell.writeNull();
    } else if (values.isNull(1)) {
      resultCell.write(values.readVector(0));
    } else {
      final IVector res = doubleVector(values.readVector(0).toDoubleArray());
      res.translate(-values.readDouble(1));
      resultCell.write(res);
    }
  }

  /**
   * Static generator of the {@link SerializableBiConsumer} for the "multiply" operation between
   * a vector and a scalar.
   *
   * @param selector the operator that indicates on which value the primitive type will be imposed.
   * It should be either an {@link PrimitiveTypeSelector#_LEFT_} option or an
   * {@link PrimitiveTypeSelector#_RIGHT_} option
   * @return the {@link SerializableBiConsumer} knowing how to computed the output.
   * @throws IllegalArgumentException if the wrong type is provided.
   */
  public static SerializableBiConsumer<IRecordReader, IWritableCell> multiply(PrimitiveTypeSelector selector)
      throws IllegalArgumentException {
    // This has the same mapping as plus. The chosen targets write null when either operand is
    // null.
    switch (selector) {
      case INTEGER_ARRAY_LEFT:
      case INTEGER_ARRAY_RIGHT:
        return BinaryNumericalFunctionBetweenVectorAndScalar::scaleByInt;
      case LONG_ARRAY_LEFT:
        return BinaryNumericalFunctionBetweenVectorAndScalar::scaleByLongWithWidestTypeOnLeftOperand;
      case LONG_ARRAY_RIGHT:
        return BinaryNumericalFunctionBetweenVectorAndScalar::scaleByLongWithWidestTypeOnRightOperand;
      case FLOAT_ARRAY_LEFT:
        return BinaryNumericalFunctionBetweenVectorAndScalar::scaleByFloatWithWidestTypeOnLeftOperand;
      case FLOAT_ARRAY_RIGHT:
        return BinaryNumericalFunctionBetweenVectorAndScalar::scaleByFloatWithWidestTypeOnRightOperand;
      case DOUBLE_ARRAY_LEFT:
        return BinaryNumericalFunctionBetweenVectorAndScalar::scaleByDoubleWithWidestTypeOnLeftOperand;
      case DOUBLE_ARRAY_RIGHT:
        return BinaryNumericalFunctionBetweenVectorAndScalar::scaleByDoubleWithWidestTypeOnRightOperand;
      default:
        throw new IllegalArgumentException(
            "The wrong output type was selected for this operation between a measure and a vector measure.");
    }
  }

  /**
   * Method impacting the left operand with the integer used as multiplication scaling.
   *
   * @param values the structure that contains all the operands
   * @param resultCell the cell to fill with the computed result
   */
  public static void scaleByInt(IRecordReader values, IWritableCell resultCell) {
    // Unlike plus and minus, multiplication gives null when either operand is null. A missing
    // scalar does not leave the vector unchanged.
    if (!values.isNull(0) && !values.isNull(1)) {
      final IVector res = values.readVector(0).cloneOnHeap();
      res.scale(values.readInt(1));
      resultCell.write(res);
    } else {
      resultCell.writeNull();
    }
  }

  /**
   * Method impacting the left operand with the long used as multiplication scaling.
   *
   * @param values the structure that contains all the operands
   * @param resultCell the cell to fill with the computed result
   */
  public static void scaleByLongWithWidestTypeOnLeftOperand(IRecordReader values,
      IWritableCell resultCell) {
    if (!values.isNull(0) && !values.isNull(1)) {
      final IVector res = values.readVector(0).cloneOnHeap();
      res.scale(values.readLong(1));
      resultCell.write(res);
    } else {
      resultCell.writeNull();
    }
  }

  /**
   * Method impacting the left operand, widened to a long vector, with the long used as multiplication scaling.
   *
   * @param values the structure that contains all the operands
   * @param resultCell the cell to fill with the computed result
   */
  public static void scaleByLongWithWidestTypeOnRightOperand(IRecordReader values,
      IWritableCell resultCell) {
    if (!values.isNull(0) && !values.isNull(1)) {
      // The vector is widened to a long copy before scaling, so the products are computed in long
      // precision and the source vector is never modified.
      final IVector res = longVector(values.readVector(0).toLongArray());
      res.scale(values.readLong(1));
      resultCell.write(res);
    } else {
      resultCell.writeNull();
    }
  }

  /**
   * Method impacting the left operand with the float used as multiplication scaling.
   *
   * @param values the structure that contains all the operands
   * @param resultCell the cell to fill with the computed result
   */
  public static void scaleByFloatWithWidestTypeOnLeftOperand(IRecordReader values,
      IWritableCell resultCell) {
    if (!values.isNull(0) && !values.isNull(1)) {
      final IVector res = values.readVector(0).cloneOnHeap();
      res.scale(values.readFloat(1));
      resultCell.write(res);
    } else {
      resultCell.writeNull();
    }
  }

  /**
   * Method impacting the left operand, widened to a float vector, with the float used as multiplication scaling.
   *
   * @param values the structure that contains all the operands
   * @param resultCell the cell to fill with the computed result
   */
  public static void scaleByFloatWithWidestTypeOnRightOperand(IRecordReader values,
      IWritableCell resultCell) {
    if (!values.isNull(0) && !values.isNull(1)) {
      final IVector res = floatVector(values.readVector(0).toFloatArray());
      res.scale(values.readFloat(1));
      resultCell.write(res);
    } else {
      resultCell.writeNull();
    }
  }

  /**
   * Method impacting the left operand with the double used as multiplication scaling.
   *
   * @param values the structure that contains all the operands
   * @param resultCell the cell to fill with the computed result
   */
  public static void scaleByDoubleWithWidestTypeOnLeftOperand(IRecordReader values,
      IWritableCell resultCell) {
    if (!values.isNull(0) && !values.isNull(1)) {
      final IVector res = values.readVector(0).cloneOnHeap();
      res.scale(values.readDouble(1));
      resultCell.write(res);
    } else {
      resultCell.writeNull();
    }
  }

  /**
   * Method impacting the left operand, widened to a double vector, with the double used as multiplication scaling.
   *
   * @param values the structure that contains all the operands
   * @param resultCell the cell to fill with the computed result
   */
  public static void scaleByDoubleWithWidestTypeOnRightOperand(IRecordReader values,
      IWritableCell resultCell) {
    if (!values.isNull(0) && !values.isNull(1)) {
      final IVector res = doubleVector(values.readVector(0).toDoubleArray());
      res.scale(values.readDouble(1));
      resultCell.write(res);
    } else {
      resultCell.writeNull();
    }
  }

  /**
   * Static generator of the {@link SerializableBiConsumer} for the "divide" operation between
   * a vector and a scalar.
   *
   * @param selector the operator that indicates on which value the primitive type will be imposed.
   * It should be either an {@link PrimitiveTypeSelector#_LEFT_} option or an
   * {@link PrimitiveTypeSelector#_RIGHT_} option
   * @return the {@link SerializableBiConsumer} knowing how to computed the output.
   * @throws IllegalArgumentException if the wrong type is provided.
   */
  public static SerializableBiConsumer<IRecordReader, IWritableCell> divide(PrimitiveTypeSelector selector)
      throws IllegalArgumentException {
    // Integral selectors route to divide(). Float and double selectors route to a scale by the
    // reciprocal of the divisor.
    switch (selector) {
      case INTEGER_ARRAY_LEFT:
      case INTEGER_ARRAY_RIGHT:
        return BinaryNumericalFunctionBetweenVectorAndScalar::downscaleByInt;
      case LONG_ARRAY_LEFT:
        return BinaryNumericalFunctionBetweenVectorAndScalar::downscaleByLongWithWidestTypeOnLeftOperand;
      case LONG_ARRAY_RIGHT:
        return BinaryNumericalFunctionBetweenVectorAndScalar::downscaleByLongWithWidestTypeOnRightOperand;
      case FLOAT_ARRAY_LEFT:
        return BinaryNumericalFunctionBetweenVectorAndScalar::downscaleByFloatWithWidestTypeOnLeftOperand;
      case FLOAT_ARRAY_RIGHT:
        return BinaryNumericalFunctionBetweenVectorAndScalar::downscaleByFloatWithWidestTypeOnRightOperand;
      case DOUBLE_ARRAY_LEFT:
        return BinaryNumericalFunctionBetweenVectorAndScalar::downscaleByDoubleWithWidestTypeOnLeftOperand;
      case DOUBLE_ARRAY_RIGHT:
        return BinaryNumericalFunctionBetweenVectorAndScalar::downscaleByDoubleWithWidestTypeOnRightOperand;
      default:
        throw new IllegalArgumentException(
            "The wrong output type was selected for this operation between a measure and a vector measure.");
    }
  }

  /**
   * Method impacting the left operand with the integer used as division downscaling.
   *
   * @param values the structure that contains all the operands
   * @param resultCell the cell to fill with the computed result
   */
  public static void downscaleByInt(IRecordReader values, IWritableCell resultCell) {
    // Both operands must be present, otherwise the cell is null. What happens for a zero integral
    // divisor depends on IVector.divide.
    if (!values.isNull(0) && !values.isNull(1)) {
      final IVector res = values.readVector(0).cloneOnHeap();
      // Integral divisors go to divide() instead of being turned into a reciprocal. In integer
      // arithmetic 1 / n is 0 for any n greater than 1, so the reciprocal form used for float and
      // double would scale the vector to zeros.
      res.divide(values.readInt(1));
      resultCell.write(res);
    } else {
      resultCell.writeNull();
    }
  }

  /**
   * Method impacting the left operand with the long used as division downscaling.
   *
   * @param values the structure that contains all the operands
   * @param resultCell the cell to fill with the computed result
   */
  public static void downscaleByLongWithWidestTypeOnLeftOperand(IRecordReader values,
      IWritableCell resultCell) {
    if (!values.isNull(0) && !values.isNull(1)) {
      final IVector res = values.readVector(0).cloneOnHeap();
      res.divide(values.readLong(1));
      resultCell.write(res);
    } else {
      resultCell.writeNull();
    }
  }

  /**
   * Method impacting the left operand, widened to a long vector, with the long used as division downscaling.
   *
   * @param values the structure that contains all the operands
   * @param resultCell the cell to fill with the computed result
   */
  public static void downscaleByLongWithWidestTypeOnRightOperand(IRecordReader values,
      IWritableCell resultCell) {
    if (!values.isNull(0) && !values.isNull(1)) {
      final IVector res = longVector(values.readVector(0).toLongArray());
      res.divide(values.readLong(1));
      resultCell.write(res);
    } else {
      resultCell.writeNull();
    }
  }

  /**
   * Method impacting the left operand with the float used as division downscaling.
   *
   * @param values the structure that contains all the operands
   * @param resultCell the cell to fill with the computed result
   */
  public static void downscaleByFloatWithWidestTypeOnLeftOperand(IRecordReader values,
      IWritableCell resultCell) {
    if (!values.isNull(0) && !values.isNull(1)) {
      final IVector res = values.readVector(0).cloneOnHeap();
      // Division here is a multiplication by the reciprocal, 1 / divisor, computed once in float.
      // For example, dividing by 4f scales every element by 0.25f. The reciprocal is inexact for
      // most divisors, such as 3f, so results can differ in the last bits from dividing each
      // element directly. A zero divisor gives an infinite factor under IEEE 754 rather than an
      // exception.
      res.scale(1 / values.readFloat(1));
      resultCell.write(res);
    } else {
      resultCell.writeNull();
    }
  }

  /**
   * Method impacting the left operand, widened to a float vector, with the float used as division downscaling.
   *
   * @param values the structure that contains all the operands
   * @param resultCell the cell to fill with the computed result
   */
  public static void downscaleByFloatWithWidestTypeOnRightOperand(IRecordReader values,
      IWritableCell resultCell) {
    if (!values.isNull(0) && !values.isNull(1)) {
      final IVector res = floatVector(values.readVector(0).toFloatArray());
      // This uses the same reciprocal as the left-operand float case, but it is applied to a float
      // copy of the vector. A zero divisor makes the factor infinite instead of throwing.
      res.scale(1 / values.readFloat(1));
      resultCell.write(res);
    } else {
      resultCell.writeNull();
    }
  }

  /**
   * Method impacting the left operand with the double used as division downscaling.
   *
   * @param values the structure that contains all the operands
   * @param resultCell the cell to fill with the computed result
   */
  public static void downscaleByDoubleWithWidestTypeOnLeftOperand(IRecordReader values,
      IWritableCell resultCell) {
    if (!values.isNull(0) && !values.isNull(1)) {
      final IVector res = values.readVector(0).cloneOnHeap();
      // The divisor is inverted in double precision, then applied as a scale. For example, a
      // divisor of 8.0 gives a factor of 0.125, which is exact. A divisor of 10.0 gives a factor
      // of 0.1, which is not exact.
      res.scale(1 / values.readDouble(1));
      resultCell.write(res);
    } else {
      resultCell.writeNull();
    }
  }

  /**
   * Method impacting the left operand, widened to a double vector, with the double used as division downscaling.
   *
   * @param values the structure that contains all the operands
   * @param resultCell the cell to fill with the computed result
   */
  public static void downscaleByDoubleWithWidestTypeOnRightOperand(IRecordReader values,
      IWritableCell resultCell) {
    if (!values.isNull(0) && !values.isNull(1)) {
      final IVector res = doubleVector(values.readVector(0).toDoubleArray());
      res.scale(1 / values.readDouble(1));
      resultCell.write(res);
    } else {
      resultCell.writeNull();
    }
  }
}
