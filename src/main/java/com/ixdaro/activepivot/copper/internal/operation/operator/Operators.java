/*
 * Builds evaluation functions for addition, subtraction, multiplication and division between two
 * measures. toFunction reads both operand types from the context, rejects non-numeric or
 * dictionarized types and scalar-minus-vector or scalar-divided-by-vector, then picks a primitive
 * type selector by scanning the priority array for the first content type either operand has. Four
 * cases follow: vector and vector, vector and scalar, scalar and vector, or two scalars. Each
 * operator constant holds one factory per case, and that factory turns the selector, or for two
 * scalars the output content type, into a consumer that reads the record and writes the result
 * cell. The same priority order backs isWiderNumericalType.
 */
package com.ixdaro.activepivot.copper.internal.operation.operator;

import com.ixdaro.activepivot.copper.internal.operation.function.ICopperFunction;
import com.ixdaro.activepivot.copper.private_.operation.function.BinaryNumericalFunction;
import com.ixdaro.activepivot.copper.private_.operation.function.BinaryNumericalFunctionBetweenScalarAndVector;
import com.ixdaro.activepivot.copper.private_.operation.function.BinaryNumericalFunctionBetweenScalars;
import com.ixdaro.activepivot.copper.private_.operation.function.BinaryNumericalFunctionBetweenVectorAndScalar;
import com.ixdaro.activepivot.copper.private_.operation.function.BinaryNumericalFunctionBetweenVectors;
import com.ixdaro.activepivot.copper.private_.operation.operator.ICopperOperator;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.internal.copper.IInternalCopperContext;
import com.ixdaro.activepivot.core.intf.internal.copper.measure.IInternalCopperMeasure;
import com.ixdaro.tech.chunks.api.types.ContentType;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.api.cell.IWritableCell;
import com.ixdaro.tech.core.api.function.SerializableBiConsumer;
import com.ixdaro.tech.core.api.function.SerializableFunction;
import com.ixdaro.tech.core.internal.util.ArrayUtil;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public class Operators {

  /** Set of supported numerical types */
  private static final Set<ContentType> NUMERICAL_TYPES = Set.of(
          ContentType.INTEGER,
          ContentType.LONG,
          ContentType.FLOAT,
          ContentType.DOUBLE,
          ContentType.INTEGER_ARRAY,
          ContentType.LONG_ARRAY,
          ContentType.FLOAT_ARRAY,
          ContentType.DOUBLE_ARRAY);

  /**
   * Array of the different supported content types (double, float, long, int, object), by order of
   * the priorities
   */
  public static final int[] TYPES_PRIORITIES = {96, 80, 64, 48, 128};

  /**
   * Each constant delegates to the matching static method of the four function families, so adding
   * an operator needs a method in each of them.
   */
  public enum BinaryOperator implements ICopperOperator {
    PLUS(
            BinaryNumericalFunctionBetweenScalars::plus,
            BinaryNumericalFunctionBetweenVectors::plus,
            BinaryNumericalFunctionBetweenVectorAndScalar::plus,
            BinaryNumericalFunctionBetweenScalarAndVector::plus),
    MINUS(
            BinaryNumericalFunctionBetweenScalars::minus,
            BinaryNumericalFunctionBetweenVectors::minus,
            BinaryNumericalFunctionBetweenVectorAndScalar::minus,
            BinaryNumericalFunctionBetweenScalarAndVector::minus),
    MULTIPLY(
            BinaryNumericalFunctionBetweenScalars::multiply,
            BinaryNumericalFunctionBetweenVectors::multiply,
            BinaryNumericalFunctionBetweenVectorAndScalar::multiply,
            BinaryNumericalFunctionBetweenScalarAndVector::multiply),
    DIVIDE(
            BinaryNumericalFunctionBetweenScalars::divide,
            BinaryNumericalFunctionBetweenVectors::divide,
            BinaryNumericalFunctionBetweenVectorAndScalar::divide,
            BinaryNumericalFunctionBetweenScalarAndVector::divide);

    /**
     * Scalar-scalar factory; it is keyed by the output content type instead of a selector, so an
     * explicit output type changes which primitive arithmetic is used.
     */
    private final SerializableFunction<ContentType, SerializableBiConsumer<IRecordReader, IWritableCell>> numbersFun;

    private final SerializableFunction<PrimitiveTypeSelector, SerializableBiConsumer<IRecordReader, IWritableCell>> vectorsFun;

    private final SerializableFunction<PrimitiveTypeSelector, SerializableBiConsumer<IRecordReader, IWritableCell>> vectorNumberFun;

    private final SerializableFunction<PrimitiveTypeSelector, SerializableBiConsumer<IRecordReader, IWritableCell>> numberVectorFun;

    /**
     * The arguments are given in the order scalar-scalar, vector-vector, vector-scalar,
     * scalar-vector, matching the fields.
     */
    BinaryOperator(
            final SerializableFunction<ContentType, SerializableBiConsumer<IRecordReader, IWritableCell>> numbersFun,
            final SerializableFunction<PrimitiveTypeSelector, SerializableBiConsumer<IRecordReader, IWritableCell>> vectorsFun,
            final SerializableFunction<PrimitiveTypeSelector, SerializableBiConsumer<IRecordReader, IWritableCell>> vectorNumberFun,
            final SerializableFunction<PrimitiveTypeSelector, SerializableBiConsumer<IRecordReader, IWritableCell>> numberVectorFun) {
      this.numbersFun = numbersFun;
      this.vectorsFun = vectorsFun;
      this.vectorNumberFun = vectorNumberFun;
      this.numberVectorFun = numberVectorFun;
    }

    @Override
    public Collection<HierarchyIdentifier> getHierarchyDependencies() {
      // Arithmetic depends on no hierarchy, so the set is always empty.
      return Set.of();
    }

    @Override
    public void validate(final IInternalCopperContext context) {
      // Nothing to validate
    }

    private void verifySupportedOperation(
            int leftType, String leftName, int rightType, String rightName)
            throws UnsupportedOperationException {
      // A dictionarized type is rejected even when its content type is numeric.
      if (!isNumericalType(leftType) || Types.isDictionarized(leftType)) {
        throw createNotSupportedTypeError(name(), leftName, leftType);
      }
      if (!isNumericalType(rightType) || Types.isDictionarized(rightType)) {
        throw createNotSupportedTypeError(name(), rightName, rightType);
      }

      final boolean isLeftVectorType = Types.isArray(leftType);
      final boolean isRightVectorType = Types.isArray(rightType);

      // Only MINUS and DIVIDE reject a scalar on the left with a vector on the right; PLUS and
      // MULTIPLY accept it.
      if (!isLeftVectorType && isRightVectorType && (this == MINUS || this == DIVIDE)) {
        throw new UnsupportedOperationException(
                "Subtracting or Dividing a vector into a scalar is not supported. You need to change the order of the two operands if you want to subtract/divide a vector into a scalar.");
      }
    }

    private boolean isNumericalType(int type) {
      final var contentType = ContentType.fromType(type);
      // fromType may return null for a type it does not map; that counts as non-numeric instead of
      // failing the lookup.
      return null != contentType && NUMERICAL_TYPES.contains(contentType);
    }

    /**
     * The error is only built here, and the caller throws it.
     */
    private static UnsupportedOperationException createNotSupportedTypeError(
            String operatorName, String operandName, int operandType) {
      // 128 is the object content type
      if (Types.getContentType(operandType) == 128) {
        return new UnsupportedOperationException(
                "The operand "
                        + operandName
                        + " is typed as an Object, which is not supported by the operator "
                        + operatorName
                        + ". You can change the type of the operand using .mapToXXX(...).");
      }
      return new UnsupportedOperationException(
              "The operand "
                      + operandName
                      + " contains non-numerical data of type "
                      + Types.getDetailTypeString(operandType)
                      + ", which is not supported by the operator "
                      + operatorName
                      + ".");
    }

    /**
     * Computes a {@link PrimitiveTypeSelector} by comparing the content types of the input types.
     */
    private static PrimitiveTypeSelector computePrimitiveTypeSelector(
            final int left, final int right) {
      // Only the content part of each type is compared, so a nullable int and an int array both
      // give 48.
      final int leftContent = Types.getContentType(left);
      final int rightContent = Types.getContentType(right);

      /* Widest content type among the two operands, used to pick the selector.
       * This is **NOT** the actual output type.
       */
      boolean isLeft = false;
      // Stays -1 if neither operand has a content type in the priority array.
      int resultContentType = -1;
      // The first priority that either operand matches wins, and at each priority left is tested
      // before right, so equal content types select the left operand. Example: left int (48) and
      // right double array (96) match at the first entry on the right, which gives 96 and isLeft
      // false.
      for (final int type : TYPES_PRIORITIES) {
        if (type == leftContent) {
          resultContentType = type;
          isLeft = true;
          break;
        } else if (type == rightContent) {
          resultContentType = type;
          break;
        }
      }

      if (resultContentType != -1) {
        // The vector flavour is chosen whenever at least one side is an array; in the example
        // above the right operand is an array, which yields DOUBLE_ARRAY_RIGHT.
        if (!Types.isArray(left) && !Types.isArray(right)) {
          return switch (resultContentType) {
            // Example: two long scalars match nothing at 96 or 80 and then match left at 64, which
            // gives LONG_NULLABLE_LEFT.
            case 48 -> isLeft ? PrimitiveTypeSelector.INTEGER_NULLABLE_LEFT : PrimitiveTypeSelector.INTEGER_NULLABLE_RIGHT;
            case 64 -> isLeft ? PrimitiveTypeSelector.LONG_NULLABLE_LEFT : PrimitiveTypeSelector.LONG_NULLABLE_RIGHT;
            case 80 -> isLeft ? PrimitiveTypeSelector.FLOAT_NULLABLE_LEFT : PrimitiveTypeSelector.FLOAT_NULLABLE_RIGHT;
            case 96 -> isLeft ? PrimitiveTypeSelector.DOUBLE_NULLABLE_LEFT : PrimitiveTypeSelector.DOUBLE_NULLABLE_RIGHT;
            // Reached when the winning content is 128, the object entry, which is last in the
            // priority array and so wins only if neither operand is numeric.
            default -> throw new IllegalArgumentException(
                    "The content type "
                            + Types.getContentTypeString(resultContentType)
                            + " should not be the result of an arithmetical operations.");
          };
        } else {
          return switch (resultContentType) {
            case 48 -> isLeft ? PrimitiveTypeSelector.INTEGER_ARRAY_LEFT : PrimitiveTypeSelector.INTEGER_ARRAY_RIGHT;
            case 64 -> isLeft ? PrimitiveTypeSelector.LONG_ARRAY_LEFT : PrimitiveTypeSelector.LONG_ARRAY_RIGHT;
            case 80 -> isLeft ? PrimitiveTypeSelector.FLOAT_ARRAY_LEFT : PrimitiveTypeSelector.FLOAT_ARRAY_RIGHT;
            case 96 -> isLeft ? PrimitiveTypeSelector.DOUBLE_ARRAY_LEFT : PrimitiveTypeSelector.DOUBLE_ARRAY_RIGHT;
            default -> throw new IllegalArgumentException(
                    "The content type "
                            + Types.getContentTypeString(resultContentType)
                            + " should not be the result of an arithmetical operations.");
          };
        }
      } else {
        // Neither operand has any content type listed in the priority array.
        throw new IllegalArgumentException(
                "Types "
                        + Types.getDetailTypeString(left)
                        + " and "
                        + Types.getDetailTypeString(right)
                        + " do not support arithmetic operations.");
      }
    }

    private BinaryNumericalFunction createCopperFunction(
            final int leftType, final int rightType, final int outputType) {
      // The selector fails with IllegalArgumentException for content types it cannot handle.
      PrimitiveTypeSelector selector = computePrimitiveTypeSelector(leftType, rightType);

      /* an output type of -1 means it is deduced from the selector */
      final int computedOutputType = -1 == outputType ? selector.retrieveOutputTypeFromSelector() : outputType;

      final BinaryNumericalFunction result;

      // The array test is on the operand types, not the selector, so the right function family
      // follows which operands are really vectors.
      if (Types.isArray(leftType) && Types.isArray(rightType)) {
        result =
                new BinaryNumericalFunctionBetweenVectors(
                        computedOutputType, this.vectorsFun.apply(selector));
      } else if (Types.isArray(leftType) && !Types.isArray(rightType)) {
        result =
                new BinaryNumericalFunctionBetweenVectorAndScalar(
                        computedOutputType, this.vectorNumberFun.apply(selector));
      } else if (!Types.isArray(leftType) && Types.isArray(rightType)) {
        result =
                new BinaryNumericalFunctionBetweenScalarAndVector(
                        computedOutputType, this.numberVectorFun.apply(selector));
      } else { // case both are scalars
        // With two scalars the factory gets the output content type, not the selector.
        result =
                new BinaryNumericalFunctionBetweenScalars(
                        computedOutputType,
                        this.numbersFun.apply(ContentType.fromType(computedOutputType)));
      }

      return result;
    }

    @Override
    public ICopperFunction toFunction(
            final IInternalCopperContext context,
            final List<IInternalCopperMeasure> operands,
            final int outputType) {
      // Checked only when assertions are enabled; index 0 is the left operand and index 1 the
      // right one, so order matters for MINUS and DIVIDE.
      assert operands.size() == 2;

      final IInternalCopperMeasure left = operands.get(0);
      final IInternalCopperMeasure right = operands.get(1);
      // The types come from the context, so both operands must already be known to it.
      final int leftType = context.getMeasureType(left);
      final int rightType = context.getMeasureType(right);

      // Validation runs before selector computation, so unsupported types give the user-facing
      // UnsupportedOperationException instead of the selector's IllegalArgumentException.
      verifySupportedOperation(leftType, left.getName(), rightType, right.getName());

      return createCopperFunction(leftType, rightType, outputType);
    }
  }

  /**
   * Enumeration describing which primitive getter to use when computing results of a binary
   * operator, and which of the two operands has the widest type.
   */
  public enum PrimitiveTypeSelector {
    /**
     * Each constant pairs the type used as the deduced output with which side holds the widest
     * content; vector selectors carry the array type and scalar selectors the nullable type.
     */
    INTEGER_ARRAY_LEFT(Types.TYPE_INT_ARRAY, true),
    INTEGER_ARRAY_RIGHT(Types.TYPE_INT_ARRAY, false),
    LONG_ARRAY_LEFT(Types.TYPE_LONG_ARRAY, true),
    LONG_ARRAY_RIGHT(Types.TYPE_LONG_ARRAY, false),
    FLOAT_ARRAY_LEFT(Types.TYPE_FLOAT_ARRAY, true),
    FLOAT_ARRAY_RIGHT(Types.TYPE_FLOAT_ARRAY, false),
    DOUBLE_ARRAY_LEFT(Types.TYPE_DOUBLE_ARRAY, true),
    DOUBLE_ARRAY_RIGHT(Types.TYPE_DOUBLE_ARRAY, false),
    INTEGER_NULLABLE_LEFT(Types.TYPE_INT_NULLABLE, true),
    INTEGER_NULLABLE_RIGHT(Types.TYPE_INT_NULLABLE, false),
    LONG_NULLABLE_LEFT(Types.TYPE_LONG_NULLABLE, true),
    LONG_NULLABLE_RIGHT(Types.TYPE_LONG_NULLABLE, false),
    FLOAT_NULLABLE_LEFT(Types.TYPE_FLOAT_NULLABLE, true),
    FLOAT_NULLABLE_RIGHT(Types.TYPE_FLOAT_NULLABLE, false),
    DOUBLE_NULLABLE_LEFT(Types.TYPE_DOUBLE_NULLABLE, true),
    DOUBLE_NULLABLE_RIGHT(Types.TYPE_DOUBLE_NULLABLE, false);

    /**
     * Returned as the output type when the caller passes -1.
     */
    private final int dataType;

    /**
     * True when the widest content type was found on the left operand, which includes ties.
     */
    private final boolean isLeftTheWidestType;

    PrimitiveTypeSelector(final int dataType, final boolean isLeftTheWidestType) {
      this.dataType = dataType;
      this.isLeftTheWidestType = isLeftTheWidestType;
    }

    public int retrieveOutputTypeFromSelector() {
      return this.dataType;
    }

    public boolean leftOperandIsTheWidestType() {
      return this.isLeftTheWidestType;
    }
  }

  /** @return {@code true} if the first argument has a wider numerical type than the second */
  public static boolean isWiderNumericalType(final int candidate, final int type) {
    // Both asserts run only with assertions enabled and report the offending type in the message.
    assert Types.isNumericalType(candidate) : Types.toString(candidate);
    assert Types.isNumericalType(type) : Types.toString(type);
    // A lower index in the priority array means a wider type. Example: a double candidate (96,
    // index 0) against an int (48, index 3) gives 0 < 3, so true; equal content types give false.
    return ArrayUtil.indexOf(TYPES_PRIORITIES, Types.getContentType(candidate))
            < ArrayUtil.indexOf(TYPES_PRIORITIES, Types.getContentType(type));
  }
}
