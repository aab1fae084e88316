package com.ixdaro.tech.dictionaries.internal.impl;

import com.ixdaro.tech.dictionaries.internal.IPoint;
import com.ixdaro.tech.dictionaries.internal.IPointList;
import com.ixdaro.tech.dictionaries.internal.util.PointHashing;
import com.ixdaro.tech.dictionaries.private_.impl.AbstractHash;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.DefaultMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

/**
 * A reference point dictionary: it has a point list as its source, and selects a subset of its coordinates.
 *
 */
public final class PointReferenceDictionary extends AbstractHash implements IPointList {

  private static final long serialVersionUID = -127836277509L;

  /** The dictionary this object references. */
  final IPointList source;
  /** The hashes of the stored points. */
  private int[] hashes;
  /** The indices of the source coordinates selected by this dictionary. */
  final int[] filter;
  /** Source positions of the stored points. */
  private int[] keys;

  /** Constructor for externalization. */
  public PointReferenceDictionary() {
    this(null, null, true);
  }

  public PointReferenceDictionary(final IPointList source, final int[] filter, final boolean isTransient) {
    this(source, filter, 16, isTransient);
  }

  public PointReferenceDictionary(final IPointList source, final int[] filter, final int initialCapacity, final boolean isTransient) {
    super(initialCapacity, isTransient);
    this.source = source;
    this.filter = filter;
    this.hashes = new int[initialCapacity];
    this.keys = new int[initialCapacity];
  }

  public int[] createBuffer() {
    return new int[filter.length];
  }

  /**
   * Looks up the point found at the source position without adding it. The buffer is filled with
   * the selected coordinates, so it must hold at least filter.length ints. Returns -1 when absent.
   */
  public int getPosition(final int sourcePosition, final int[] buffer) {
    source.transferCoordinates(sourcePosition, filter, buffer);
    final int size = this.size();
    AbstractHash.HashTable hashTable = this.hashTable;
    int hash = PointHashing.hashCode(buffer); // Compute hash code
    int slot = hash;
    final int mask = hashTable.mask(); // Get table mask
    // Linear probing: the probe starts at the hash slot and moves one slot at a time until it
    // finds an empty slot or a match.
    do {
      slot &= mask; // Get table modulus of slot
      final int recordedAddress = hashTable.read(slot); // Read next from table
      if (recordedAddress == -1)
        return -1; // No further entries in this bucket
      // A table entry that points at or beyond the size snapshot is treated as absent. Such an
      // entry belongs to an insertion that is not yet published by setSize.
      if (recordedAddress>=size) return -1;
      final int recordedHash = readHashCode(recordedAddress); // Get stored hash
      if (recordedHash == hash && this.equals(recordedAddress, buffer)) {
        return recordedAddress;
      }
      slot++;
    } while (true);
  }

  /**
   * Returns the position of the point built from the source position, and adds it when it is
   * absent. The buffer receives the selected coordinates and must hold at least filter.length
   * ints.
   */
  public int map(final int sourcePosition, final int[] buffer) {
    source.transferCoordinates(sourcePosition, filter, buffer);
    AbstractHash.HashTable hashTable = this.hashTable;
    final int mask = hashTable.mask(); // Get table mask
    final int currentSize = this.size(); // Snap shot size (atomic)
    int hash = PointHashing.hashCode(buffer);// Compute hash code
    int slot = hash;
    do {
      slot &= mask; // Get table modulus of slot
      final int recordedAddress = hashTable.read(slot); // Read next from table
      if (recordedAddress == -1) {
        // Add new key - Check not over-resized
        if (currentSize >= this.keyCapacity()) {
          expandKeys(currentSize + 1);
        }
        keys[currentSize] = sourcePosition;
        hashTable.write(slot, currentSize); // Write key address to table
        hashes[currentSize] = hash; // Write hash bits to array
        // The table is kept at most half full. For example, with a 32-slot table the resize
        // happens when the entry at position 16 is added.
        if (currentSize >= hashTable.length() >> 1) {
          // Resize the table required (assuming previous not in progress)
          hashTable = this.expandHashTable(hashTable);
          this.hashTable = hashTable;
        }
        // The size is raised last, so getPosition only accepts addresses whose key and hash are
        // already written.
        this.setSize(currentSize + 1);

        return currentSize;
      }
      final int recordedHash = hashes[recordedAddress];
      if (recordedHash == hash && this.equals(recordedAddress, buffer)) {
        return recordedAddress;
      }
      slot++;
    } while (true);
  }

	@Override
	public int readHashCode(final int position) {
		return hashes[position];
	}

	/**
	 * Compares the stored point's selected coordinates with the given ones. The key stores only a
	 * source position, so the coordinates are read back from the source.
	 */
	@Override
	public boolean equals(final int position, final int[] coordinates) {
		final int sourcePosition = keys[position];
		return source.equals(sourcePosition, filter, coordinates);
	}
	
