/*
 * Gives a vector a fixed window of length values starting at position inside one block, and turns
 * each vector operation into a call on that block with the window's offset added. Element reads
 * and writes first validate the index and then go through getBlock, which flags ActiveCollector
 * that fencing is needed before handing out the block. Bulk operations such as fill, scale,
 * divide, translate, top/bottom k, quantiles and hash pass position and length, so the block works
 * on just this range. Sub-vectors share the same block through createVector, and sums and variance
 * are computed here by reading the block element by element. Serialization writes an on-heap copy
 * instead of the block-backed vector.
 */
package com.ixdaro.tech.chunks.internal.vectors.block.impl;

import com.ixdaro.tech.chunks.api.vectors.IRandomAccessVector;
import com.ixdaro.tech.chunks.api.vectors.impl.AVector;
import com.ixdaro.tech.chunks.api.vectors.impl.EmptyVector;
import com.ixdaro.tech.chunks.api.vectors.util.IPrimitiveIterator;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.chunks.internal.vectors.IInternalVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlock;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.core.internal.index.Bits;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatisticBuilder;
import com.ixdaro.tech.observability.internal.memory.DefaultMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import java.io.ObjectStreamException;

/**
 * Abstract implementation of a {@link IBlockVector} that never changes of block.
 *
 * @param <B> the type of block used by this type of vector.
 *
 */
