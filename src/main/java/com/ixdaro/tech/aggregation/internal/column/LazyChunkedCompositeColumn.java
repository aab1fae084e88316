/*
 * A lazily chunked column whose chunks hold the composite buffers of a user-defined aggregation;
 * reads return the value the aggregation's terminate function computes from a row's buffer. The
 * constructor derives the chunk factory, per-buffer default values and vector settings from the
 * aggregation. writeExternal stores the aggregation, data type and evaluator after the parent's
 * state, and readExternal restores them in that order before rebuilding the defaults and vector
 * settings. Cursors, chunk access and copy work on the raw buffers, while read and the typed
 * readers go through terminate.
 */
package com.ixdaro.tech.aggregation.internal.column;

import com.ixdaro.tech.aggregation.api.udaf.IUserDefinedAggregation;
import com.ixdaro.tech.aggregation.internal.impl.AggregationChunkFactoryUtil;
import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.api.arrays.IArrayCursor;
import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkComposite;
import com.ixdaro.tech.chunks.internal.chunkset.impl.AColumnStore;
import com.ixdaro.tech.chunks.internal.chunkset.impl.CompositeColumnCursor;
import com.ixdaro.tech.chunks.internal.column.ICompositeColumn;
import com.ixdaro.tech.chunks.internal.column.ICompositeColumnCursor;
import com.ixdaro.tech.chunks.internal.cursor.impl.ObjectArrayCursor;
import com.ixdaro.tech.chunks.internal.vectors.impl.Vectors;
import com.ixdaro.tech.core.api.function.SerializableFunction;
import com.ixdaro.tech.core.internal.util.ArrayUtil;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class LazyChunkedCompositeColumn<K>
        extends LazyChunkedColumnWithAggregation<K>
        implements ICompositeColumn {

  protected static final IChunk<?>[] EMPTY_CHUNKS = ArrayUtil.genericArray(IChunk.class, 0);
  /**
   * Shadows the parent's field with the narrower user-defined type; the constructor sets both from
   * the same instance.
   */
  protected IUserDefinedAggregation aggregation;

  /**
   * Terminate function applied to a row's buffer by read.
   */
  protected SerializableFunction<IArrayReader, ?> evaluator;
  /**
   * Derived from the buffer types and rebuilt in readExternal instead of being stored.
   */
  protected transient IPositionalReader defaultValues;
  protected transient IAllocationSettings[] vectorSettings;

  public LazyChunkedCompositeColumn() {
    super();
  }

  public LazyChunkedCompositeColumn(final IUserDefinedAggregation aggregation,
                                    final int chunkSize,
                                    final boolean isTransient,
                                    final IAllocationSettings allocationSettings) {
    super(aggregation, chunkSize, isTransient, allocationSettings);
    this.aggregation = aggregation;
    this.evaluator = aggregation.getTerminateFunction();
    this.defaultValues =
            AColumnStore.createDefaultValues(this.aggregation.getBufferTypes());
    // Built eagerly here, so the parent's lazy getOrCreateChunkFactory finds it already set.
    createChunkFactory();
    createVectorSettings();
  }

  protected void createChunkFactory() {
    this.chunkFactory = AggregationChunkFactoryUtil.getChunkFactory(this.aggregation, this.isTransient, this.allocationSettings);
  }

  protected void createVectorSettings() {
    final int[] bufferTypes = this.aggregation.getBufferTypes();
    this.vectorSettings = new IAllocationSettings[bufferTypes.length];
    for (int i = 0; i < bufferTypes.length; i++) {
      final int type = bufferTypes[i];
      // Only array-typed buffers get vector allocation settings; with two buffers where only the
      // second is an array type, index 0 stays null.
      if (Types.isArray(type)) {
        this.vectorSettings[i] = Vectors.getDefaultAllocationSettings(Types.getContentType(type));
      }
    }
  }

  @Override
  protected IChunk<K>[] createChunkArray(final int numChunks) {
    return ArrayUtil.genericArray(IChunk.class, numChunks);
  }

  @SuppressWarnings("unchecked")
  @Override
  protected IChunk<K>[] getEmptyChunkArray() {
    // One zero-length array is shared by all instances; the unchecked cast cannot produce a
    // wrongly typed element because the array holds none.
    return (IChunk<K>[]) EMPTY_CHUNKS;
  }

  @Override
  public void writeExternal(final ObjectOutput out) throws IOException {
    super.writeExternal(out);
    out.writeObject(this.aggregation);
    // The data type is written again after the aggregation, and readExternal must read these three
    // values back in exactly this order.
    out.writeInt(this.dataType);
    out.writeObject(this.evaluator);
  }

  @Override
  public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
    super.readExternal(in);
    this.aggregation = (IUserDefinedAggregation) in.readObject();
    this.dataType = in.readInt();
    this.evaluator = (SerializableFunction<IArrayReader, ?>) in.readObject();
    // Rebuilt from the restored aggregation's buffer types, so the aggregation has to be read
    // first.
    this.defaultValues =
            AColumnStore.createDefaultValues(this.aggregation.getBufferTypes());
    createVectorSettings();
  }

  @Override
  public K read(final int row) {
    // The mask gives the offset inside the chunk: if chunkMask is 255, row 600 maps to offset 88
    // of the chunk that chunkId returns.
    final IArrayReader r = (IArrayReader) getReadableChunk(chunkId(row)).read(row & this.chunkMask);
    // A missing buffer yields null without calling the terminate function.
    if (r == null) {
      return null;
    } else {
      final K result = (K) evaluator.apply(r);
      // Checked only with assertions enabled: terminate must return a new object, not the buffer
      // reader it was given.
      assert result != r : "The final result of an UDAF cannot be the aggregation buffer";
      return result;
    }
  }

  @Override
  public int readInt(final int row) {
    // Typed reads unbox the terminated value, so a null result throws NullPointerException and a
    // value of another boxed type throws ClassCastException.
    return (Integer) read(row);
  }

  @Override
  public long readLong(final int row) {
    return (Long) read(row);
  }

  @Override
  public float readFloat(final int row) {
    return (Float) read(row);
  }

  @Override
  public double readDouble(final int row) {
    return (Double) read(row);
  }

  @Override
  public boolean readBoolean(final int row) {
    return (Boolean) read(row);
  }

  @Override
  public boolean isNull(final int row) {
    // Decided by the terminated value, so a present buffer whose terminate returns null also
    // counts as null, and each call runs terminate in full.
    return read(row) == null;
  }

  @Override
  public ICompositeColumnCursor createCursor() {
    // The cursor receives the defaults and vector settings computed from the buffer types, so both
    // must be set first, by the constructor or by readExternal.
    return new CompositeColumnCursor(this, this.isTransient, this.vectorSettings, this.chunkMask, defaultValues);
  }

  @SuppressWarnings("unchecked")
  @Override
  public IChunkComposite getChunk(final int row) {
    // The cast requires the chunk factory to produce composite chunks.
    return (IChunkComposite) getWritableChunk(chunkId(row));
  }

  @Override
  public void copy(final int row, final IPositionalReader value) {
    final IChunkComposite chunk = getChunk(row);
    // Copies a whole buffer into the row's slot, using the same in-chunk offset as read.
    chunk.copy(row & this.chunkMask, value);
  }

  @Override
  public IArrayCursor createArrayCursor() {
    return new ObjectArrayCursor(this);
  }
}
