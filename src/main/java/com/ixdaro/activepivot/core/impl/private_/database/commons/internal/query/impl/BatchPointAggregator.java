package com.ixdaro.activepivot.core.impl.private_.database.commons.internal.query.impl;

import com.ixdaro.database.internal.query.APointAggregator;
import com.ixdaro.database.internal.query.IPointAggregateStore;
import com.ixdaro.database.internal.query.PointAggregateStore;
import com.ixdaro.tech.core.internal.index.Bits;
import com.ixdaro.tech.dictionaries.internal.IFixedLengthIntegerArrayDictionary;
import com.ixdaro.tech.dictionaries.internal.IPointList;

/**
 * IPointAggregator implementation that accumulates rows and flushes them in batches every few
 * additions.
 *
 * <p>Do not share that instance between threads.
 *
 */
public final class BatchPointAggregator extends APointAggregator {

  /**
   * Default batch size.
   */
  protected static final int BATCH_SIZE = 512;

  /*
   * TODO How to prevent thread pollution here?
   */

  /**
   * Buffer storing the rows pushed to this {@code PointAggregator}. The format of this array is
   * (pointPosition, row).
   */
  protected final int[] rows;
  /**
   * Number of recorded elements.
   */
  protected int count = 0;

  /*
   * These buffers are transient and can be reused safely. Beware however of pollution between
   * threads!
   */
  /**
   * Buffer storing recorded points.
   */
  protected int[][] points;
  /**
   * Buffer storing rows to copy.
   */
  protected int[] copy;
  /**
   * Buffer storing rows to aggregate.
   */
  protected int[] aggregation;

  /**
   * Constructor.
   *
   * @param sourcePoints IPointAggregateStore with the values to transfer.
   * @param destination  PointAggregateStore to feed.
   * @param wildcards    Wildcard coordinates to transfer.
   */
  public BatchPointAggregator(
      final IPointAggregateStore sourcePoints, final PointAggregateStore destination,
      final int[] wildcards) {
    super(sourcePoints, destination, wildcards);
    // Each buffered entry takes two ints, (pointPosition, row), so 512 entries need 1024 slots.
    this.rows = new int[BATCH_SIZE << 1];
  }

  @Override
  public void aggregateRow(final int pointPosition, final int row) {
    // Row values must stay below Integer.MAX_VALUE, which this assertion rejects.
    assert row != Integer.MAX_VALUE;
    this.rows[(this.count << 1)] = pointPosition;
    this.rows[(this.count << 1) + 1] = row;
    this.count++;
    // The buffer flushes as soon as it holds BATCH_SIZE entries, so count never reaches past
    // BATCH_SIZE and the writes above stay in bounds.
    if (this.count >= BATCH_SIZE) {
      flush();
    }
  }

  /**
   * Resolves every buffered row against the destination points, then sends new points to copy and
   * known points to aggregate, and finally empties the buffer.
   */
  protected void flush() {
    final int[] currentRows = this.rows;
    final int currentCount = this.count;

    final IFixedLengthIntegerArrayDictionary pointIndex = this.destination.getPoints();
    final int pointLen = pointIndex.getPointLength();

    /*
     * Using local variables, not class members to avoid thread pollution.
     */
    int[] currentCopy = this.copy;
    int[] currentAggregation = this.aggregation;
    int[][] currentPoints = this.points;

    /*
     * Ensure buffer capacity.
     */
    if (currentPoints == null || currentPoints.length < currentCount) {
      // Scratch buffers are only reallocated when too small, so a later smaller batch reuses the
      // larger arrays; copy and aggregation hold two ints per row.
      currentCopy = new int[currentCount << 1];
      currentAggregation = new int[currentCount << 1];
      currentPoints = new int[currentCount][pointLen];

      this.copy = currentCopy;
      this.aggregation = currentAggregation;
      this.points = currentPoints;
    }

    int copyCount = 0;
    int aggregationCount = 0;

    /*
     * Transfer points.
     */
    transferPoints(this.sourcePoints, this.wildcards, currentRows, currentCount, currentPoints);

    /*
     * Update aggregates.
     */
    for (int i = 0; i < currentCount; ++i) {
      /*
       * Extract data.
       */
      final int row = currentRows[(i << 1) + 1];

      // The result packs the projection row in the lower half and state flags in the upper half of
      // the long.
      final long resAndFlags = pointIndex.mapWithFlags(currentPoints[i]);

      final int projectionRow = Bits.unpack2(resAndFlags);

      /*
       * Push row for later aggregation.
       */
      // If leaf is new.
      if (Bits.isSet(resAndFlags, 0x02_00000000L)) {
        // A point the index has just created has no aggregates yet, so its row is copied rather
        // than aggregated.
        currentCopy[(copyCount << 1)] = row;
        currentCopy[(copyCount << 1) + 1] = projectionRow;
        ++copyCount;

        // Use a fresh buffer unless the flag says the point buffer can be reused.
        if (!Bits.isSet(resAndFlags, 0x04_00000000L)) {
          // The index may keep this array as its own key, so later flushes must not overwrite it;
          // a fresh array takes its place.
          currentPoints[i] = new int[pointLen];
        }
      } else {
        currentAggregation[(aggregationCount << 1)] = row;
        currentAggregation[(aggregationCount << 1) + 1] = projectionRow;
        ++aggregationCount;
      }
    }

    /*
     * Ensure projection capacity.
     */
    this.destination.getAggregates().ensureCapacity(pointIndex.size());

    /*
     * Records rows to copy.
     */
    if (copyCount > 0) {
      // Copies are pushed before aggregations so that every destination row exists before anything
      // is aggregated into it.
      this.binding.copy(currentCopy, copyCount);
    }

    /*
     * Records rows to aggregate.
     */
    if (aggregationCount > 0) {
      this.binding.aggregate(currentAggregation, aggregationCount);
    }

    /*
     * Reset count.
     */
    this.count = 0;
  }

  /**
   * Transfers coordinates.
   *
   * @param sourcePoints Points to push.
   * @param coordinates  Coordinates to transfer.
   * @param rows         Row to orders.
   * @param count        Row count.
   * @param points       Array to fill.
   */
  protected void transferPoints(
      final IPointList sourcePoints,
      final int[] coordinates,
      final int[] rows,
      final int count,
      final int[][] points) {
    // The loop runs coordinate by coordinate and then row by row, walking each source coordinate
    // column in order.
    final int numCoords = coordinates.length;

    /*
     * For better cache efficiency.
     */
    for (int j = 0; j < numCoords; ++j) {
      final int c = coordinates[j];

      for (int i = 0; i < count; ++i) {
        // Even slots of the rows buffer hold the point position; odd slots hold the row.
        final int pointRow = rows[i << 1];
        points[i][j] = sourcePoints.readCoordinate(pointRow, c);
      }
    }
  }

  @Override
  public IPointAggregateStore complete() {
    // Rows still waiting below the batch threshold would be lost without this final flush.
    if (this.count > 0) {
      flush();
    }
    return this.destination;
  }

}
