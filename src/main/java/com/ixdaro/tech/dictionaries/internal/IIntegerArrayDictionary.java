/*
 * Int-array dictionary that is also a point list, so each entry can be read whole or one
 * coordinate at a time.
 */
package com.ixdaro.tech.dictionaries.internal;

import com.ixdaro.tech.core.api.cell.ICellWriter;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

/**
 * Specialization of {@link IDictionary} for integer arrays.
 *
 */
public interface IIntegerArrayDictionary
    extends IDictionary<int[]>, IPointList, IInternalMemoryMonitored {

  /**
   * Copies the whole array read at that position into the cell.
   */
  @Override
  default void copyInto(final int position, final ICellWriter cell) {
    cell.write(read(position));
  }

  IIntegerArrayDictionary deepCopy();
}