	/**
	 * Checks whether the point at position #1 equals after sub-selection the given coordinates.
	 * @param position The position to check.
	 * @param filter Sub-selection of coordinates to compare.
	 * @param coordinates The coordinates to compare with the ones at position #1
	 * @return <code>true</code> if this stored point equals the given coordinates, <code>false</code> otherwise.
	 */
	@Override
	public boolean equals(final int position, final int[] filter, final int[] coordinates) {
		final int sourcePosition = keys[position];
		for (int i=0; i<filter.length; i++) {
			if (coordinates[i]!=source.readCoordinate(sourcePosition, this.filter[filter[i]])) return false;
		}
		return true;
	}
	

  @Override
  public boolean equals(final int pointPosition1, final int pointPosition2, final int[] filter) {
    final int sourcePosition1 = keys[pointPosition1];
    final int sourcePosition2 = keys[pointPosition2];
    // Two entries with the same source position always hold the same point, so the coordinate
    // reads are skipped.
    if (sourcePosition1 == sourcePosition2) {
      return true;
    } else {
      for (int i = 0; i < filter.length; i++) {
        if (!source.equals(sourcePosition1, sourcePosition2, this.filter[filter[i]])) {
          return false;
        }
      }
    }
    return true;
  }

  @Override
  public boolean equals(final int position1, final int position2, final int coordinate) {
    return source.equals(keys[position1], keys[position2], filter[coordinate]);
  }

  @Override
  public int[] readCoordinates(final int pointPosition) {
    // Create an array to hold the requested point
    final int[] coordinates = new int[this.readLength(pointPosition)];
    this.transferCoordinates(pointPosition, coordinates);
    return coordinates;
  }
  
  @Override
  public IPoint readPoint(final int pointPosition) {
    final int[] coordinates = new int[this.readLength(pointPosition)];
    this.transferCoordinates(pointPosition, coordinates);
    return new Point(coordinates);
  }

  public int readSourcePosition(int pointPosition) {
    return keys[pointPosition];
  }

  @Override
  public int keyCapacity() {
    return keys.length;
  }

  /**
   * Doubles the capacity until it reaches the requested one, capped at Integer.MAX_VALUE. For
   * example, a capacity of 16 with a request for 17 grows to 32. The long arithmetic keeps
   * newCapacity * 2 from overflowing.
   */
  @Override
  protected void expandKeys(final int capacity) {
    final int[] oldKeys = keys;
    final int[] oldHashes = hashes;
    final long currentCapacity = oldHashes.length;
    long newCapacity = currentCapacity;
    while (newCapacity < capacity) {
      newCapacity = Math.min(Integer.MAX_VALUE, newCapacity * 2); // Avoid overflow
    }
    if (newCapacity != currentCapacity) {
      hashes = Arrays.copyOf(oldHashes, (int) newCapacity);
      keys = Arrays.copyOf(oldKeys, (int) newCapacity);
    }
  }

  /**
   * Every stored point has exactly filter.length coordinates, whatever the position.
   */
  @Override
  public int readLength(final int position) {
    return this.filter.length;
  }

  @Override
  public int getColumnCount() {
    return this.filter.length;
  }

  @Override
  public void transferCoordinates(int pointPosition, int[] coordinates) {
    this.source.transferCoordinates(this.keys[pointPosition], filter, coordinates);
  }

  /**
   * The given filter selects among this dictionary's coordinates. Each entry is mapped through
   * this.filter to a source column.
   */
  @Override
  public void transferCoordinates(final int position, final int[] filter, final int[] coordinates) {
    final int sourcePosition = keys[position];
    for (int i=0; i<filter.length; i++) {
      final int c = this.filter[filter[i]];
      coordinates[i] = source.readCoordinate(sourcePosition, c);
    }
  }

  @Override
  public int readCoordinate(int pointPosition, int level) {
    return this.source.readCoordinate(this.keys[pointPosition], this.filter[level]);
  }


  @Override
  public void writeExternal(final ObjectOutput out) throws IOException {
    throw new UnsupportedOperationException("Reference dictionaries cannot be serialized.");
  }

  @Override
  public void readExternal(final ObjectInput in) throws IOException,
          ClassNotFoundException {
    throw new UnsupportedOperationException("Reference dictionaries cannot be serialized.");
  }

  @Override
  public AMemoryStatistic getMemoryStatistic(final IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
    // Only the arrays owned here are counted: keys, filter and hashes. The source dictionary is
    // not counted.
    return super.getMemoryStatistic(blockIdsCollector).append(new DefaultMemoryStatistic.Builder()
            .withMemoryFootPrint(0L, AMemoryStatistic
                    .arrayHeapFootPrint(int.class, keys.length)
                    + AMemoryStatistic.arrayHeapFootPrint(int.class, this.filter.length)
                    + AMemoryStatistic.arrayHeapFootPrint(int.class, this.hashes.length))
            .withCreatorClasses(getClass())
            .build());
  }
}
