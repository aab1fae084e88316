/*
 * Reduces the values of a window into one running result through an aggregation binding over two
 * small chunks: a one-slot source buffer and a two-slot result chunk. Subclasses write each
 * incoming value into the buffer. accumulate then copies it into result slot 0 the first time and
 * aggregates it after that, while removeContribution disaggregates it. Result slot 1 is never
 * written here and holds the value that reset restores, so reset starts a new window from an empty
 * result.
 */
package com.ixdaro.activepivot.copper.private_.measure.window;

import com.ixdaro.activepivot.copper.internal.measure.window.WindowReducer;
import com.ixdaro.tech.aggregation.api.IAggregation;
import com.ixdaro.tech.aggregation.api.IAggregationBinding;
import com.ixdaro.tech.aggregation.internal.impl.AggregationChunkFactoryUtil;
import com.ixdaro.tech.chunks.api.arrays.IArrayCursor;
import com.ixdaro.tech.chunks.api.table.ITable;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.impl.Chunks;
import com.ixdaro.tech.core.api.cell.IReadableCell;
import com.ixdaro.tech.core.api.cell.IWritableCell;

/**
 * Base reducer for {@link WindowReduceMeasure}.
 *
 */
public abstract class AWindowReducer implements WindowReducer {

  /** Single slot buffer source. */
  protected final IWritableCell bufferCell;
  /** Single slot buffer result. */
  protected final IWritableCell resultCell;
  /** Aggregation binding. */
  protected final IAggregationBinding aggregationBinding;

  /**
   * Makes accumulate copy, rather than aggregate, the first value after construction or reset, so
   * that value does not combine with whatever sits in slot 0.
   */
  protected boolean firstTime = true;

  /**
   * Cursor pinned on result slot 1, which this class never writes, so it keeps the chunk's freshly
   * created value as the empty result.
   */
  private final IArrayCursor emptyResult;

  protected AWindowReducer(IAggregation aggregation) {
    // One slot of the aggregation's input type; the cursor pinned at position 0 becomes
    // bufferCell, which subclasses fill before each binding call.
    final IChunk<?> rawSourceChunk =
        Chunks.transientAllocator().allocateChunk(aggregation.getInputDataType(), 1);
    final IArrayCursor rawSource = rawSourceChunk.createArrayCursor();
    rawSource.moveToPosition(0);
    bufferCell = rawSource;

    final IChunk<?> resultChunk =
        AggregationChunkFactoryUtil.getChunkFactory(aggregation, true, null).createChunk(2);
    final IArrayCursor resultCursor = resultChunk.createArrayCursor();
    resultCursor.moveToPosition(0);
    resultCell = resultCursor;

    // The binding links the buffer chunk to the result chunk, so each (0, 0) call below reads
    // buffer slot 0 and writes result slot 0.
    aggregationBinding = aggregation.bindSource(rawSourceChunk, resultChunk);

    {
      emptyResult = resultChunk.createArrayCursor();
      emptyResult.moveToPosition(1);
    }
  }

  @Override
  public void reset() {
    firstTime = true;
    // After this, getResult returns the empty value until the next accumulate.
    resultCell.writeFromCell(emptyResult);
  }

  /** Always false in this implementation. */
  @Override
  public boolean isVector() {
    return false;
  }

  @Override
  public IReadableCell getResult() {
    return resultCell;
  }

  @Override
  public void accumulate(final ITable reader, final int sourceRow, final int sourceColumn) {
    transferNextValueInBuffer(reader, sourceRow, sourceColumn);

    if (firstTime) {
      aggregationBinding.copy(0, 0);
      firstTime = false;
    } else {
      aggregationBinding.aggregate(0, 0);
    }
  }

  @Override
  public void removeContribution(final ITable reader, final int sourceRow, final int sourceColumn) {
    transferNextValueInBuffer(reader, sourceRow, sourceColumn);
    // Unlike accumulate, this ignores firstTime, so the removed value must have been accumulated
    // earlier.
    aggregationBinding.disaggregate(0, 0);
  }

  /** Stores the retrieved value inside the buffer cell. */
  protected abstract void transferNextValueInBuffer(
      final ITable reader, final int sourceRow, final int sourceColumn);
}
