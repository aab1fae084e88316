package com.ixdaro.activepivot.copper.private_.operation.function;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.tech.chunks.api.types.ContentType;
import com.ixdaro.tech.core.api.cell.IWritableCell;
import com.ixdaro.tech.core.api.function.SerializableBiConsumer;
import com.ixdaro.tech.records.api.IRecordReader;

import lombok.EqualsAndHashCode;

/**
 * Arithmetical operation between two scalar operands.
 */
@SuppressWarnings("serial")
@EqualsAndHashCode(callSuper = true)
public class BinaryNumericalFunctionBetweenScalars extends BinaryNumericalFunction {

  /**
   * Create an arithmetical operation between two scalars.
   *
   * @param outputMeasure the output measure type of this operation
   * @param fun the operation function to use
   */
  public BinaryNumericalFunctionBetweenScalars(final int outputMeasure,
      final SerializableBiConsumer<IRecordReader, IWritableCell> fun) {
    // The function is stored as resultProducer and applied unchanged to each record. Its write
    // calls must match the type given by outputMeasure.
    super(outputMeasure, fun);
  }

  /**
   * Nothing is initialised here because the static operation functions keep no state and read
   * nothing from the cube.
   */
  @Override
  public void init(IActivePivot activePivot) {
    // nothing to do
  }

  /**
   * Operand 0 is the left-hand side and operand 1 is the right-hand side. This order matters for
   * minus and divide.
   */
  @Override
  protected void accept(final IRecordReader values, final IWritableCell resultCell) {
    // Simply apply the operation
    this.resultProducer.accept(values, resultCell);
  }


  /**
   * Chooses the operation function to use according to the operation type.
   *
   * @param contentType type of entry
   * @return the operation function to use
   * @throws IllegalArgumentException if the content type is not a supported numerical type
   */
  public static SerializableBiConsumer<IRecordReader, IWritableCell> plus(final ContentType contentType) throws IllegalStateException {
    // Only the four primitive numeric content types are accepted. Every other type fails here,
    // when the function is chosen, not later when cells are computed. The returned method writes
    // its result with the write method that matches this type.
    switch (contentType) {
      case INTEGER:
        return BinaryNumericalFunctionBetweenScalars::plusAsInt;
      case LONG:
        return BinaryNumericalFunctionBetweenScalars::plusAsLong;
      case FLOAT:
        return BinaryNumericalFunctionBetweenScalars::plusAsFloat;
      case DOUBLE:
        return BinaryNumericalFunctionBetweenScalars::plusAsDouble;
      default:
        throw new IllegalArgumentException("The wrong output type was selected for this operation between two measures.");
    }
  }

  /**
   * Computes the addition of the two int values.
   *
   * @param values contains the two operand of the operation
   * @param resultCell the cell that will receive the result of the operation
   */
  public static void plusAsInt(final IRecordReader values, final IWritableCell resultCell) {
    // A null operand is treated as zero when the other one is present, so null + 3 writes 3. Both
    // null writes null rather than 0, which keeps empty cells empty.
    if (values.isNull(0)) {
      if (values.isNull(1)) {
        // No output
        resultCell.writeNull();
      } else {
        // We write the second operand in the output cell
        resultCell.writeInt(values.readInt(1));
      }
    } else if (values.isNull(1)) {
      // We write the first operand in the output cell
      resultCell.writeInt(values.readInt(0));
    } else {
      // We write the result of the addition in the output cell
      resultCell.writeInt(values.readInt(0) + values.readInt(1));
    }
  }

  /**
   * Computes the addition of the two long values.
   *
   * @param values contains the two operand of the operation
   * @param resultCell the cell that will receive the result of the operation
   */
  public static void plusAsLong(final IRecordReader values, final IWritableCell resultCell) {
    // Long addition uses the same null rules as the int version and also wraps silently on
    // overflow.
    if (values.isNull(0)) {
      if (values.isNull(1)) {
        // No output
        resultCell.writeNull();
      } else {
        // We write the second operand in the output cell
        resultCell.writeLong(values.readLong(1));
      }
    } else if (values.isNull(1)) {
      // We write the first operand in the output cell
      resultCell.writeLong(values.readLong(0));
    } else {
      // We write the result of the addition in the output cell
      resultCell.writeLong(values.readLong(0) + values.readLong(1));
    }
  }

