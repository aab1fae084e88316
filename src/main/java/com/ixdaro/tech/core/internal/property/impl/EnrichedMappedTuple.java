package com.ixdaro.tech.core.internal.property.impl;

import com.ixdaro.tech.core.api.property.IMappedTuple;
import com.ixdaro.tech.core.api.property.IMappedTupleEnricher;
import com.ixdaro.tech.core.api.property.IMappedTupleFactory;
import com.ixdaro.tech.core.internal.log.MessageUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An enriched mapped tuple is a view on a source tuple containing all its elements, but its {@link
 * MappedTuple#getFactory() factory} is changed to include a set of additional entries. Calling
 * {@link #get(int)}, {@link #get(Object)}, {@link #put(int, Object)} or {@link #put(String,
 * Object)} give access to all the fields of the enriched tuple. Writes to positions of the source
 * tuple are written through to the source tuple.
 */
public class EnrichedMappedTuple implements IMappedTuple {

  private static final long serialVersionUID = 9022318583383545167L;

  /** The enriched tuple. */
  protected final IMappedTuple enriched;

  /** The enriched tuple factory. */
  protected final MappedTupleFactory factory;

  /** The enrichment values. Concatenated after the values of the enriched tuple. */
  protected final Object[] enrichment;

  /**
   * Constructor.
   *
   * @param factory the factory to get index information.
   * @param enriched the tuple to enrich.
   * @param enrichment the values of the additional keys.
   */
  protected EnrichedMappedTuple(
      final MappedTupleFactory factory, final IMappedTuple enriched, final Object[] enrichment) {
    super();

    if (enriched == null) {
      throw new NullPointerException(
          MessageUtil.formMessage("The tuple in a mapped tuple cannot be null."));
    }

    if (enrichment == null) {
      throw new NullPointerException(
          MessageUtil.formMessage("The tuple in a mapped tuple cannot be null."));
    }

    if (factory == null) {
      throw new NullPointerException(
          MessageUtil.formMessage("The factory in a mapped tuple cannot be null."));
    }

    this.enriched = enriched;
    this.enrichment = enrichment;
    this.factory = factory;
  }

  @Override
  public MappedTuple shallowCopy() {
    // The copy is a plain MappedTuple over the merged array, so later writes to it reach neither
    // the source tuple nor this enrichment array.
    final Object[] merged = merge();
    return new MappedTuple(this.factory, merged);
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("{");

    final Iterator<Map.Entry<String, Object>> entries = this.entrySet().iterator();

    // Iterate on all the entries
    while (entries.hasNext()) {
      final Map.Entry<String, Object> entry = entries.next();
      sb.append(entry.getKey() + "=" + entry.getValue() + ",");
    }

    // Remove last comma
    sb.deleteCharAt(sb.length() - 1);

    sb.append("}\n");
    return sb.toString();
  }

  /**
   * @return a new array holding the values of the enriched tuple followed by the enrichment values.
   */
  protected Object[] merge() {
    // The array is sized from size(), so the source values fill slots 0 to limit-1 and the
    // enrichment fills the rest; with a source of 3 and 2 enrichment values, enrichment[1] lands
    // at merged[4].
    final Object[] merged = new Object[size()];

    final int limit = this.enriched.size();
    for (int k = 0; k < limit; k++) {
      merged[k] = this.enriched.get(k);
    }
    final int added = enrichment.length;

    for (int k = 0; k < added; k++) {
      merged[limit + k] = this.enrichment[k];
    }
    return merged;
  }

  @Override
  public int size() {
    return this.enriched.size() + this.enrichment.length;
  }

  @Override
  public boolean isEmpty() {
    return size() <= 0;
  }

  @Override
  public boolean containsKey(final Object key) {
    return this.factory.containsKey(key);
  }

  @Override
  public boolean containsValue(final Object value) {
    if (this.enriched.containsValue(value)) {
      return true;
    }
    for (final Object o : this.enrichment) {
      // The value must not be null here: value.equals throws NullPointerException, and the source
      // tuple's own check may do the same.
      if (value.equals(o)) {
        return true;
      }
    }

    return false;
  }

  @Override
  public Object get(final Object key) {
    final int limit = this.enriched.size();
    // Positions come from the enriched factory, whose keys are the source keys followed by the
    // enrichment keys, so any index at or past the source size belongs to the enrichment array.
    final int index = this.factory.getKeyPosition(key);

    if (index < 0) {
      return null;
    }
    // With a source of size 3, key position 4 reads enrichment[1].
    if (index >= limit) {
      return this.enrichment[index - limit];
    }
    return this.enriched.get(index);
  }

  @Override
  public Object get(final int position) {
    final int limit = this.enriched.size();

    // A negative position is passed to the source tuple, and one past the end of the enrichment
    // array throws ArrayIndexOutOfBoundsException.
    if (position >= limit) {
      return this.enrichment[position - limit];
    }
    return this.enriched.get(position);
  }

