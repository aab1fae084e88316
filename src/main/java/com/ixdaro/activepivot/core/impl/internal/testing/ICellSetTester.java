package com.ixdaro.activepivot.core.impl.internal.testing;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;

import java.util.function.Predicate;

/** Entry point for testing cellsets. */
public interface ICellSetTester {
  /** Get a textual description of the source of the cellset. Used to build error messages. */
  public String getCellSetOrigin();

  /**
   * Asserts the cellset is empty.
   *
   * @return this tester for chaining.
   */
  default ICellSetTester isEmpty() {
    // Same as hasCellCountOf(0), so a failure prints "no cell" and the whole cellset.
    return this.hasCellCountOf(0);
  }

  /**
   * Assert the cellset contains exactly one cell.
   *
   * @return a tester for the value of the sole cell in the cellset.
   */
  ICellTester hasOnlyOneCell();

  /**
   * Assert the cellset contains a single cell defined by a few coordinates.
   *
   * <p>It means that the cellset contains a single cell based on coordinates and there is also a
   * measure.
   *
   * @return a builder to specify the coordinates
   */
  ICellByCoordinatesTesterBuilder hasOnlyOneCellWith();

  /**
   * Assert the cellset has only one cell that is uniquely defined by one value. This cell must
   * contain a measure member.
   */
  public ICellTester hasOnlyOneCellHavingInItsCoordinates(Object value);

  /**
   * Asserts the cellset failed with an exception defined by a predicate.
   *
   * @param failureCondition the predicate on the exception defining the failure condition.
   * @return this for chaining.
   */
  public ICellSetTester hasFailed(Predicate<Exception> failureCondition);

  /**
   * Gets the number of cells present in the cellset.
   *
   * @return the number of cells in the cellset
   */
  public int getCellsCount();

  /**
   * Assert the cellset contains the specified number of cells.
   *
   * @param expectedCellCount the expected number of cells.
   * @return this tester for chaining.
   */
  default ICellSetTester hasCellCountOf(final int expectedCellCount) {
    // On mismatch, the message includes the full human representation of the cellset to help
    // diagnose the failure.
    final int actualCellCount = this.getCellsCount();
    if (actualCellCount != expectedCellCount) {
      throw new AssertionError(
          getCellSetOrigin()
              + " has "
              + printCellCount(actualCellCount)
              + " but is expected to have "
              + printCellCount(expectedCellCount)
              + ". CellSet is: "
              + System.lineSeparator()
              + getHumanRepresentationOfCellSet());
    }
    return this;
  }

  /**
   * Gets the String representation of the cellset.
   *
   * @return the String representation of the cellset
   */
  public String getHumanRepresentationOfCellSet();

  /**
   * Print the cellset's string representation in the console. For debugging purposes only.
   *
   * @return this tester for chaining.
   */
  default ICellSetTester printCellSet() {
    // Writes to standard output, not to a logger.
    System.out.println(this.getHumanRepresentationOfCellSet());
    return this;
  }

  /**
   * Asserts the cellset contains the specified values, in no particular order.
   *
   * @param values the expected values in the cellset.
   * @return this for chaining.
   */
  public ICellSetTester hasValues(Object... values);

  public ICellSetTester withDelta(double delta);

  // HELPERS
  // called in exceptions messages (assertions).

  static String printCellCount(final int n) {
    // Examples: 0 gives "no cell", 1 gives "one cell", 3 gives "3 cells".
    return switch (n) {
      case 0 -> "no cell";
      case 1 -> "one cell";
      default -> n + " cells";
    };
  }

  /**
   * ParentT is the type returned for chaining, so cell testers and coordinate builders each keep
   * their own fluent type.
   */
  interface IHasCellValue<ParentT> {
    /** Gets the actual value of the tested cell. */
    Object getValue();

    /**
     * Asserts that the tested cell contains {@code expectedValue}.
     *
     * @param expectedValue the expected value
     * @return this for chaining.
     */
    ParentT containing(Object expectedValue);

    /**
     * Asserts that the tested cell contains {@code expectedFormattedValue}.
     *
     * <p>Fails if the cell is querying a cellset from a GetAggregatesQuery, since this
     * property is only applicable for MDX cellsets.
     *
     * @param expectedFormattedValue the expected formatted value
     * @return this for chaining.
     */
    ParentT containingFormattedValue(String expectedFormattedValue);

    /**
     * Asserts that the tested cell is empty.
     *
     * <p>Fails if the cell is querying a cellset from a GetAggregatesQuery, since this
     * property is only applicable for MDX cellsets.
     *
     * @return this for chaining.
     */
    ParentT empty();

    /**
     * The vector assertions check component type and size before comparing elements.
     */
    ParentT containingVector(int... expectedArray);

    ParentT containingVector(long... expectedArray);

    ParentT containingVector(float... expectedArray);

    ParentT containingVector(double... expectedArray);

    ParentT containingEmptyVector(int contentType);
  }

  /**
   * A cell tester is also a cellset tester, so cellset assertions can be chained after cell ones.
   */
  interface ICellTester extends ICellSetTester, IHasCellValue<ICellTester> {}

  interface ICellByCoordinatesTesterBuilder extends IHasCellValue<ICellByCoordinatesTesterBuilder> {
    /** Add a coordinate to the cellset query. */
    ICellByCoordinatesTesterBuilder coordinate(final String levelName, final Object value);

    /** Add a coordinate to the cellset query. */
    ICellByCoordinatesTesterBuilder coordinate(final LevelIdentifier levelId, final Object value);

    /** Add a measure member to retrieve in the cellset. */
    ICellByCoordinatesTesterBuilder measure(String measureName);
  }
}
