package com.ixdaro.tech.aggregation.internal.udaf;

import com.ixdaro.tech.aggregation.api.impl.AAggregationBinding;
import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.chunks.api.arrays.IWritableBuffer;
import com.ixdaro.tech.chunks.api.vectors.IReleasableVector;
import com.ixdaro.tech.chunks.internal.column.ICompositeColumn;
import com.ixdaro.tech.chunks.internal.column.ICompositeColumnCursor;
import com.ixdaro.tech.chunks.internal.column.ICompositeReadableColumn;
import com.ixdaro.tech.chunks.internal.cursor.ITableCursor;

import java.util.function.BiConsumer;

/**
 * User-defined binding which binds an input buffer to an output one through a binary operation
 * (used for accumulations for example).
 *
 * The vectors of the output buffer are acquired before each merge and released afterwards.
 */
public class UserDefinedVectorAggregationBinding extends AAggregationBinding {

  /**
   * Input buffer containing the values to merge.
   */
  protected final ICompositeReadableColumn sources;

  /**
   * Buffer to save aggregation results.
   */
  protected final ICompositeColumn destination;

  protected final ITableCursor reader;
  protected final ICompositeColumnCursor writer;

  /** Function used to merge two buffers. First buffer being read, second one being written. */
  protected final BiConsumer<IArrayReader, IWritableBuffer> merger;

  /**
   * The indices to be acquired before executing the merge.
   */
  protected final int[] vectorIndexes;

  /**
   * The vectors acquired to be released after executing the merge.
   */
  protected final IReleasableVector[] acquiredVectors;

  /**
   * Constructs a {@link UserDefinedVectorAggregationBinding}.
   *
   * @param sources Specifies the input buffer containing reference to the UDAF sources.
   * @param destination Buffer to save aggregation results.
   * @param merger Function used to merge two buffers. First buffer being read, second one being
   *      written.
   * @param vectorIndexes the vectorial indices to acquire reference on before executing the merge.
   */
  public UserDefinedVectorAggregationBinding(
      ICompositeReadableColumn sources,
      ICompositeColumn destination,
      BiConsumer<IArrayReader, IWritableBuffer> merger,
      int[] vectorIndexes) {
    this.sources = sources;
    this.destination = destination;
    this.merger = merger;
    reader = sources.createCursor();
    writer = destination.createCursor();
    this.vectorIndexes = vectorIndexes;
    acquiredVectors = new IReleasableVector[vectorIndexes.length];
  }

  /**
   * copy bypasses the merger and vector acquisition, copying the source row as is.
   */
  @Override
  public void copy(int from, int to) {
    reader.moveToRow(from);
    destination.copy(to, reader);
  }

  @Override
  public void aggregate(int from, int to) {
    reader.moveToRow(from);
    writer.moveToRow(to);

    // Each listed vector of the target row gets an extra reference while the merger runs; a null
    // vector is skipped and released.
    for (var i = 0; i < acquiredVectors.length; i++) {
      acquiredVectors[i] = writer.readVector(vectorIndexes[i]);
      if (acquiredVectors[i] != null) {
        acquiredVectors[i].acquireReference();
      }
    }
    try {
      merger.accept(reader, writer);
    } finally {
      // References are released in finally, even if the merger throws, and slots are cleared so no
      // vector is held between calls.
      for (var i = 0; i < acquiredVectors.length; i++) {
        if (acquiredVectors[i] != null) {
          acquiredVectors[i].releaseReference();
          acquiredVectors[i] = null;
        }
      }
    }
  }

  @Override
  public void disaggregate(int from, int to) {
    throw new IllegalStateException("This binding does not support disaggregations");
  }

}