  /**
   * Computes the addition of the two float values.
   *
   * @param values contains the two operand of the operation
   * @param resultCell the cell that will receive the result of the operation
   */
  public static void plusAsFloat(final IRecordReader values, final IWritableCell resultCell) {
    // A null operand counts as zero only when the other one is present. Float sums that exceed the
    // range become Infinity.
    if (values.isNull(0)) {
      if (values.isNull(1)) {
        // No output
        resultCell.writeNull();
      } else {
        // We write the second operand in the output cell
        resultCell.writeFloat(values.readFloat(1));
      }
    } else if (values.isNull(1)) {
      // We write the first operand in the output cell
      resultCell.writeFloat(values.readFloat(0));
    } else {
      // We write the result of the addition in the output cell
      resultCell.writeFloat(values.readFloat(0) + values.readFloat(1));
    }
  }

  /**
   * Computes the addition of the two double values.
   *
   * @param values contains the two operand of the operation
   * @param resultCell the cell that will receive the result of the operation
   */
  public static void plusAsDouble(final IRecordReader values, final IWritableCell resultCell) {
    // Double addition keeps the same null handling as the other plus variants.
    if (values.isNull(0)) {
      if (values.isNull(1)) {
        // No output
        resultCell.writeNull();
      } else {
        // We write the second operand in the output cell
        resultCell.writeDouble(values.readDouble(1));
      }
    } else if (values.isNull(1)) {
      // We write the first operand in the output cell
      resultCell.writeDouble(values.readDouble(0));
    } else {
      // We write the result of the addition in the output cell
      resultCell.writeDouble(values.readDouble(0) + values.readDouble(1));
    }
  }

  /**
   * Chooses the operation function to use according to the operation type.
   *
   * @param contentType type of entry
   * @return the operation function to use
   * @throws IllegalArgumentException if the content type is not a supported numerical type
   */
  public static SerializableBiConsumer<IRecordReader, IWritableCell> minus(final ContentType contentType) throws IllegalStateException {
    // The subtraction variant is selected by content type in the same way as plus. Any non-numeric
    // type is rejected immediately.
    switch (contentType) {
      case INTEGER:
        return BinaryNumericalFunctionBetweenScalars::minusAsInt;
      case LONG:
        return BinaryNumericalFunctionBetweenScalars::minusAsLong;
      case FLOAT:
        return BinaryNumericalFunctionBetweenScalars::minusAsFloat;
      case DOUBLE:
        return BinaryNumericalFunctionBetweenScalars::minusAsDouble;
      default:
        throw new IllegalArgumentException("The wrong output type was selected for this operation between two measures.");
    }
  }

  /**
   * Computes the subtraction of the two int values.
   *
   * @param values contains the two operand of the operation
   * @param resultCell the cell that will receive the result of the operation
   */
  public static void minusAsInt(final IRecordReader values, final IWritableCell resultCell) {
    // A null operand behaves as zero as long as the other side is present. null - 5 writes -5 and
    // 5 - null writes 5. Only when both are null is the result null.
    if (values.isNull(0)) {
      if (values.isNull(1)) {
        // No output
        resultCell.writeNull();
      } else {
        // We write the opposite of the second operand in the output cell
        resultCell.writeInt(-values.readInt(1));
      }
    } else if (values.isNull(1)) {
      // We write the first operand in the output cell
      resultCell.writeInt(values.readInt(0));
    } else {
      // We write the result of the subtraction in the output cell
      resultCell.writeInt(values.readInt(0) - values.readInt(1));
    }
  }

  /**
   * Computes the subtraction of the two long values.
   *
   * @param values contains the two operand of the operation
   * @param resultCell the cell that will receive the result of the operation
   */
  public static void minusAsLong(final IRecordReader values, final IWritableCell resultCell) {
    // Subtraction uses the same null rules as the int version: a missing operand counts as zero,
    // and the result is null only when both are null.
    if (values.isNull(0)) {
      if (values.isNull(1)) {
        // No output
        resultCell.writeNull();
      } else {
        // We write the opposite of the second operand in the output cell
        resultCell.writeLong(-values.readLong(1));
      }
    } else if (values.isNull(1)) {
      // We write the first operand in the output cell
      resultCell.writeLong(values.readLong(0));
    } else {
      // We write the result of the subtraction in the output cell
      resultCell.writeLong(values.readLong(0) - values.readLong(1));
    }
  }

