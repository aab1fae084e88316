package com.ixdaro.tech.chunks.internal.impl;

import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;

import gnu.trove.map.TIntIntMap;

/**
 * An implementation of IPositionalReader that first maps offsets with a map before reading the
 * underlying array.
 */
public class ArrayReaderWithMapping implements IPositionalReader {

  /** The underlying array reader. */
  final IPositionalReader underlying;

  /** The map used for delegation. */
  final TIntIntMap mapping;

  /**
   * Constructor.
   *
   * @param underlying the underlying reader
   * @param mapping the map from requested positions to underlying positions
   */
  public ArrayReaderWithMapping(final IPositionalReader underlying, final TIntIntMap mapping) {
    super();
    this.underlying = underlying;
    this.mapping = mapping;
  }

  @Override
  public boolean isNull(int offset) {
    // Every offset is translated through the map first. An unmapped key returns the map's no-entry
    // value and that position is read instead.
    return underlying.isNull(mapping.get(offset));
  }

  @Override
  public Object read(int rowId) {
    return underlying.read(mapping.get(rowId));
  }

  @Override
  public int readInt(int rowId) {
    return underlying.readInt(mapping.get(rowId));
  }

  @Override
  public long readLong(int rowId) {
    return underlying.readLong(mapping.get(rowId));
  }

  @Override
  public float readFloat(int rowId) {
    return underlying.readFloat(mapping.get(rowId));
  }

  @Override
  public double readDouble(int rowId) {
    return underlying.readDouble(mapping.get(rowId));
  }

  @Override
  public boolean readBoolean(int rowId) {
    return underlying.readBoolean(mapping.get(rowId));
  }
}
