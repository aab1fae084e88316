package com.ixdaro.tech.core.internal.property.impl;

import com.ixdaro.tech.core.api.property.IMappedTuple;
import com.ixdaro.tech.core.api.property.IMappedTupleEnricher;
import com.ixdaro.tech.core.api.property.IMappedTupleFactory;
import com.ixdaro.tech.core.internal.log.MessageUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A mapped tuple is a generic tuple the elements of which are referenced by unique {@link Object
 * keys}. The fields of a mapped tuple have defined (stable) locations and can be accessed using
 * either {@link #get(int)} and {@link #put(int, Object)} using their position in the tuple (for the
 * fastest access), or using {@link #get(Object)} and {@link #put(String, Object)} for the most
 * readable access method.
 *
 * <p>A mapped tuple always has a fixed size given by the length of the list of keys used to build
 * it.
 *
 * <p>If the keys to use to access data in the tuple cannot be determined at compile time, the
 * interface {@link IMappedTupleFactory} can be used to access the entry positions.
 *
 * @see IMappedTupleFactory
 */
public class MappedTuple implements IMappedTuple {

  private static final long serialVersionUID = -5664423050467132904L;

  /** The elements of the mapped tuple. */
  protected Object[] tuple;

  /** The factory that built this mapped tuple. */
  protected final MappedTupleFactory factory;

  /**
   * Constructor.
   *
   * @param factory the factory to get index information.
   * @param tuple the elements of the tuple.
   */
  protected MappedTuple(final MappedTupleFactory factory, final Object... tuple) {
    super();

    if (tuple == null) {
      throw new NullPointerException(
          MessageUtil.formMessage("The tuple in a mapped tuple cannot be null."));
    }

    if (factory == null) {
      throw new NullPointerException(
          MessageUtil.formMessage("The factory in a mapped tuple cannot be null."));
    }

    // The array is stored without copying, so the caller and this tuple share its slots.
    this.tuple = tuple;
    this.factory = factory;
  }

  @Override
  public MappedTuple shallowCopy() {
    // Does not assume overriden classes can have the same constructor.
    final Object[] newTuple = new Object[this.tuple.length];
    System.arraycopy(this.tuple, 0, newTuple, 0, this.tuple.length);
    return new MappedTuple(this.factory, newTuple);
  }

  @Override
  public boolean containsKey(final Object key) {
    return this.factory.containsKey(key);
  }

  /**
   * @return the number of keys in the tuple.
   */
  @Override
  public int getKeyCount() {
    return this.factory.getKeyCount();
  }

  /**
   * @param position the position in the entries.
   * @return the key present at position <i>position</i> in the index.
   */
  @Override
  public String getKey(final int position) {
    return this.factory.getKey(position);
  }

  /**
   * @param key the key.
   * @return the position of key <i>key</i> in the index, or <code>-1</code> if it is absent.
   */
  @Override
  public int getKeyPosition(final Object key) {
    return this.factory.getKeyPosition(key);
  }

  @Override
  public boolean containsValue(final Object value) {
    for (final Object o : this.tuple) {
      // A null value throws NullPointerException, since equals is called on it.
      if (value.equals(o)) {
        return true;
      }
    }

    return false;
  }

  @Override
  public Object get(final int position) {
    return this.tuple[position];
  }

  @Override
  public Object get(final Object key) {
    final int index = this.factory.getKeyPosition(key);
    // An unknown key reads as null, the same as a key whose slot holds null.
    return index == -1 ? null : this.tuple[index];
  }

  @Override
  public boolean isEmpty() {
    return this.tuple.length <= 0;
  }

  @Override
  public Object put(final int position, final Object value) {
    final Object previous = this.tuple[position];
    this.tuple[position] = value;
    return previous;
  }

  @Override
  public Object put(final String key, final Object value) {
    final int index = this.factory.getKeyPosition(key);
    // Writes reject unknown keys because the tuple cannot grow beyond the factory's keys.
    if (index == -1) {
      throw factory.unknownKeyException(key);
    }
    final Object previous = this.tuple[index];
    this.tuple[index] = value;
    return previous;
  }

  @Override
  public Object putIfAbsent(final String key, final Object value) {
    final int index = this.factory.getKeyPosition(key);

    if (index == -1) {
      throw factory.unknownKeyException(key);
    }
    final Object previous = this.tuple[index];
    // Only a null slot counts as absent, so a key holding null is overwritten.
    if (previous == null) {
      this.tuple[index] = value;
    }
    return previous;
  }

  @Override
  public void putAll(final Map<? extends String, ?> t) {
    t.forEach(this::put);
  }

  @Override
  public Object remove(final Object key) {
    final int index = this.factory.getKeyPosition(key);
    if (index == -1) {
      throw factory.unknownKeyException(key);
    }
    final Object previous = this.tuple[index];
    // Removal nulls the slot; the key stays in keySet and size() is unchanged.
    this.tuple[index] = null;
    return previous;
  }

  @Override
  public void clear() {
    Arrays.fill(this.tuple, null);
  }

  @Override
  public int size() {
    return this.tuple.length;
  }

  @Override
  public Set<String> keySet() {
    return this.factory.getIndex().keySet();
  }

  @Override
  public Set<Map.Entry<String, Object>> entrySet() {
    final int keyCount = this.factory.getKeyCount();
    final Set<Map.Entry<String, Object>> entrySet = new HashSet<>(keyCount);

    for (int k = 0; k < keyCount; k++) {
      entrySet.add(new MappedTupleEntry(k));
    }

    return entrySet;
  }

  @Override
  public Collection<Object> values() {
    // The list is backed by the tuple array, so writes through it change the tuple and the list
    // cannot grow or shrink.
    return Arrays.asList(this.tuple);
  }

  @Override
  public IMappedTupleFactory getFactory() {
    return this.factory;
  }

  @Override
  public IMappedTupleEnricher getEnricher(final List<String> additionalKeys) {
    return this.factory.getEnricher(additionalKeys);
  }

  @Override
  public int hashCode() {
    int hashCode = 17;
    for (final Object coordinate : this.tuple) {
      // Null slots leave the hash unchanged, so the same values at different positions around
      // nulls can hash alike, while equal tuples still hash alike.
      if (coordinate != null) {
        hashCode = 31 * hashCode + coordinate.hashCode();
      }
    }
    return hashCode;
  }

  @Override
  public boolean equals(final Object o) {
    if (o == null) {
      return false;
    }

    if (o instanceof IMappedTuple) {
      final IMappedTuple mappedTuple = (IMappedTuple) o;
      return equals(this, mappedTuple);
    }
    return false;
  }

  /**
   * @param t1 first mapped tuple.
   * @param t2 second mapped tuple.
   * @return <code>true</code> if both tuples have the same content, <code>false</code> if not.
   */
  public static boolean equals(final IMappedTuple t1, final IMappedTuple t2) {
    // Tuples of different sizes are never equal; after that, values are compared position by
    // position and keys are ignored.
    final int size = t1.size();
    if (size != t2.size()) {
      return false;
    }
    for (int i = 0; i < size; i++) {
      final Object coordinate = t1.get(i);
      final Object otherCoordinate = t2.get(i);
      if (coordinate == null) {
        if (otherCoordinate != null) {
          return false;
        }
      } else {
        if (!coordinate.equals(otherCoordinate)) {
          return false;
        }
      }
    }
    return true;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append('{');
    for (int c = 0; c < this.tuple.length; c++) {
      final String key = this.factory.getKey(c);
      final Object value = this.tuple[c];
      sb.append(key);
      sb.append('=');
      sb.append(value);
      if (c < this.tuple.length - 1) {
        sb.append(", ");
      }
    }
    return sb.append('}').toString();
  }

  /** An entry in a mapped tuple. */
  protected class MappedTupleEntry implements Map.Entry<String, Object> {
    /** The position of the entry in the mapped tuple. */
    protected final int index;

    /**
     * Creator.
     *
     * @param index the index of the entry in the mapped tuple.
     */
    protected MappedTupleEntry(final int index) {
      super();
      this.index = index;
    }

    @Override
    public String getKey() {
      return MappedTuple.this.factory.getKey(this.index);
    }

    @Override
    public Object getValue() {
      return MappedTuple.this.tuple[this.index];
    }

    @Override
    public Object setValue(final Object value) {
      final Object previous = MappedTuple.this.tuple[this.index];
      MappedTuple.this.tuple[this.index] = value;
      return previous;
    }
  }
}
