package com.ixdaro.tech.core.api.cell;

/**
 * Writes a value, typed or not, into a cell.
 *
 * <p>A source cell writes itself into an {@link ICellWriter} with {@link
 * IReadableCell#copyInto(ICellWriter)}, using the primitive method of its own type.
 */
public interface ICellWriter {

  /**
   * Writes a value.
   *
   * @param value the value to write, possibly null
   */
  void write(Object value);

  /** Marks the cell as holding no value. */
  void writeNull();

  /**
   * Writes a boolean value.
   *
   * @param value the value to write
   */
  void writeBoolean(boolean value);

  /**
   * Writes an int value.
   *
   * @param value the value to write
   */
  void writeInt(int value);

  /**
   * Writes a long value.
   *
   * @param value the value to write
   */
  void writeLong(long value);

  /**
   * Writes a float value.
   *
   * @param value the value to write
   */
  void writeFloat(float value);

  /**
   * Writes a double value.
   *
   * @param value the value to write
   */
  void writeDouble(double value);

  /**
   * Writes the content of the given cell.
   *
   * @param source the cell to read from
   */
  void writeFromCell(IReadableCell source);
}
