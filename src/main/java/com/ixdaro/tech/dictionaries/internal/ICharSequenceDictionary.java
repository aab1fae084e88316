package com.ixdaro.tech.dictionaries.internal;

import com.ixdaro.tech.core.api.cell.ICellWriter;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

/**
 * Dictionary capable of reading value as either a String or chars.
 *
 * @param <C> The type of data stored in this dictionary.
 */
public interface ICharSequenceDictionary<C extends CharSequence>
    extends IDictionary<C>, IInternalMemoryMonitored {

  /**
   * Reads a value on the dictionary as a String.
   *
   * @param position Position to read.
   * @return The value stored at that position.
   */
  String readString(int position);

  /**
   * Transfers a value on the dictionary as an array of char.
   *
   * @param position Position to read.
   * @param destination Destination.
   * @return The number of chars written.
   */
  int transfer(int position, char[] destination);

  @Override
  default void copyInto(int position, ICellWriter cell) {
    // Writes the stored sequence itself as an object, not a String copy; readString is the path
    // for getting a String.
    cell.write(read(position));
  }
}
