package com.ixdaro.tech.dictionaries.api;

import com.ixdaro.tech.core.api.cell.ICellWriter;
import com.ixdaro.tech.core.internal.monitoring.JmxAttribute;
import com.ixdaro.tech.observability.api.memory.IMemoryMonitored;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;

/**
 * Generic dictionary interface allowing to map object to ints, and read objects using ints.
 *
 * @param <K> The type of objects to be stored.
 */
public interface IDictionary<K> extends Serializable, IMemoryMonitored {

  /** The default initial capacity (in number of entries) of a Dictionary. */
  int DEFAULT_INITIAL_CAPACITY = 16;

  /** Generator used to get unique ids for dictionaries. */
  LongSupplier ID_GENERATOR = createIdGenerator();

  /**
   * The counter is shared by every dictionary in the JVM, so ids are unique across all instances,
   * not per type.
   */
  private static LongSupplier createIdGenerator() {
    final AtomicLong al = new AtomicLong();
    // incrementAndGet makes the first id 1, so 0 is never handed out; ids stay unique under
    // concurrent construction.
    return () -> al.incrementAndGet();
  }

  /**
   * @return The unique identifier of the dictionary.
   */
  long getDictionaryId();

  /**
   * @return Whether this map supports concurrent reads.
   */
  boolean supportConcurrentReads();

  /**
   * Reads the object mapped to this position.
   *
   * @param position Position of the object to read.
   * @return Value of the object.
   */
  K read(int position);

  /**
   * Writes the object mapped to this position.
   *
   * @param position Position of the object to write.
   * @param cell writer to write into
   */
  void copyInto(int position, ICellWriter cell);

  /**
   * Reads the integer mapped to this position. The integer is assumed to have been mapped with its
   * boxed version.
   *
   * @param position Position.
   * @return Value of the integer.
   */
  int readInt(int position);

  /**
   * Reads the long mapped to this position. The long is assumed to have been mapped with its boxed
   * version.
   *
   * @param position Position.
   * @return Value of the long.
   */
  long readLong(int position);

  /**
   * Reads the float mapped to this position. The float is assumed to have been mapped with its
   * boxed version.
   *
   * @param position Position.
   * @return Value of the float.
   */
  float readFloat(int position);

  /**
   * Reads the double mapped to this position. The double is assumed to have been mapped with its
   * boxed version.
   *
   * @param position Position.
   * @return Value of the double.
   */
  double readDouble(int position);

  /**
   * @return Current size of the dictionary.
   */
  int size();

  /**
   * @return Order of the dictionary.
   */
  int getOrder();

  /**
   * @return Whether the dictionary accepts a <code>null</code> object.
   */
  boolean isNullable();

  /**
   * Returns the position assigned to the value provided as parameter. The value is not added if not
   * present. NOTE: cannot be used with primitives types and their boxed versions.
   *
   * @param value Value in the dictionary.
   * @return Position assigned to the value or <code>-1</code> if it is not in the dictionary.
   */
  int getPosition(K value);

  /**
   * Returns the position assigned to the value provided as parameter. The value is not added if not
   * present. NOTE: can only be used only with the boxed version of primitives types
   *
   * @param value Value in the dictionary.
   * @return Position assigned to the value or <code>-1</code> if it is not in the dictionary.
   */
  int getIntPosition(int value);

  /**
   * Returns the position assigned to the value provided as parameter. The value is not added if not
   * present. NOTE: can only be used only with the boxed version of primitives types
   *
   * @param value Value in the dictionary.
   * @return Position assigned to the value or <code>-1</code> if it is not in the dictionary.
   */
  int getLongPosition(long value);

  /**
   * Returns the position assigned to the value provided as parameter. The value is not added if not
   * present. NOTE: can only be used only with the boxed version of primitives types
   *
   * @param value Value in the dictionary.
   * @return Position assigned to the value or <code>-1</code> if it is not in the dictionary.
   */
  int getFloatPosition(float value);

  /**
   * Returns the position assigned to the value provided as parameter. The value is not added if not
   * present. NOTE: can only be used only with the boxed version of primitives types
   *
   * @param value Value in the dictionary.
   * @return Position assigned to the value or <code>-1</code> if it is not in the dictionary.
   */
  int getDoublePosition(double value);

  /**
   * Return the type of the dictionary implementation.
   *
   * @return The type of the dictionary implementation.
   */
  @JmxAttribute(desc = "The class of the dictionary.")
  default String getType() {
    // The simple name omits the package, so two implementations with the same simple name show the
    // same type in JMX.
    return this.getClass().getSimpleName();
  }

  /**
   * Return the current size of the dictionary.
   *
   * @return The current size of the dictionary.
   */
  @JmxAttribute(desc = "The size of the dictionary.")
  default int getSize() {
    return size();
  }

  /**
   * Return the first 100 elements of the dictionary. Not consistent with regards to modifications!
   *
   * @return The first 100 elements of the dictionary.
   */
  @JmxAttribute(desc = "The first 100 elements of the dictionary.")
  default List<String> getFirstElements() {
    // Caps the JMX listing at 100 entries; an empty dictionary gives an empty list.
    final int count = Math.min(100, getSize());
    final List<String> elements = new ArrayList<>(count);
    for (int i = 0; i < count; i++) {
      // Positions are read while the dictionary may still grow, so the size taken above can be
      // stale; "%03d" pads to three digits, e.g. 7 becomes "007".
      elements.add(String.format("%03d: %s", i, read(i)));
    }
    return elements;
  }
}
