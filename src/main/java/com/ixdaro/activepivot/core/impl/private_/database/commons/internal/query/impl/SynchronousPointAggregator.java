package com.ixdaro.activepivot.core.impl.private_.database.commons.internal.query.impl;

import com.ixdaro.database.internal.query.APointAggregator;
import com.ixdaro.database.internal.query.IPointAggregateStore;
import com.ixdaro.database.internal.query.PointAggregateStore;
import com.ixdaro.tech.core.internal.index.Bits;
import com.ixdaro.tech.dictionaries.internal.IWritableIntegerArrayDictionary;

import java.util.Arrays;

/**
 * Synchronous implementation which pushes each row to the destination as soon as it is received,
 * unlike {@link BatchPointAggregator} which accumulates rows and flushes them in batches.
 *
 * <p>The two buffers are recycled so that consecutive rows falling on the same new point are
 * aggregated without another dictionary lookup.
 *
 */
public final class SynchronousPointAggregator extends APointAggregator {

  /**
   * Buffer storing perspective points.
   */
  private int[] b1;
  /**
   * Buffer used to resolve collision; we will alternate between {@link #b1} and {@link #b2}.
   */
  private int[] b2;
  /**
   * Hash of the point held in b2, reused when the next row maps to the same point so no new lookup
   * is needed.
   */
  private int b2Hash;

  /**
   * Constructor.
   *
   * @param sourcePoints IPointAggregateStore with values to transfer.
   * @param destination  PointAggregateStore to feed.
   * @param wildcards    Wildcard coordinates to transfer.
   */
  public SynchronousPointAggregator(
      final IPointAggregateStore sourcePoints,
      final PointAggregateStore destination,
      final int[] wildcards) {
    super(sourcePoints, destination, wildcards);
    this.b1 = createDestinationBuffer();
  }

  @Override
  public void aggregateRow(final int pointPosition, final int row) {
    /*
     * Populate the destination buffer.
     */
    final IWritableIntegerArrayDictionary pointIndex = this.destination.getPoints();

    // b1 is filled fresh for every row; once it holds a new point it is kept as b2 and replaced by
    // a new array.
    final int[] currentB1 = this.b1;

    transferCoordinates(pointPosition, this.wildcards, currentB1);

    final int currentSize = pointIndex.size();

    // If the point equals the last newly created one, it must be the final row of the index, so
    // size minus one is its projection row.
    if (Arrays.equals(currentB1, this.b2)) {
      aggregate(row, currentSize - 1, this.b2Hash);
    } else {
      // The long packs the hash in one half and the projection row in the other.
      final long mapAndHash = pointIndex.mapAndHash(currentB1);
      final int hash = Bits.unpack1(mapAndHash);
      final int projectionRow = Bits.unpack2(mapAndHash);

      /*
       * Process target.
       */
      // This is a new point.
      if (projectionRow >= currentSize) {
        /*
         * Swap buffers.
         */
        this.b2 = currentB1;
        // The index may keep the b1 array as its key, so b1 becomes b2 and a new b1 is made
        // instead of reusing it.
        this.b2Hash = hash;
        this.b1 = createDestinationBuffer();

        /*
         * Copy aggregates.
         */
        copy(row, projectionRow);
      }
      // This is not a new point.
      else {
        /*
         * Aggregate measures.
         */
        aggregate(row, projectionRow, hash);
      }
    }
  }

  /**
   * Transfers values from a source row to a destination buffer.
   *
   * @param row         Row to transfer.
   * @param wildcards   Wildcard indices to transfer.
   * @param destination Buffer to populate.
   */
  protected void transferCoordinates(
      final int row,
      final int[] wildcards,
      final int[] destination) {
    this.sourcePoints.transferCoordinates(row, wildcards, destination);
  }

  /**
   * Copies the aggregates on some row at a given position in the destination table.
   *
   * @param sourceRow     The position of the aggregates to copy.
   * @param projectionRow The position within the table where the aggregates should be copied.
   */
  public void copy(final int sourceRow, final int projectionRow) {
    /*
     * Ensure projection capacity.
     */
    this.destination.getAggregates().ensureCapacity(projectionRow + 1);

    /*
     * Copy data.
     */
    this.binding.copy(sourceRow, projectionRow);
  }

  /**
   * Aggregates the aggregates on some row into the row at a given position in the destination table.
   *
   * @param sourceRow      The position of the aggregates to aggregate.
   * @param projectionRow  The position within the table where the values should be aggregated into.
   * @param projectionHash Projection hash.
   */
  public void aggregate(final int sourceRow, final int projectionRow, final int projectionHash) {
    this.binding.aggregate(sourceRow, projectionRow);
  }

  @Override
  public IPointAggregateStore complete() {
    return this.destination;
  }

}
