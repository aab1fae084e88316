/*
 * Checks a single cell taken from a GetAggregates query result, found by location and measure.
 * Failure messages use the location's text as their origin. Value checks go through the public
 * static helpers, which compare plainly or within a tolerance and throw AssertionError with a
 * message naming both values. Vector checks first confirm the value's form, then compare it
 * element by element. The formatted-value and empty-cell checks always throw, because these
 * results have neither. The delta used for scalar comparisons is inherited from the parent tester.
 */
package com.ixdaro.activepivot.core.impl.internal.testing.impl;

import com.ixdaro.activepivot.core.impl.internal.testing.ICellSetTester;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.api.vectors.impl.EmptyVector;

import java.util.Objects;

/** Implementation of a tester on a single value. */
public class CellByCoordinatesTester extends GetAggregatesResultCellsetTester
    implements ICellSetTester.ICellTester {

  /**
   * The text of the exceptions thrown by containingFormattedValue and empty.
   */
  public static final String NO_FORMATTER_GAQ_RESULT_MESSAGE =
      "Cell result from a GetAggregatesQuery does not have formatted value. Only MDX queries results do.";
  public static final String NO_EMPTY_CELL_GAQ_RESULT_MESSAGE =
      "Cell result from a GetAggregatesQuery does not contain empty cells. Only MDX queries results do.";

  /**
   * The location is used only as the origin in messages, through String.valueOf, so a null
   * location prints as "null".
   */
  public final ILocation location;
  public final String measureName;
  public final Object actualValue;

  public CellByCoordinatesTester(
      final GetAggregatesResultCellset getAggregatesResultCellset,
      final ILocation location,
      final String measureName,
      final Object actualValue) {
    super(getAggregatesResultCellset);
    this.location = location;
    this.measureName = measureName;
    this.actualValue = actualValue;
  }

  @Override
  public int getCellsCount() {
    // The count is always one, so hasCellCountOf(1) passes and isEmpty fails.
    return 1;
  }

  @Override
  public ICellTester hasOnlyOneCell() {
    // This object already tests one cell, so it returns itself.
    return this;
  }

  @Override
  public ICellTester containing(final Object expectedValue) {
    // The inherited delta applies only when both values are Double, or both are Float.
    CellByCoordinatesTester.testSameValue(
        String.valueOf(location), expectedValue, actualValue, delta);
    return this;
  }

  @Override
  public Object getValue() {
    return actualValue;
  }

  @Override
  public ICellTester containingFormattedValue(String expectedValue) {
    throw new UnsupportedOperationException(NO_FORMATTER_GAQ_RESULT_MESSAGE);
  }

  @Override
  public ICellTester empty() {
    throw new UnsupportedOperationException(NO_EMPTY_CELL_GAQ_RESULT_MESSAGE);
  }

  @Override
  public ICellTester containingVector(int... expectedArray) {
    // All four vector variants pass the location as origin and compare against the stored value,
    // so a non-vector or null value fails in checkVectorForm.
    CellByCoordinatesTester.testVectorContent(
        String.valueOf(location), expectedArray, actualValue);
    return this;
  }

  @Override
  public ICellTester containingVector(long... expectedArray) {
    CellByCoordinatesTester.testVectorContent(
        String.valueOf(location), expectedArray, actualValue);
    return this;
  }

  @Override
  public ICellTester containingVector(float... expectedArray) {
    CellByCoordinatesTester.testVectorContent(
        String.valueOf(location), expectedArray, actualValue);
    return this;
  }

  @Override
  public ICellTester containingVector(double... expectedArray) {
    CellByCoordinatesTester.testVectorContent(
        String.valueOf(location), expectedArray, actualValue);
    return this;
  }

  @Override
  public ICellTester containingEmptyVector(int contentType) {
    // The check goes through containing and testSameValue, comparing against a new empty vector of
    // the given content type. Whether it matches depends on how Objects.equals treats that vector
    // against the actual value.
    this.containing(EmptyVector.emptyVector(contentType));
    return this;
  }

  public static void testSameValue(
      final String origin, final Object expectedValue, final Object actualValue, double delta) {
    // Objects.equals counts two nulls as equal, so an expected null matches only an empty cell.
    boolean areEqual = Objects.equals(expectedValue, actualValue);

    // The tolerance is tried only after a plain mismatch, and only when both values are non-null.
    if (!areEqual && expectedValue != null && actualValue != null) {
      // Use the delta if the expected value is a double or a float
      if (expectedValue instanceof Double && actualValue instanceof Double) {
        // For example, expected 1.0 and actual 1.0005 with delta 0.001 give a difference of
        // 0.0005, which is within delta, so they match. Mixing a Double with a Float never gets
        // the tolerance.
        areEqual = Math.abs((double) actualValue - (double) expectedValue) <= delta;
      } else if (expectedValue instanceof Float && actualValue instanceof Float) {
        areEqual = Math.abs((float) actualValue - (float) expectedValue) <= delta;
      }
    }

    if (!areEqual) {
      // This is reached only for a real mismatch. Both values cannot be null here, since
      // Objects.equals would have matched them.
      onDifferentCellValue(origin, expectedValue, actualValue);
    }
  }

  public static void onDifferentCellValue(
      final String origin, final Object expectedValue, final Object actualValue) {
    // A null actual value is reported as an empty cell before any class comparison.
    if (actualValue == null) {
      throw new AssertionError(
          origin + " cell is expected to contain " + expectedValue + " but was empty.");
    }
    if (expectedValue == null) {
      throw new AssertionError(
          origin + " cell is expected to be empty but contains " + actualValue + ".");
    }
    String expectedClass = "";
    String actualClass = "";
    // For example, expected Integer 1 and actual Long 1 print the same, so the message adds "
    // (Integer)" and " (Long)" to show why they differ.
    if (expectedValue.getClass() != actualValue.getClass()) {
      // mention the classes if they are different to make it more clear why the test failed.
      expectedClass = " (" + expectedValue.getClass().getSimpleName() + ")";
      actualClass = " (" + actualValue.getClass().getSimpleName() + ")";
    }
    throw new AssertionError(
        origin
            + " cell value is expected to be "
            + expectedValue
            + expectedClass
            + " but was "
            + actualValue
            + actualClass
            + ".");
  }

  public static void testVectorContent(
      final String origin, final int[] expectedArray, final Object actualValue) {
    // The form check covers null, vector kind, component type and length. Once the lengths are
    // proven equal, the loop cannot index past expectedArray. A null expectedArray throws
    // NullPointerException at .length.
    checkVectorForm(origin, actualValue, Types.TYPE_INT, expectedArray.length);
    final IVector actualVector = (IVector) actualValue;

    for (int index = 0; index < actualVector.size(); index++) {
      // Ints are read as longs and the expected int widens to long, so the comparison is exact.
      final long value = actualVector.readLong(index);
      final long expectedValue = expectedArray[index];
      if (value != expectedValue) {
        throw new AssertionError(
            origin
                + " cell contained vector has a wrong value at index "
                + index
                + ": was expected to be "
                + expectedValue
                + " but was "
                + value
                + ".");
      }
    }
  }

  public static void testVectorContent(
      final String origin, final long[] expectedArray, final Object actualValue) {
    // Same flow as the int variant, but the vector's component type must be long.
    checkVectorForm(origin, actualValue, Types.TYPE_LONG, expectedArray.length);
    final IVector actualVector = (IVector) actualValue;

    for (int index = 0; index < actualVector.size(); index++) {
      final long value = actualVector.readLong(index);
      final long expectedValue = expectedArray[index];
      if (value != expectedValue) {
        throw new AssertionError(
            origin
                + " cell contained vector has a wrong value at index "
                + index
                + ": was expected to be "
                + expectedValue
                + " but was "
                + value
                + ".");
      }
    }
  }

  public static void testVectorContent(
      final String origin, final double[] expectedArray, final Object actualValue) {
    // Double vectors use a fixed tolerance of 0.001 rather than the tester's delta.
    checkVectorForm(origin, actualValue, Types.TYPE_DOUBLE, expectedArray.length);
    final IVector actualVector = (IVector) actualValue;

    for (int index = 0; index < actualVector.size(); index++) {
      final double value = actualVector.readDouble(index);
      final double expectedValue = expectedArray[index];

      // Double.compare catches NaN against NaN and equal infinities. For those, the subtraction
      // gives NaN and the tolerance test fails. For example, 2.0 against 2.0008 passes, while 2.0
      // against 2.002 fails.
      boolean areEqual =
          Double.compare(value, expectedValue) == 0 || Math.abs(value - expectedValue) <= 0.001;

      if (!areEqual) {
        throw new AssertionError(
            origin
                + " cell contained vector has a wrong value at index "
                + index
                + ": was expected to be "
                + expectedValue
                + " but was "
                + value
                + ".");
      }
    }
  }

  public static void testVectorContent(
      final String origin, final float[] expectedArray, final Object actualValue) {
    checkVectorForm(origin, actualValue, Types.TYPE_FLOAT, expectedArray.length);
    final IVector actualVector = (IVector) actualValue;

    for (int index = 0; index < actualVector.size(); index++) {
      // Float elements are read as doubles, and the expected floats widen to double, so the same
      // 0.001 rule as for doubles applies.
      final double value = actualVector.readDouble(index);
      final double expectedValue = expectedArray[index];

      boolean areEqual =
          Double.compare(value, expectedValue) == 0 || Math.abs(value - expectedValue) <= 0.001;

      if (!areEqual) {
        throw new AssertionError(
            origin
                + " cell contained vector has a wrong value at index "
                + index
                + ": was expected to be "
                + expectedValue
                + " but was "
                + value
                + ".");
      }
    }
  }

  /**
   * Check if the passed object is an array of the specified size and type.
   *
   * @param origin the origin of the tested cellset (to build error messages)
   * @param actualValue the actual retrieved value in the cellset
   * @param valueType the expected value type
   * @param size the expected value size
   */
  private static void checkVectorForm(
      final String origin, final Object actualValue, final int valueType, final int size)
      throws AssertionError {
    // The checks run in a fixed order: null, then vector kind, then component type, then size. The
    // cast below is reached only after the value is proven to be a vector.
    if (actualValue == null) {
      throw new AssertionError(
          origin + " cell is expected to be a vector but was empty.");
    } else if (!(actualValue instanceof IVector)) {
      throw new AssertionError(
          origin
              + " cell is expected to be a vector but was a "
              + actualValue.getClass().getSimpleName()
              + " ( "
              + actualValue
              + " ).");
    }

    final IVector actualVector = (IVector) actualValue;
    // The component type must match exactly, so an int vector fails a long expectation even when
    // the values would match.
    if (actualVector.getComponentType() != valueType) {
      throw new AssertionError(
          origin
              + " cell is expected to be a vector of "
              + Types.toString(valueType)
              + " but was a vector of "
              + Types.toString(actualVector.getComponentType())
              + " ( "
              + actualValue
              + " ).");
    }

    final int actualSize = actualVector.size();
    // Size is checked last, so the callers' loops can rely on the actual and expected lengths
    // being equal.
    if (actualSize != size) {
      throw new AssertionError(
          origin
              + " cell is expected to contain a vector of size "
              + size
              + " but it contained a vector of size "
              + actualSize
              + " ( "
              + actualValue
              + ").");
    }
  }
}
