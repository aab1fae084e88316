package com.ixdaro.activepivot.core.impl.private_.cellset.impl;

import com.ixdaro.tech.chunks.internal.column.IColumn;
import com.ixdaro.tech.chunks.internal.impl.AWritableArray;

/**
 * Base class for replicated columns.
 *
 * <p>Replicated columns are immutable columns whose rows are each repeated based on
 * a given replication factor. For instance,
 * <pre>[a,b] with a replication factor of 2 leads to [a,a,b,b]</pre>
 */
public abstract class AReplicatedColumn<U extends IColumn<K>, K> extends AWritableArray
    implements IColumn<K> {

  /**
   * The underlying column.
   */
  protected final U underlying;

  /**
   * The number of times that each row of the underlying column is repeated.
   */
  protected final int replicationFactor;

  /**
   * Constructs a replicated column.
   *
   * @param underlying The underlying column
   * @param replicationFactor The number of times that each row of the underlying column is
   *     repeated
   */
  protected AReplicatedColumn(U underlying, int replicationFactor) {
    this.underlying = underlying;
    this.replicationFactor = replicationFactor;
  }

  protected int getUnderlyingPosition(int position) {
    // Integer division maps each run of replicationFactor positions to one row: with factor 2,
    // positions 0,1 read row 0 and 2,3 read row 1. The factor must be non-zero.
    return position / replicationFactor;
  }

  @Override
  public int getCapacity() {
    // Capacity scales with the factor, e.g. 3 underlying rows with factor 2 give 6; large values
    // can overflow int.
    return underlying.getCapacity() * replicationFactor;
  }

  @Override
  public K read(int position) {
    return underlying.read(getUnderlyingPosition(position));
  }

  @Override
  public boolean isNull(int position) {
    return underlying.isNull(getUnderlyingPosition(position));
  }

  @Override
  public boolean readBoolean(int position) {
    return underlying.readBoolean(getUnderlyingPosition(position));
  }

  @Override
  public int readInt(int position) {
    return underlying.readInt(getUnderlyingPosition(position));
  }

  @Override
  public long readLong(int position) {
    return underlying.readLong(getUnderlyingPosition(position));
  }

  @Override
  public double readDouble(int position) {
    return underlying.readDouble(getUnderlyingPosition(position));
  }

  @Override
  public float readFloat(int position) {
    return underlying.readFloat(getUnderlyingPosition(position));
  }

  @Override
  public void write(int position, Object newValue) {
    // Replicated columns are read-only views, so every write or resize is refused.
    throw new UnsupportedOperationException();
  }

  @Override
  public int ensureCapacity(int newCapacity) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int growCapacity(int newCapacity) {
    throw new UnsupportedOperationException();
  }
}
