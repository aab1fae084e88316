/*
 * Turns a stored sum column and count column into read-only average histories, computed on demand
 * per position. The static factory inspects the aggregated data type and picks one of five private
 * subclasses: one for scalar numbers and one per vector element kind. Each getDecoratedValue reads
 * the sum at a position, narrows the count through getCount, and wraps both in the matching
 * AvgFunction history. Nullness follows the sum column only, and writes or plain reads are refused
 * by the base class.
 */
package com.ixdaro.database.internal.agg.impl.history;

import com.ixdaro.database.internal.agg.impl.AReadOnlyDecoratedArray;
import com.ixdaro.tech.aggregation.api.history.IHistory;
import com.ixdaro.tech.aggregation.internal.impl.AvgFunction;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.internal.vectors.IInternalVector;

/**
 * {@link com.ixdaro.tech.chunks.internal.IDecoratedArray} implementing the avg function upon numbers and
 * int, long, float and double arrays, performed on aggregated data.
 */
public abstract class AAverageDecoratedArray extends AReadOnlyDecoratedArray {

  /** Reads sum value. */
  final protected IPositionalReader sumColumn;
  /** Reads count value. */
  final protected IPositionalReader countColumn;

  /**
   * @param sumColumn sum reader.
   * @param countColumn count reader.
   * @param dataType the data type of the aggregated values.
   *
   * @return DecoratedArray aggregate as an average.
   */
  public static AAverageDecoratedArray getAverageDecoratedArray(IPositionalReader sumColumn, IPositionalReader countColumn, int dataType) {
    // The physical type drives the scalar branch and the content type drives the array branch, so
    // all three are derived up front.
    final boolean isArray = Types.isArray(dataType);
    final int physicalType = Types.getPhysicalType(dataType);
    final int contentType = Types.getContentType(dataType);

    // An array whose content type matches none of the four cases falls out of the switch to the
    // exception below, just like an unlisted scalar type.
    if (isArray) {
      switch (contentType) {
        case 48:
          return new IntArrayAverageDecoratedArray(sumColumn, countColumn);
        case 64:
          return new LongArrayAverageDecoratedArray(sumColumn, countColumn);
        case 80:
          return new FloatArrayAverageDecoratedArray(sumColumn, countColumn);
        case 96:
          return new DoubleArrayAverageDecoratedArray(sumColumn, countColumn);
      }
    } else {
      // All five listed physical types share one subclass, because the sum is read as a Number and
      // converted to double.
      if (
          physicalType == 96
              || physicalType == 80
              || physicalType == 48
              || physicalType == 64
              || physicalType == 128
      ) {
        return new NumberAverageDecoratedArray(sumColumn, countColumn);
      }
    }

    // Reached for any array content type or scalar physical type not listed above.
    throw new IllegalArgumentException("Unsupported data type: " + Types.toString(dataType));
  }

  protected AAverageDecoratedArray(IPositionalReader sumColumn, IPositionalReader countColumn) {
    this.sumColumn = sumColumn;
    this.countColumn = countColumn;
  }

  @Override
  public boolean isNull(final int position) {
    // The count column is never consulted here, so a non-null sum yields a history whatever the
    // count holds.
    return sumColumn.isNull(position);
  }

  protected int getCount(final int position) {
    // The count is read as a long and narrowed by a cast, which keeps only its low 32 bits.
    return (int) this.countColumn.readLong(position);
  }

  /**
   * Number decorated history.
   */
  private static class NumberAverageDecoratedArray extends AAverageDecoratedArray {
    public NumberAverageDecoratedArray(IPositionalReader sumReader, IPositionalReader countReader) {
      super(sumReader, countReader);
    }

    @Override
    public IHistory getDecoratedValue(final int position) {
      // Any Number subtype works here, so the boxed sum needs no per-type handling before becoming
      // a double.
      final double sum = ((Number) sumColumn.read(position)).doubleValue();
      return new AvgFunction.NumberHistory(getCount(position), sum);
    }
  }

  /**
   * Long array decorated history.
   */
  private static class LongArrayAverageDecoratedArray extends AAverageDecoratedArray {
    public LongArrayAverageDecoratedArray(IPositionalReader sumReader, IPositionalReader countReader) {
      super(sumReader, countReader);
    }

    @Override
    public IHistory getDecoratedValue(final int position) {
      // The sum at this position must be an IInternalVector, otherwise the cast throws
      // ClassCastException; the same holds in the other vector variants.
      IInternalVector sum = (IInternalVector) sumColumn.read(position);
      return new AvgFunction.LongVectorHistory(getCount(position), sum);
    }
  }

  /**
   * Double array decorated history.
   */
  private static class DoubleArrayAverageDecoratedArray extends AAverageDecoratedArray {
    public DoubleArrayAverageDecoratedArray(IPositionalReader sumReader, IPositionalReader countReader) {
      super(sumReader, countReader);
    }

    @Override
    public IHistory getDecoratedValue(final int position) {
      IInternalVector sum = (IInternalVector) sumColumn.read(position);
      return new AvgFunction.DoubleVectorHistory(getCount(position), sum);
    }
  }

  /**
   * Int array decorated history.
   */
  private static class IntArrayAverageDecoratedArray extends AAverageDecoratedArray {
    public IntArrayAverageDecoratedArray(IPositionalReader sumReader, IPositionalReader countReader) {
      super(sumReader, countReader);
    }

    @Override
    public IHistory getDecoratedValue(final int position) {
      IInternalVector sum = (IInternalVector) sumColumn.read(position);
      return new AvgFunction.IntegerVectorHistory(getCount(position), sum);
    }
  }

  /**
   * Float array decorated history.
   */
  private static class FloatArrayAverageDecoratedArray extends AAverageDecoratedArray {
    public FloatArrayAverageDecoratedArray(IPositionalReader sumReader, IPositionalReader countReader) {
      super(sumReader, countReader);
    }

    @Override
    public IHistory getDecoratedValue(final int position) {
      IInternalVector sum = (IInternalVector) sumColumn.read(position);
      return new AvgFunction.FloatVectorHistory(getCount(position), sum);
    }
  }

}