  /**
   * Computes the subtraction of the two float values.
   *
   * @param values contains the two operand of the operation
   * @param resultCell the cell that will receive the result of the operation
   */
  public static void minusAsFloat(final IRecordReader values, final IWritableCell resultCell) {
    // A null first operand gives the negated second value. For floats, negating 0.0 writes -0.0.
    if (values.isNull(0)) {
      if (values.isNull(1)) {
        // No output
        resultCell.writeNull();
      } else {
        // We write the opposite of the second operand in the output cell
        resultCell.writeFloat(-values.readFloat(1));
      }
    } else if (values.isNull(1)) {
      // We write the first operand in the output cell
      resultCell.writeFloat(values.readFloat(0));
    } else {
      // We write the result of the subtraction in the output cell
      resultCell.writeFloat(values.readFloat(0) - values.readFloat(1));
    }
  }

  /**
   * Computes the subtraction of the two double values.
   *
   * @param values contains the two operand of the operation
   * @param resultCell the cell that will receive the result of the operation
   */
  public static void minusAsDouble(final IRecordReader values, final IWritableCell resultCell) {
    // A missing operand counts as zero, as in the other subtraction variants. Both null writes
    // null, not 0.
    if (values.isNull(0)) {
      if (values.isNull(1)) {
        // No output
        resultCell.writeNull();
      } else {
        // We write the opposite of the second operand in the output cell
        resultCell.writeDouble(-values.readDouble(1));
      }
    } else if (values.isNull(1)) {
      // We write the first operand in the output cell
      resultCell.writeDouble(values.readDouble(0));
    } else {
      // We write the result of the subtraction in the output cell
      resultCell.writeDouble(values.readDouble(0) - values.readDouble(1));
    }
  }

  /**
   * Chooses the operation function to use according to the operation type.
   *
   * @param contentType type of entry
   * @return the operation function to use
   * @throws IllegalArgumentException if the content type is not a supported numerical type
   */
  public static SerializableBiConsumer<IRecordReader, IWritableCell> multiply(final ContentType contentType) throws IllegalStateException {
    // The multiplication variant is chosen by content type. Note that its null handling is
    // stricter than that of plus and minus.
    switch (contentType) {
      case INTEGER:
        return BinaryNumericalFunctionBetweenScalars::multiplyAsInt;
      case LONG:
        return BinaryNumericalFunctionBetweenScalars::multiplyAsLong;
      case FLOAT:
        return BinaryNumericalFunctionBetweenScalars::multiplyAsFloat;
      case DOUBLE:
        return BinaryNumericalFunctionBetweenScalars::multiplyAsDouble;
      default:
        throw new IllegalArgumentException("The wrong output type was selected for this operation between two measures.");
    }
  }

  /**
   * Computes the multiplication of the two int values.
   *
   * @param values contains the two operand of the operation
   * @param resultCell the cell that will receive the result of the operation
   */
  public static void multiplyAsInt(final IRecordReader values, final IWritableCell resultCell) {
    // Unlike addition and subtraction, a single null operand is not treated as zero here. If
    // either side is null the result is null, so null * 5 gives null, not 0.
    if (values.isNull(0) || values.isNull(1)) {
      // No output
      resultCell.writeNull();
    } else {
      // We write the result of the multiplication in the output cell
      resultCell.writeInt(values.readInt(0) * values.readInt(1));
    }
  }

  /**
   * Computes the multiplication of the two long values.
   *
   * @param values contains the two operand of the operation
   * @param resultCell the cell that will receive the result of the operation
   */
  public static void multiplyAsLong(final IRecordReader values, final IWritableCell resultCell) {
    // Long products wrap silently on overflow, and a null operand on either side gives a null
    // result.
    if (values.isNull(0) || values.isNull(1)) {
      // No output
      resultCell.writeNull();
    } else {
      // We write the result of the multiplication in the output cell
      resultCell.writeLong(values.readLong(0) * values.readLong(1));
    }
  }

  /**
   * Computes the multiplication of the two float values.
   *
   * @param values contains the two operand of the operation
   * @param resultCell the cell that will receive the result of the operation
   */
  public static void multiplyAsFloat(final IRecordReader values, final IWritableCell resultCell) {
    // Either null operand gives null. Float products that exceed the range become Infinity instead
    // of wrapping.
    if (values.isNull(0) || values.isNull(1)) {
      // No output
      resultCell.writeNull();
    } else {
      // We write the result of the multiplication in the output cell
      resultCell.writeFloat(values.readFloat(0) * values.readFloat(1));
    }
  }

