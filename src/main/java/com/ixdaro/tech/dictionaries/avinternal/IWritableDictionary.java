package com.ixdaro.tech.dictionaries.avinternal;

import com.ixdaro.tech.chunks.internal.memory.ICompressible;
import com.ixdaro.tech.core.api.cell.ICellWriter;
import com.ixdaro.tech.core.api.cell.IReadableCell;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

/**
 * Generic {@link IDictionary} interface allowing to add entries
 *
 * <p>A Dictionary does not accept duplicates. The implementation must ensure it is not possible to
 * add duplicates.
 *
 * @param <K> The type of objects to be stored.
 */
public interface IWritableDictionary<K>
    extends IDictionary<K>, ICompressible, IInternalMemoryMonitored {

  /**
   * @return Whether this map supports concurrent writes.
   */
  boolean supportConcurrentWrites();

  /**
   * Map the entry provided as parameter to an int by assigning a new position to it.
   *
   * <p>NOTE: Will not add a duplicate.
   *
   * @param value Value of the entry to be processed.
   * @return Position assigned to the value.
   */
  int map(K value);

  /**
   * Map to an int by assigning a new position to it For integer dictionaries implementations only.
   *
   * <p>NOTE: Will not add a duplicate.
   * NOTE: can only be used only with the boxed version of primitives types
   *
   * @param value Value of the entry to be processed.
   * @return Position assigned to the value.
   */
  int mapInt(int value);

  /**
   * Map to an int by assigning a new position to it For long dictionaries implementations only.
   *
   * <p>NOTE: Will not add a duplicate.
   * NOTE: can only be used only with the boxed version of primitives types
   *
   * @param value Value of the entry to be processed.
   * @return Position assigned to the value.
   */
  int mapLong(long value);

  /**
   * Map to an int by assigning a new position to it For float dictionaries implementations only.
   *
   * <p>NOTE: Will not add a duplicate.
   * NOTE: can only be used only with the boxed version of primitives types
   *
   * @param value Value of the entry to be processed.
   * @return Position assigned to the value.
   */
  int mapFloat(float value);

  /**
   * Map to an int by assigning a new position to it For double dictionaries implementations only.
   *
   * <p>NOTE: Will not add a duplicate.
   * NOTE: can only be used only with the boxed version of primitives types
   *
   * @param value Value of the entry to be processed.
   * @return Position assigned to the value.
   */
  int mapDouble(double value);

  /**
   * Maps the value held by the given cell.
   *
   * @param cellReader cell to read the value from
   * @return Position assigned to the value.
   */
  int mapFromCell(IReadableCell cellReader);

  /** Clears the dictionary. */
  void clear();

  /** Destroys the dictionary. */
  void destroy();

  /**
   * Integer dictionary
   *
   * @see IDictionary
   */
  interface IIntegerDictionary extends IWritableDictionary<Integer> {
    @Override
    default void copyInto(final int position, final ICellWriter cell) {
      // Goes through readInt so the value is written as a primitive without boxing.
      cell.writeInt(readInt(position));
    }

    @Override
    default int mapFromCell(final IReadableCell cell) {
      // Reads the cell as a primitive int and maps it without boxing; the cell must hold an int.
      return mapInt(cell.readInt());
    }
  }

  /**
   * Long dictionary
   *
   * @see IDictionary
   */
  interface ILongDictionary extends IWritableDictionary<Long> {
    @Override
    default void copyInto(int position, ICellWriter cell) {
      // Primitive path; avoids boxing the stored Long.
      cell.writeLong(readLong(position));
    }

    @Override
    default int mapFromCell(final IReadableCell cell) {
      // The cell must hold a long; this maps it through the primitive path.
      return mapLong(cell.readLong());
    }
  }

  /**
   * Float dictionary
   *
   * @see IDictionary
   */
  interface IFloatDictionary extends IWritableDictionary<Float> {
    @Override
    default void copyInto(int position, ICellWriter cell) {
      // Primitive path; avoids boxing the stored Float.
      cell.writeFloat(readFloat(position));
    }

    @Override
    default int mapFromCell(final IReadableCell cell) {
      // The cell must hold a float; this maps it through the primitive path.
      return mapFloat(cell.readFloat());
    }
  }

  /**
   * Double dictionary
   *
   * @see IDictionary
   */
  interface IDoubleDictionary extends IWritableDictionary<Double> {
    @Override
    default void copyInto(int position, ICellWriter cell) {
      // Primitive path; avoids boxing the stored Double.
      cell.writeDouble(readDouble(position));
    }

    @Override
    default int mapFromCell(final IReadableCell cell) {
      // The cell must hold a double; this maps it through the primitive path.
      return mapDouble(cell.readDouble());
    }
  }
}