public abstract class AFixedBlockVector<B extends IBlock> extends AVector implements
    IBlockVector<B>, IRandomAccessVector, IInternalVector {

  private static final long serialVersionUID = 60104L;
  /** Block holding the data of this vector. */
  protected final B block;
  /** Index of the first element of this vector in {@link #block}. */
  protected final int position;
  /** Size of this vector. */
  protected final int length;
  /** Transient object used to force the fencing of the holding block. */
  protected final transient Object fence = ActiveCollector.INSTANCE.acquireFence();

  /**
   * Main constructor of a {@link AFixedBlockVector block vector}.
   *
   * @param block the underlying block
   * @param position the position of the vector in the block
   * @param length the length of the vector
   */
  protected AFixedBlockVector(final B block, final int position, final int length) {
    // The three fields are final, so the vector never moves to another block or offset. The fence
    // field is initialised from ActiveCollector before this body runs, because Java runs field
    // initialisers first.
    this.block = block;
    this.length = length;
    this.position = position;
  }

  @Override
  public void collect() {
    // Nothing to do. Vectors can not be collected directly but only by collecting their underlying
    // blocks.
  }

  /**
   * Packs the block id and the in-block offset into one long with Bits.pack, so two vectors over
   * the same block and offset report the same position value.
   */
  @Override
  public long getPosition() {
    return Bits.pack(this.block.getId(), this.position);
  }

  /**
   * None of the fields ever change, so the volatile variant can return the same packed value as
   * the plain one.
   */
  @Override
  public long getPositionVolatile() {
    return getPosition();
  }

  @Override
  public void acquireReference() {
    // Does nothing, the block collection is globally managed
  }

  @Override
  public void releaseReference() {
    // Does nothing, the block collection is globally managed
  }

  /**
   * Each read, write and bulk operation in this class reaches the block through here, so
   * ActiveCollector is told fencing is needed before the block is used; reading this.block
   * directly would skip that signal.
   */
  @Override
  public B getBlock() {
    ActiveCollector.needsFencing(true);
    return this.block;
  }

  @Override
  public B getBlockVolatile() {
    return getBlock();
  }

  @Override
  public int size() {
    return this.length;
  }

  /**
   * Component type and binding id come from the block, so every vector carved from one block
   * reports the same values.
   */
  @Override
  public int getComponentType() {
    return this.block.getComponentType();
  }

  @Override
  public int getBindingId() {
    return this.block.getBlockBindingId();
  }

  /**
   * checkIndex validates the index against this vector before it is shifted by position, so the
   * index cannot be used to reach a neighbouring vector's values in the shared block. For example,
   * with position 10 and length 5, index 3 reads block slot 13.
   */
  @Override
  public Object read(final int index) {
    checkIndex(index);
    final B currentBlock = getBlock();
    return currentBlock.read(this.position + index);
  }

  @Override
  public double readDouble(final int index) {
    checkIndex(index);
    final B currentBlock = getBlock();
    return currentBlock.readDouble(this.position + index);
  }

  @Override
  public float readFloat(final int index) {
    checkIndex(index);
    final B currentBlock = getBlock();
    return currentBlock.readFloat(this.position + index);
  }

  @Override
  public long readLong(final int index) {
    checkIndex(index);
    final B currentBlock = getBlock();
    return currentBlock.readLong(this.position + index);
  }

  @Override
  public int readInt(final int index) {
    checkIndex(index);
    final B currentBlock = getBlock();
    return currentBlock.readInt(this.position + index);
  }

  /**
   * Writes follow the same pattern as reads: validate the index first, then write at position plus
   * index in the block.
   */
  @Override
  public void write(final int index, final Object value) {
    checkIndex(index);
    final B currentBlock = getBlock();
    currentBlock.write(this.position + index, value);
  }

  @Override
  public void writeDouble(final int index, final double value) {
    checkIndex(index);
    final B currentBlock = getBlock();
    currentBlock.writeDouble(this.position + index, value);

  }

  @Override
  public void writeFloat(final int index, final float value) {
    checkIndex(index);
    final B currentBlock = getBlock();
    currentBlock.writeFloat(this.position + index, value);
  }

  @Override
  public void writeLong(final int index, final long value) {
    checkIndex(index);
    final B currentBlock = getBlock();
    currentBlock.writeLong(this.position + index, value);
  }

  @Override
  public void writeInt(final int index, final int value) {
    checkIndex(index);
    final B currentBlock = getBlock();
    currentBlock.writeInt(this.position + index, value);
  }

  /**
   * No length is passed to transfer, so the destination array's size bounds the copy.
   * checkIndex(0, dst.length) checks that range against this vector before the block copies from
   * position onward.
   */
  @Override
  public void copyTo(final double[] dst) {
    checkIndex(0, dst.length);

    final B currentBlock = getBlock();
    currentBlock.transfer(this.position, dst);
  }

  @Override
  public void copyTo(final float[] dst) {
    checkIndex(0, dst.length);

    final B currentBlock = getBlock();
    currentBlock.transfer(this.position, dst);
  }

  @Override
  public void copyTo(final long[] dst) {
    checkIndex(0, dst.length);

    final B currentBlock = getBlock();
    currentBlock.transfer(this.position, dst);
  }

  @Override
  public void copyTo(final int[] dst) {
    checkIndex(0, dst.length);
    final B currentBlock = getBlock();
    currentBlock.transfer(this.position, dst);
  }

  /**
   * checkIndex(0, src.length) runs before the block writes from position, so an array longer than
   * this vector fails before any value is written.
   */
  @Override
  public void copyFrom(final double[] src) {
    checkIndex(0, src.length);

    final B currentBlock = getBlock();
    currentBlock.write(this.position, src);
  }

  @Override
  public void copyFrom(final float[] src) {
    checkIndex(0, src.length);

    final B currentBlock = getBlock();
    currentBlock.write(this.position, src);
  }

  @Override
  public void copyFrom(final long[] src) {
    checkIndex(0, src.length);

    final B currentBlock = getBlock();
    currentBlock.write(this.position, src);
  }

  @Override
  public void copyFrom(final int[] src) {
    checkIndex(0, src.length);

    final B currentBlock = getBlock();
    currentBlock.write(this.position, src);
  }

  /**
   * Whole-vector transforms need no index check, because they always pass this vector's own
   * position and length and the block touches only that window.
   */
  @Override
  public void fillDouble(final double value) {
    final B currentBlock = getBlock();
    currentBlock.fillDouble(this.position, this.length, value);
  }

  @Override
  public void fillFloat(final float value) {
    final B currentBlock = getBlock();
    currentBlock.fillFloat(this.position, this.length, value);
  }

  @Override
  public void fillLong(final long value) {
    final B currentBlock = getBlock();
    currentBlock.fillLong(this.position, this.length, value);
  }

  @Override
  public void fillInt(final int value) {
    final B currentBlock = getBlock();
    currentBlock.fillInt(this.position, this.length, value);
  }

  @Override
  public void scale(final double value) {
    final B currentBlock = getBlock();
    currentBlock.scale(this.position, this.length, value);
  }

  @Override
  public void scale(final float value) {
    final B currentBlock = getBlock();
    currentBlock.scale(this.position, this.length, value);
  }

  @Override
  public void scale(final long value) {
    final B currentBlock = getBlock();
    currentBlock.scale(this.position, this.length, value);
  }

  @Override
  public void scale(final int value) {
    final B currentBlock = getBlock();
    currentBlock.scale(this.position, this.length, value);
  }

  @Override
  public void divide(final long value) {
    final B currentBlock = getBlock();
    currentBlock.divide(this.position, this.length, value);
  }

  @Override
  public void divide(final int value) {
    final B currentBlock = getBlock();
    currentBlock.divide(this.position, this.length, value);
  }

  @Override
  public void translate(final double value) {
    final B currentBlock = getBlock();
    currentBlock.translate(this.position, this.length, value);
  }

  @Override
  public void translate(final float value) {
    final B currentBlock = getBlock();
    currentBlock.translate(this.position, this.length, value);
  }

  @Override
  public void translate(final long value) {
    final B currentBlock = getBlock();
    currentBlock.translate(this.position, this.length, value);
  }

  @Override
  public void translate(final int value) {
    final B currentBlock = getBlock();
    currentBlock.translate(this.position, this.length, value);
  }

  /**
   * A k of 0 returns an empty vector of the same component type without touching the block.
   * Otherwise k - 1 must pass as an index, so with length 4 a k of 4 is accepted and a k of 5 is
   * refused before the block is asked.
   */
  @Override
  public IPrimitiveIterator topK(final int k) {
    if (k == 0) {
      return (IPrimitiveIterator) EmptyVector.emptyVector(getComponentType());
    }
    checkIndex(k - 1);
    final B currentBlock = getBlock();
    return currentBlock.topK(this.position, this.length, k);
  }

  @Override
  public IPrimitiveIterator bottomK(final int k) {
    if (k == 0) {
      return (IPrimitiveIterator) EmptyVector.emptyVector(getComponentType());
    }
    checkIndex(k - 1);
    final B currentBlock = getBlock();
    return currentBlock.bottomK(this.position, this.length, k);
  }

  /**
   * A k of 0 returns an empty array without touching the block.
   */
  @Override
  public int[] topKIndices(final int k) {
    if (k == 0) {
      return new int[0];
    }
    final B currentBlock = getBlock();
    return currentBlock.topKIndices(this.position, this.length, k);
  }

  @Override
  public int[] bottomKIndices(final int k) {
    if (k == 0) {
      return new int[0];
    }
    final B currentBlock = getBlock();
    return currentBlock.bottomKIndices(this.position, this.length, k);
  }

  /**
   * Fencing is flagged first, even for the empty case that never calls getBlock. The new vector
   * shares this block at offset position + start, so writes through it change this vector too. For
   * example, position 10, start 2 and length 3 cover block slots 12 to 14.
   */
  @Override
  public IRandomAccessVector subVector(final int start, final int length) {
    ActiveCollector.needsFencing(true);
    if (length == 0) {
      return EmptyVector.emptyVector(getComponentType());
    }
    checkIndex(start, length);
    final B currentBlock = getBlock();
    return createVector(currentBlock, this.position + start, length);
  }

  /**
   * Block-backed storage already gives random access, so the vector returns itself.
   */
  @Override
  public IRandomAccessVector toRandomAccessVector() {
    return this;
  }

  /**
   * Equality is left to AVector, while hashCode is computed by the block over this vector's
   * window.
   */
  @Override
  public boolean equals(final Object o) {
    return super.equals(o);
  }

  @Override
  public int hashCode() {
    final B currentBlock = getBlock();
    return currentBlock.hashCode(this.position, this.length);
  }

  /**
   * Creates a new {@code AFixedBlockVector} backed by the given block.
   *
   * @param block the block where the new vector finds its data.
   * @param position index where to read the data in the block
   * @param length size of the new vector
   * @return the newly created vector
   */
  protected abstract AFixedBlockVector<B> createVector(B block, int position, int length);

  /**
   * Each sum reads the block one element at a time in index order and returns zero for an empty
   * vector. The int and long variants wrap on overflow, as Java integer arithmetic does.
   */
  @Override
  public double sumDouble() {
    final B currentBlock = getBlock();
    double sum = 0.;
    for (int i = 0; i < this.length; i++) {
      sum += currentBlock.readDouble(this.position + i);
    }
    return sum;
  }

  @Override
  public float sumFloat() {
    final B currentBlock = getBlock();
    float sum = 0f;
    for (int i = 0; i < this.length; i++) {
      sum += currentBlock.readFloat(this.position + i);
    }
    return sum;
  }

  @Override
  public long sumLong() {
    final B currentBlock = getBlock();
    long sum = 0;
    for (int i = 0; i < this.length; i++) {
      sum += currentBlock.readLong(this.position + i);
    }
    return sum;
  }

  @Override
  public int sumInt() {
    final B currentBlock = getBlock();
    int sum = 0;
    for (int i = 0; i < this.length; i++) {
      sum += currentBlock.readInt(this.position + i);
    }
    return sum;
  }

  /**
   * Population variance is computed as the mean of squares minus the square of the mean. For
   * values 1 and 3 the squares sum to 10, 10 / 2 = 5, the average is 2, so the result is 5 - 4 =
   * 1. For length 0, 0.0 / 0 gives NaN.
   */
  @Override
  public double variance() {
    final B currentBlock = getBlock();
    final double average = average();
    return squaredEuclideanDistance(currentBlock, this.position) / this.length - average * average;
  }

  /**
   * @param block the block holding the values of this vector
   * @param position the position where to read data in the block
   * @return the sum of the squares of the values of this vector
   */
  protected abstract double squaredEuclideanDistance(B block, int position);

  /**
   * Quantiles are computed by the block over the window position to position + length.
   */
  @Override
  public double quantileDouble(final double r) {
    final B currentBlock = getBlock();
    return currentBlock.quantileDouble(this.position, this.length, r);
  }

  @Override
  public float quantileFloat(final double r) {
    final B currentBlock = getBlock();
    return currentBlock.quantileFloat(this.position, this.length, r);
  }

  @Override
  public long quantileLong(final double r) {
    final B currentBlock = getBlock();
    return currentBlock.quantileLong(this.position, this.length, r);
  }

  @Override
  public int quantileInt(final double r) {
    final B currentBlock = getBlock();
    return currentBlock.quantileInt(this.position, this.length, r);
  }

  @Override
  public int quantileIndex(final double r) {
    final B currentBlock = getBlock();
    return currentBlock.quantileIndex(this.position, this.length, r);
  }

  /**
   * Reports this vector's own footprint as the off-heap size of length elements of its component
   * type. The block's statistic is attached as a child only when the collector accepts the block
   * id.
   */
  @Override
  public AMemoryStatistic getMemoryStatistic(
      final IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
    final AMemoryStatisticBuilder<DefaultMemoryStatistic> builder =
        new DefaultMemoryStatistic.Builder()
            .withCreatorClasses(getClass())
            .withAttribute("vectorOffHeapFootPrint",
                AMemoryStatistic.arrayDirectFootPrint(getComponentType(), this.length));

    return blockIdsCollector.canVisit(this.block.getId())
        ? builder.withChild(AMemoryStatistic.checkType(this.block.getMemoryStatistic(blockIdsCollector)))
        .build()
        : builder.build();
  }

  /**
   * @return a clone of this vector.
   * @see #cloneOnHeap()
   */
  protected Object writeReplace() throws ObjectStreamException {
    // Java serialization calls writeReplace, so the stream receives the on-heap copy and the block
    // itself is never written.
    return cloneOnHeap();
  }

}
