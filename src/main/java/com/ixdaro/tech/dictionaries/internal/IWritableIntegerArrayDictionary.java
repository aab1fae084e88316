package com.ixdaro.tech.dictionaries.internal;

import com.ixdaro.tech.core.api.cell.IReadableCell;
import com.ixdaro.tech.core.internal.index.Bits;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.dictionaries.internal.util.PointHashing;

/**
 * Writable specification of the integer array dictionary interface: {@link
 * IIntegerArrayDictionary}.
 */
public interface IWritableIntegerArrayDictionary
    extends IWritableDictionary<int[]>, IIntegerArrayDictionary {

  /**
   * Flag to be returned by mapping-related operations when adding a new entry. Bit 33 of a long is
   * set to 1 and bits [0,31] hold the position of that new entry.
   *
   * <p>When using a concurrent dictionary, this flag can also mean that some other thread inserted
   * a key equal to the key current thread tries to insert. At that time, the position assigned to
   * that other key is not available and a new position is assigned to the coordinate currently
   * being inserted. The no "free" position in between might lead to optimizations such as sizing
   * decisions can be void.
   */
  long NEW_MAPPING = 1L << 33;

  /**
   * Flag to be returned by mapping-related operations when the passed coordinate array can be
   * reused to store other points. Bit 34 of a long is set to 1.
   */
  long REUSABLE_INPUT = 1L << 34;

  /** {@inheritDoc} */
  @Override
  IWritableIntegerArrayDictionary deepCopy();

  /**
   * Adds a point provided a hash code. The hash code is provided so that it can be notably leveraged
   * to place the entry in the dictionary. The hash code is assumed to have been computed using the
   * specific dictionary hashing strategy.
   *
   * <p>NOTE: Will not add a duplicate.
   *
   * @param coordinates Point to insert.
   * @return Position where the entry has been added, flag depending on whether the point already
   *     existed and the upper 32-bits of the returned long may have the
   *     {@link IWritableIntegerArrayDictionary#REUSABLE_INPUT} flag set depending on the
   *     implementation.
   */
  default long mapAndHash(int[] coordinates) {
    // The hash goes in the high half and the position in the low half, as in
    // IntegerArrayDictionaryWithHash.
    return Bits.pack(PointHashing.hashCode(coordinates), map(coordinates));
  }

  /**
   * Adds a point with flags for special cases handling.
   *
   * @param point coordinates to inserts
   * @return the position of the added entry with lower 32-bits of the long (see
   *     {@link IWritableIntegerArrayDictionary#NEW_MAPPING}) and, depending on the implementation,
   *     flags about input points reuse by higher 32-bits of the long
   *     (see {@link IWritableIntegerArrayDictionary#REUSABLE_INPUT}).
   */
  long mapWithFlags(int[] point);

  @Override
  default int mapFromCell(final IReadableCell cell) {
    // The cell must hold an int[]; it is mapped as an object, so the array may be stored.
    return this.map((int[]) cell.read());
  }
}
