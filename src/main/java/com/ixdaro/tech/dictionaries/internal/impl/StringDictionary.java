package com.ixdaro.tech.dictionaries.internal.impl;

import com.ixdaro.tech.chunks.internal.pool.impl.ATasksPerNumaNode;
import com.ixdaro.tech.chunks.internal.pool.impl.TasksPerNumaNode;
import com.ixdaro.tech.core.api.cell.IReadableCell;
import com.ixdaro.tech.core.internal.util.UnsafeUtil;
import com.ixdaro.tech.dictionaries.internal.ICharSequenceDictionary;
import com.ixdaro.tech.dictionaries.private_.impl.AbstractDictionary;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

/**
 * An implementation of a concurrent dictionary for strings. The underlying structure puts the values together one
 * single array of chars to be as memory efficient as possible.
 *
 *
 */
public class StringDictionary extends AbstractDictionary<String> implements ICharSequenceDictionary<String> {

  private static final long serialVersionUID = 51200L;

  /*
   * Constants
   */

  static final long HASHES_OFFSET = UnsafeUtil.getFieldOffset(StringDictionary.class,"hashes");

  /*
   * Variables
   */

  /** The characters of the strings. */
  protected volatile char[] characters;

  /** The boundaries of the strings. */
  protected volatile int[] boundaries;

  /** The hashes of the stored strings. */
  protected int[] hashes;

  /**
   * Create a new String Dictionary with an initial order of 4
   */
  public StringDictionary() {
    this(16L);
  }

  /**
   * Create a new String Dictionary
   *
   * @param initialCapacity Number of expected values
   * @throws IllegalArgumentException If the size is negative
   */
  public StringDictionary (final long initialCapacity) throws IllegalArgumentException {
    super(initialCapacity, false);
    // The key capacity is 2^order, capped at Integer.MAX_VALUE. The character store starts at 8
    // chars per key, so order 4 gives 16 keys and 128 chars.
    int capacity = (int) Math.min(1L << order, Integer.MAX_VALUE);
    this.characters = new char[8 * capacity];
    this.boundaries = new int[capacity];
    this.hashes = new int[capacity];
  }

  @Override
  public int readHashCode(final int position) {
    return hashes[position];
  }

  @Override
  protected boolean equals(final String key, final int keyIndex) {
    // Check that the lengths are equal (avoids hits with prefixed strings)
    int from = (keyIndex == 0)? 0 : this.boundaries[keyIndex - 1];
    final int to = this.boundaries[keyIndex];
    int n = to - from;
    int j = 0;
    if (n==key.length()) {
      while (n-- != 0) {
        if (this.characters[from++] != key.charAt(j++)) return false;
      }
    } else return false;
    return true;
  }

  protected void expandCharacters(final int targetCapacity) {
    int capacity = this.characters.length;
    // Doubling stops at 2^30 chars. A target beyond that still yields a 2^30-char array, which is
    // then too small for the store.
    while(capacity < targetCapacity && capacity < 1024*1024*1024) {
      capacity *= 2;
    }
    this.characters = Arrays.copyOf(this.characters, capacity);
  }

  @Override
  public int keyCapacity() {
    return this.boundaries.length;
  }

  @Override
  protected void storeKey(final int address, final String key, final int hash) {
    final int keyLength = key.length();
    final int from = (address == 0) ? 0 : this.boundaries[address - 1];
    // Keys must be stored in address order, because each start offset is the previous key's end
    // boundary.
    final int to = from + keyLength;

    if (to > this.characters.length) {
      // First expand chars if required
      expandCharacters(to);
    }

    for(int i=0; i<keyLength; i++) {
      this.characters[from + i] = key.charAt(i);
    }

    // Then, record the end boundary and the hash of the key
    this.boundaries[address] = from + keyLength;
    this.hashes[address] = hash;
  }

  @Override
  protected void expandKeys(final int capacity) {
    // Only one doubling per call. When the requested capacity is more than twice the current one,
    // the result stays smaller than requested.
    int currentOrder = this.order; // Order can only increase, so it is thread safe to read it

    int currentCapacity = (int) Math.min(1L << currentOrder, Integer.MAX_VALUE);
    if(currentCapacity < capacity) {
      // Grow to twice the current capacity
      currentOrder++;

      final int newKeyCapacity = (int) Math.min(1L << currentOrder, Integer.MAX_VALUE);

      // Grow the boundaries array. See getKeyPosition for a discussion of why there is no barrier roundtrip.
      final int[] newBoundaries = Arrays.copyOf(this.boundaries, newKeyCapacity);

      // Grow the hash array.
      final int[] newHashes = Arrays.copyOf(this.hashes, newKeyCapacity);
      // The ordered write publishes the new hashes before the boundaries and the order are
      // replaced.
      UNSAFE.putOrderedObject(this, HASHES_OFFSET, newHashes); // Force a barrier roundtrip
      // Notice that we do not use a volatile field access because writes to the hash array occur before the first
      // writes to the boundaries. See getKeyPosition.

      this.boundaries = newBoundaries;

      // Replace the order last, to benefit from the write barrier roundtrip that is done on updating the boundaries
      // array. See getKeyPosition for a discussion.
      this.order = currentOrder;
    }
  }