  /**
   * Computes the multiplication of the two double values.
   *
   * @param values contains the two operand of the operation
   * @param resultCell the cell that will receive the result of the operation
   */
  public static void multiplyAsDouble(final IRecordReader values, final IWritableCell resultCell) {
    if (values.isNull(0) || values.isNull(1)) {
      // No output
      resultCell.writeNull();
    } else {
      // We write the result of the multiplication in the output cell
      resultCell.writeDouble(values.readDouble(0) * values.readDouble(1));
    }
  }

  /**
   * Chooses the operation function to use according to the operation type.
   *
   * @param contentType type of entry
   * @return the operation function to use
   * @throws IllegalArgumentException if the content type is not a supported numerical type
   */
  public static SerializableBiConsumer<IRecordReader, IWritableCell> divide(final ContentType contentType) throws IllegalStateException {
    // The division variant is chosen by content type. Note that the int and long variants throw on
    // a zero divisor, while float and double write Infinity or NaN.
    switch (contentType) {
      case INTEGER:
        return BinaryNumericalFunctionBetweenScalars::divideAsInt;
      case LONG:
        return BinaryNumericalFunctionBetweenScalars::divideAsLong;
      case FLOAT:
        return BinaryNumericalFunctionBetweenScalars::divideAsFloat;
      case DOUBLE:
        return BinaryNumericalFunctionBetweenScalars::divideAsDouble;
      default:
        throw new IllegalArgumentException("The wrong output type was selected for this operation between two measures.");
    }
  }

  /**
   * Computes the division of the two int values.
   *
   * @param values contains the two operand of the operation
   * @param resultCell the cell that will receive the result of the operation
   */
  public static void divideAsInt(final IRecordReader values, final IWritableCell resultCell) {
    // Integer division truncates toward zero, so 7 / 2 writes 3 and -7 / 2 writes -3. A zero
    // divisor throws ArithmeticException instead of writing a cell, because only null operands are
    // checked.
    if (values.isNull(0) || values.isNull(1)) {
      // No output
      resultCell.writeNull();
    } else {
      // We write the result of the division in the output cell
      resultCell.writeInt(values.readInt(0) / values.readInt(1));
    }
  }

  /**
   * Computes the division of the two long values.
   *
   * @param values contains the two operand of the operation
   * @param resultCell the cell that will receive the result of the operation
   */
  public static void divideAsLong(final IRecordReader values, final IWritableCell resultCell) {
    // Long division follows the same rules as the int version: it truncates toward zero, and a
    // zero divisor throws ArithmeticException.
    if (values.isNull(0) || values.isNull(1)) {
      // No output
      resultCell.writeNull();
    } else {
      // We write the result of the division in the output cell
      resultCell.writeLong(values.readLong(0) / values.readLong(1));
    }
  }

  /**
   * Computes the division of the two float values.
   *
   * @param values contains the two operand of the operation
   * @param resultCell the cell that will receive the result of the operation
   */
  public static void divideAsFloat(final IRecordReader values, final IWritableCell resultCell) {
    // Float division by zero never throws. 1 / 0 writes Infinity, -1 / 0 writes -Infinity, and 0 /
    // 0 writes NaN.
    if (values.isNull(0) || values.isNull(1)) {
      // No output
      resultCell.writeNull();
    } else {
      // We write the result of the division in the output cell
      resultCell.writeFloat(values.readFloat(0) / values.readFloat(1));
    }
  }

  /**
   * Computes the division of the two double values.
   *
   * @param values contains the two operand of the operation
   * @param resultCell the cell that will receive the result of the operation
   */
  public static void divideAsDouble(final IRecordReader values, final IWritableCell resultCell) {
    // Double division by zero gives Infinity, -Infinity or NaN, just like the float version, and
    // never raises an exception.
    if (values.isNull(0) || values.isNull(1)) {
      // No output
      resultCell.writeNull();
    } else {
      // We write the result of the division in the output cell
      resultCell.writeDouble(values.readDouble(0) / values.readDouble(1));
    }
  }

}
