/*
 * Exposes an int array as a positional reader: each read position is first turned into an array
 * index through an int-to-int map, and no position is ever reported as null.
 */
package com.ixdaro.tech.chunks.internal.impl;

import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;

import gnu.trove.map.TIntIntMap;

/** Reads an int array through a mapping from positions to array indices. */
public class IntArrayReaderWithMapping implements IPositionalReader {

  final int[] underlying;
  final TIntIntMap mapping;

  public IntArrayReaderWithMapping(final int[] underlying, final TIntIntMap mapping) {
    this.underlying = underlying;
    this.mapping = mapping;
  }

  @Override
  public boolean isNull(final int position) {
    return false;
  }

  @Override
  public Object read(final int position) {
    return this.readInt(position);
  }

  @Override
  public int readInt(final int position) {
    // If the map gives an index outside the array, this throws ArrayIndexOutOfBoundsException.
    return this.underlying[this.mapping.get(position)];
  }
}
