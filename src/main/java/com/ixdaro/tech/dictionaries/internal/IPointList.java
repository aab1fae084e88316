package com.ixdaro.tech.dictionaries.internal;

import com.ixdaro.tech.chunks.api.arrays.IArray;
import com.ixdaro.tech.chunks.api.table.IUnnamedColumnarTable;
import com.ixdaro.tech.chunks.internal.impl.TableColumn;

import java.io.Serializable;

/**
 * Data structure that stores objects made of several integer coordinates.
 *
 */
public interface IPointList extends Serializable, IUnnamedColumnarTable {

  /** @return the number of entries in this list. */
  int size();

  /**
   * Reads the coordinates of the object at this position.
   *
   * @param position position of the point to read
   * @return object coordinates
   */
  int[] readCoordinates(int position);

  /**
   * Reads the point at the specified position. This method may return a reference to a point
   * instance that shall be reused between different calls and should be consumed immediately.
   *
   * @param position position of the point to read
   * @return a reference to a point
   */
  IPoint readPoint(int position);

  /**
   * Reads the length of the point dictionarized at the specified position.
   *
   * @param position position of the point to evaluate
   * @return length of the point
   */
  int readLength(int position);

  /**
   * Reads a coordinate of the object at this position.
   *
   * @param position position of the point to read
   * @param coordinateIndex coordinate to read
   * @return coordinate value
   */
  int readCoordinate(int position, int coordinateIndex);

  /**
   * Transfers the coordinates of the object mapped to this position.
   *
   * @param position position of the point to transfer
   * @param destination array to receive the coordinates
   */
  void transferCoordinates(int position, int[] destination);

  /**
   * Transfers the coordinates of the object mapped to this position.
   *
   * @param position position of the point to transfer
   * @param coordinates range of values to transfer from the coordinates at <code>position</code>
   *     (index "0" will refer to the first element of the range)
   * @param destination array to receive the coordinates
   */
  void transferCoordinates(int position, int[] coordinates, int[] destination);

  /** @return Hash code for the coordinates stored in this dictionary at this position. */
  int readHashCode(int position);

  /**
   * Returns true if the point dictionarized at the specified position is equal to the specified
   * array.
   *
   * <p>It is assumed that the specified coordinate array is not modified during the method
   * execution as it may be used to compute the hash code of the provided object.
   *
   * @param position position of the searched object
   * @param coordinates array to be checked against the looked-up object
   * @return whether the object at the specified position equals the provided array of coordinates
   */
  boolean equals(int position, int[] coordinates);

  /**
   * Returns true if the point dictionarized at the specified position is equal to another object
   * whose coordinates are stored at another position.
   *
   * <p>It is assumed that the specified coordinate array is not modified during the method
   * execution as it may be used to compute the hash code of the provided object.
   *
   * @param position position of the searched object
   * @param coordinates array to be checked against the looked-up object
   * @param scratchBuffer scratch buffer used for computation
   * @return whether the object at the specified position equals the provided array of coordinates
   */
  boolean equals(int position, int[] coordinates, int[] scratchBuffer);

  /**
   * Returns true if the first point dictionarized at the specified position is equal to the second
   * point dictionarized at the specified position.
   *
   * @param position position of the first searched object
   * @param secondPosition position of the second searched object
   * @param scratchBuffer scratch buffer used for computation
   * @return whether the object at the first specified position equals the object at the second
   *     specified position
   */
  boolean equals(int position, int secondPosition, int[] scratchBuffer);

  /**
   * Returns true if the first point dictionarized at the specified position is equal to the second
   * point whose hashcode is the int found at the second specified position.
   *
   * @param position position of the first searched object
   * @param secondPosition position of the hash code of the searched object
   * @param secondHash the second hash
   * @return whether the object at the first specified position equals the hash code of the second
   *     one
   */
  boolean equals(int position, int secondPosition, int secondHash);

  @Override
  default boolean isNull(final int row, final int column) {
    // A stored point never holds a null coordinate.
    return false;
  }

  @Override
  default Object read(final int row, final int column) {
    // Boxes the coordinate to an Integer for object reads.
    return this.readCoordinate(row, column);
  }

  @Override
  default boolean readBoolean(final int row, final int column) {
    // Coordinates are ints, so reading them as booleans always throws.
    return (boolean) this.<Boolean>throwInvalidType();
  }

  /**
   * The generic return type lets callers use it in any return expression, but it never returns.
   */
  private <T> T throwInvalidType() {
    throw new IllegalStateException("Invalid target type");
  }

  @Override
  default int readInt(final int row, final int column) {
    // The primitive path for coordinates; row is the position and column is the coordinate index.
    return this.readCoordinate(row, column);
  }

  @Override
  default long readLong(final int row, final int column) {
    // Only int reads are allowed; long, float and double reads always throw, with no widening of
    // the int.
    return (long) this.<Long>throwIncompatibleType();
  }

  @Override
  default float readFloat(final int row, final int column) {
    return (float) this.<Float>throwIncompatibleType();
  }

  @Override
  default double readDouble(final int row, final int column) {
    return (double) this.<Double>throwIncompatibleType();
  }

  /**
   * The generic return type lets the numeric readers cast the result, but it never returns.
   */
  private <T extends Number> T throwIncompatibleType() {
    throw new IllegalStateException(
        "Cannot read a dictionarized value as a number different from an int.");
  }

  @Override
  default IArray getColumn(final int columnIndex) {
    // A view over one coordinate index across all positions; nothing is copied.
    return new TableColumn(this, columnIndex);
  }

}
