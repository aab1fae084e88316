package com.ixdaro.tech.core.api.cell;

/**
 * Interface for a readable cell. A cell is an as a hybrid row/column representation for keeping
 * track of the different possible values of an input of an operation. Cells should be used as
 * output of a <i>contextValue</i>, since cells allow recording several typed values for the same
 * field.
 */
public interface IReadableCell {

  /**
   * Test if the cell holds a null value.
   *
   * @return True if the cell is null, false otherwise.
   */
  boolean isNull();

  /**
   * Reads the value and performs the appropriate boxing if necessary.
   */
  Object read();

  /**
   * Perform the appropriate un-boxing and reads the underlying cell as a boolean value
   *
   * @return the boolean value.
   */
  boolean readBoolean();

  /**
   * Perform the appropriate un-boxing and reads the underlying cell as a int value
   *
   * @return the int value.
   */
  int readInt();

  /**
   * Perform the appropriate un-boxing and reads the underlying cell as a long value
   *
   * @return the long value
   */
  long readLong();

  /**
   * Perform the appropriate un-boxing and reads the underlying cell as a float value
   *
   * @return the float value
   */
  float readFloat();

  /**
   * Perform the appropriate un-boxing and reads the underlying cell as a double value
   *
   * @return the double value
   */
  double readDouble();

  /**
   * Get all values of the cell and write them into the given {@code writer}
   *
   * @param writer Where to write the content of the cell
   */
  void copyInto(ICellWriter writer);
}