  @Override
  public Object put(final int position, final Object value) {
    final int limit = this.enriched.size();

    if (position >= limit) {
      final Object previous = this.enrichment[position - limit];
      this.enrichment[position - limit] = value;
      return previous;
    }

    // Writes below the source size go through to the source tuple, so the change is visible to
    // every holder of that tuple.
    return this.enriched.put(position, value);
  }

  @Override
  public Object put(final String key, final Object value) {
    final int limit = this.enriched.size();
    final int index = this.factory.getKeyPosition(key);

    // Unlike get, which answers null for an unknown key, writes reject unknown keys with the
    // factory's exception.
    if (index < 0) {
      throw factory.unknownKeyException(key);
    }
    if (index >= limit) {
      final Object previous = this.enrichment[index - limit];
      this.enrichment[index - limit] = value;
      return previous;
    }
    return this.enriched.put(index, value);
  }

  @Override
  public Object putIfAbsent(final String key, final Object value) {
    final int limit = this.enriched.size();
    final int index = this.factory.getKeyPosition(key);

    if (index < 0) {
      throw factory.unknownKeyException(key);
    }
    if (index >= limit) {
      final Object previous = this.enrichment[index - limit];
      if (previous == null) {
        this.enrichment[index - limit] = value;
      }

      return previous;
    }

    // Only a null slot counts as absent, so a key holding null is overwritten.
    final Object previous = this.enriched.get(index);
    if (null == previous) {
      this.enriched.put(index, value);
    }

    return previous;
  }

  @Override
  public Object remove(final Object key) {
    final int limit = this.enriched.size();
    final int index = this.factory.getKeyPosition(key);

    if (index < 0) {
      throw factory.unknownKeyException(key);
    }
    if (index >= limit) {
      final Object previous = this.enrichment[index - limit];
      this.enrichment[index - limit] = null;
      return previous;
    }
    // Removing a source key nulls its slot in the source tuple; the key itself stays, because the
    // key set is fixed by the factory.
    return this.enriched.put(index, null);
  }

  @Override
  public void putAll(final Map<? extends String, ? extends Object> map) {
    map.forEach(this::put);
  }

  @Override
  public void clear() {
    // Clearing also nulls every slot of the source tuple, not only the enrichment values.
    this.enriched.clear();
    Arrays.fill(this.enrichment, null);
  }

  @Override
  public Set<String> keySet() {
    return this.factory.getIndex().keySet();
  }

  @Override
  public Collection<Object> values() {
    return Arrays.asList(merge());
  }

  @Override
  public Set<Map.Entry<String, Object>> entrySet() {

    final int keyCount = this.factory.getKeyCount();
    // Each entry reads the live tuple by position, so entries reflect later writes; they do not
    // override equals or hashCode, so the set holds one element per key.
    final Set<Map.Entry<String, Object>> entrySet = new HashSet<>(keyCount);

    for (int k = 0; k < keyCount; k++) {
      entrySet.add(new EnrichedMappedTupleEntry(k));
    }

    return entrySet;
  }

  @Override
  public int getKeyCount() {
    return this.factory.getKeyCount();
  }

  @Override
  public String getKey(final int position) {
    return this.factory.getKey(position);
  }

  @Override
  public int getKeyPosition(final Object key) {
    return this.factory.getKeyPosition(key);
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
    // The hash is taken from a MappedTuple over the merged values, so an enriched tuple and a
    // MappedTuple that are equal by content hash the same.
    return shallowCopy().hashCode();
  }

  @Override
  public boolean equals(final Object o) {
    if (o == null) {
      return false;
    }

    if (o instanceof IMappedTuple) {
      final IMappedTuple mappedTuple = (IMappedTuple) o;
      // Equality compares values position by position only, so tuples of the same size with
      // different keys can be equal.
      return MappedTuple.equals(this, mappedTuple);
    }
    return false;
  }

  /** An entry in an enriched mapped tuple. */
  protected class EnrichedMappedTupleEntry implements Map.Entry<String, Object> {
    /** The position of the entry in the mapped tuple. */
    protected final int index;

    /**
     * Creator.
     *
     * @param index the index of the entry in the enriched mapped tuple.
     */
    protected EnrichedMappedTupleEntry(final int index) {
      super();
      this.index = index;
    }

    @Override
    public String getKey() {
      return EnrichedMappedTuple.this.factory.getKey(this.index);
    }

    @Override
    public Object getValue() {
      return EnrichedMappedTuple.this.get(this.index);
    }

    @Override
    public Object setValue(final Object value) {
      return EnrichedMappedTuple.this.put(this.index, value);
    }
  }
}
