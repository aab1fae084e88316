package com.ixdaro.tech.dictionaries.internal.impl;

import com.ixdaro.tech.chunks.internal.pool.impl.ATasksPerNumaNode;
import com.ixdaro.tech.core.api.cell.ICellWriter;
import com.ixdaro.tech.core.api.cell.IReadableCell;
import com.ixdaro.tech.core.internal.monitoring.JmxChildren;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import java.util.HashMap;
import java.util.Map;

import lombok.NonNull;

/**
 * Wrapper around another dictionary that allows for the storage of null keys.
 *
 * <p>Null keys will be mapped to position 0. Non-null keys will be mapped according to the wrapped
 * dictionary, then incremented by 1.
 *
 * <p>To support this behavior, object access methods will return null if the position is 0. And
 * primitive-access methods will throw an exception if the position is 0.
 */
public class NullableDictionary<K> implements IWritableDictionary<K> {

  /** UID for serialization. */
  private static final long serialVersionUID = -4675574682937736683L;

  /** The id of this dictionary. */
  protected final long dictionaryId;
  /** The dictionary being wrapped. */
  protected final IWritableDictionary<K> wrapped;

  /**
   * Wraps the provided dictionary into a nullable dictionary.
   *
   * <p>If the provided dictionary is already nullable, it will be returned with no wrapping.
   *
   * @param dictionary the dictionary to wrap
   * @param <T> the type of objects accessed from the dictionary
   * @return the wrapped dictionary
   */
  public static <T> IWritableDictionary<T> wrap(final IWritableDictionary<T> dictionary) {
    // An already nullable dictionary is returned as is, so a second wrap never shifts positions
    // twice.
    if (dictionary.isNullable()) {
      return dictionary;
    }

    return new NullableDictionary<>(dictionary);
  }

  /**
   * Constructor.
   *
   * @param wrapped The dictionary to wraps
   */
  private NullableDictionary(final IWritableDictionary<K> wrapped) {
    this.wrapped = wrapped;
    // Gets its own id rather than the wrapped one, because positions here differ from the wrapped
    // dictionary's by one.
    this.dictionaryId = ID_GENERATOR.getAsLong();
  }

  @Override
  public boolean supportConcurrentReads() {
    return this.wrapped.supportConcurrentReads();
  }

  @Override
  public boolean supportConcurrentWrites() {
    return this.wrapped.supportConcurrentWrites();
  }

  @Override
  public K read(final int position) {
    // Position 0 is null; every other position p maps to wrapped position p - 1.
    return position == 0 ? null : this.wrapped.read(position - 1);
  }

  @Override
  public double readDouble(final int position) {
    if (position == 0) {
      // A primitive cannot hold null, so position 0 throws instead of returning a value.
      throw getNullPointerException();
    }
    return this.wrapped.readDouble(position - 1);
  }

  @Override
  public float readFloat(final int position) {
    if (position == 0) {
      throw getNullPointerException();
    }
    return this.wrapped.readFloat(position - 1);
  }

  @Override
  public int readInt(final int position) {
    if (position == 0) {
      throw getNullPointerException();
    }
    return this.wrapped.readInt(position - 1);
  }

  @Override
  public long readLong(final int position) {
    if (position == 0) {
      throw getNullPointerException();
    }
    return this.wrapped.readLong(position - 1);
  }

  @NonNull
  private NullPointerException getNullPointerException() {
    return new NullPointerException(
        "Trying to read a primitive value from a dictionary of type " + this.getClass()
            .getSimpleName() + " at the position 0, which is the position of the null key."
    );
  }

  @Override
  public void copyInto(final int position, final ICellWriter cell) {
    if (position == 0) {
      cell.write(null);
    } else {
      this.wrapped.copyInto(position - 1, cell);
    }
  }