  @Override
  public String readString(int position) {
    final int from = (position==0) ? 0 : this.boundaries[position - 1];
    final int to = this.boundaries[position];
    return new String(this.characters, from, to - from);
  }

  @Override
  public int mapFromCell(IReadableCell cell) {
    // We could avoid the String allocation by using a visitor approach:
    // we could visit the cell and add it iteratively.
    final String value = (String) cell.read();
    return map(value);
  }

  @Override
  public int transfer(final int position, final char[] receiver) {
    final int from = (position == 0) ? 0 : this.boundaries[position - 1];
    final int to = this.boundaries[position];

    // The copy is truncated to the receiver's length. The return value is the number of chars
    // copied, not the full string length.
    final int length = Math.min(to - from, receiver.length);
    System.arraycopy(this.characters, from, receiver, 0, length);
    return length;
  }

  @Override
  public AMemoryStatistic getMemoryStatistic(final IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
    final AMemoryStatistic memoryStatistic = super.getMemoryStatistic(blockIdsCollector);
    memoryStatistic.setShallowOnHeap(memoryStatistic.getShallowOnHeap() + AMemoryStatistic.arrayHeapFootPrint(int.class, this.hashes.length)
    + AMemoryStatistic.arrayHeapFootPrint(int.class, this.boundaries.length)
    + AMemoryStatistic.arrayHeapFootPrint(char.class, this.characters.length));
    return memoryStatistic;
  }

  @Override
  public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
    super.readExternal(in);
    final int numKeys = in.readInt();

    // Each string is re-mapped in order, so it gets back its original position as long as the
    // dictionary started empty.
    for (int i = 0; i< numKeys; i++) {
      this.map((String) in.readObject());
    }

  }

  @Override
  public void writeExternal(final ObjectOutput out) throws IOException {
    super.writeExternal(out);

    final int size = this.size();
    out.writeInt(size);
    for(int i=0; i < size; i++) {
      out.writeObject(readString(i));
    }
  }

  @Override
  public String read(final int position) {
    // position is guaranteed to be a valid position --> boundaries is big enough
    if(position==0){
      return new String(this.characters, 0, this.boundaries[0]);
    } else {

      return new String(this.characters, this.boundaries[position-1], this.boundaries[position] - this.boundaries[position-1]);
    }
  }

  @Override
  public String toString() {
    return "String Dictionary (order " + this.order + ")";
  }

  @Override
  public void destroy() {
    // Nothing to do
  }

  @Override
  public ATasksPerNumaNode compress(final boolean destroyOnly) {
    // Already compressed
    return TasksPerNumaNode.empty();
  }

  /**
   * A view over a range of the shared character array, with no copy. Its hashCode follows the
   * String formula, so an equal String hashes the same.
   */
  protected class InternalCharSequence implements CharSequence {
    final int from;
    final int to;

    InternalCharSequence(final int from, final int to) {
      this.from = from;
      this.to = to;
    }

    @Override
    public final int length() {
      return this.to - this.from;
    }

    @Override
    public final char charAt(int index) {
      return StringDictionary.this.characters[this.from + index];
    }

    @Override
    public final CharSequence subSequence(int start, int end) {
      return new InternalCharSequence(this.from + start, this.from + end);
    }

    @Override
    public final int hashCode() {
      int h = 0;
      final int len = this.to - this.from;
      int off = this.from;
      char val[] = StringDictionary.this.characters;

      for (int i = 0; i < len; i++) {
        h = 31*h + val[off++];
      }
      return h;
    }

    @Override
    public final boolean equals(Object o) {
      if (o == null) {
        return false;
      }
      if (o == this) {
        return true;
      }
      // Only other InternalCharSequence views can compare equal. A String with the same characters
      // does not.
      if (o.getClass() != InternalCharSequence.class) {
        return false;
      }
      final InternalCharSequence other = (InternalCharSequence) o;

      int length = length();

      if (length != other.length()) {
        return false;
      }
      for (int i = 0; i < length; i++) {
        if (charAt(i) != other.charAt(i)) {
          return false;
        }
      }
      return true;
    }

    @Override
    public String toString() {
      return new String(characters, this.from, this.to-this.from);
    }
  }
}