  @Override
  public int getOrder() {
    final int wrappedSize = this.wrapped.size();
    final int wrappedOrder = this.wrapped.getOrder();
    // The null slot adds one entry; a full power of two, for example 16 + 1 = 17, needs one more
    // order.
    return (wrappedSize == 1 << wrappedOrder) ? wrappedOrder + 1 : wrappedOrder;
  }

  @Override
  public long getDictionaryId() {
    return this.dictionaryId;
  }

  @Override
  public boolean isNullable() {
    return true;
  }

  @Override
  public int size() {
    final int wrappedSize = this.wrapped.size();
    return wrappedSize + 1;
  }

  @Override
  public int getPosition(final K key) {
    if (key == null) {
      return 0;
    }
    final int wrappedPosition = this.wrapped.getPosition(key);
    // A negative miss code passes through unchanged; only real positions shift by 1.
    return wrappedPosition < 0 ? wrappedPosition : wrappedPosition + 1;
  }

  @Override
  public int getIntPosition(final int key) {
    // Primitive keys are never null, so they always shift past position 0.
    final int wrappedPosition = this.wrapped.getIntPosition(key);
    return wrappedPosition < 0 ? wrappedPosition : wrappedPosition + 1;
  }

  @Override
  public int getLongPosition(final long key) {
    final int wrappedPosition = this.wrapped.getLongPosition(key);
    return wrappedPosition < 0 ? wrappedPosition : wrappedPosition + 1;
  }

  @Override
  public int getFloatPosition(final float key) {
    final int wrappedPosition = this.wrapped.getFloatPosition(key);
    return wrappedPosition < 0 ? wrappedPosition : wrappedPosition + 1;
  }

  @Override
  public int getDoublePosition(final double key) {
    final int wrappedPosition = this.wrapped.getDoublePosition(key);
    return wrappedPosition < 0 ? wrappedPosition : wrappedPosition + 1;
  }

  @Override
  public int map(final K object) {
    if (object == null) {
      return 0;
    }
    final int map = this.wrapped.map(object);
    // Wrapped position p becomes p + 1, for example the first non-null key gets 1.
    return map + 1;
  }

  @Override
  public int mapDouble(final double key) {
    final int map = this.wrapped.mapDouble(key);
    return map + 1;
  }

  @Override
  public int mapFloat(final float key) {
    final int map = this.wrapped.mapFloat(key);
    return map + 1;
  }

  @Override
  public int mapInt(final int key) {
    final int map = this.wrapped.mapInt(key);
    return map + 1;
  }

  @Override
  public int mapLong(final long key) {
    final int map = this.wrapped.mapLong(key);
    return map + 1;
  }

  @Override
  public int mapFromCell(final IReadableCell cell) {
    // Checked before delegating, so the wrapped dictionary never gets a null cell.
    if (cell.isNull()) {
      return 0;
    }
    final int position = this.wrapped.mapFromCell(cell);
    return position + 1;
  }

  @Override
  public void clear() {
    // The null entry is implicit and stays at position 0 after clearing.
    this.wrapped.clear();
  }

  @Override
  public void destroy() {
    this.wrapped.destroy();
  }

  @Override
  public ATasksPerNumaNode compress(final boolean destroyOnly) {
    return this.wrapped.compress(destroyOnly);
  }

  @Override
  public AMemoryStatistic getMemoryStatistic(
      final IInternalMemoryMonitored.IMemoryCollector blockIdsCollector
  ) {
    return DictionaryUtil.createDefaultMemoryStatistics(this)
        .withChild(this.wrapped.getMemoryStatistic(blockIdsCollector).setName("Underlying"))
        .build();
  }

  @JmxChildren
  public Map<String, Object> getChildren() {
    final Map<String, Object> monitoredChildren = new HashMap<>(1);
    monitoredChildren.put("wrapped", this.wrapped);
    return monitoredChildren;
  }

  /**
   * Gets wrapped dictionary.
   *
   * @return the dictionary that is wrapped
   */
  public IWritableDictionary<K> getInnerDictionary() {
    return this.wrapped;
  }
}
