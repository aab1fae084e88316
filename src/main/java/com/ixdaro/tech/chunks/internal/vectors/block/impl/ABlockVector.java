/*
 * Provides a fixed-length vector view onto a contiguous range inside a shared block, addressed by
 * a packed long that holds the block's id and the start offset in that block. Reads, writes and
 * bulk operations take a collector fence and load the block and the packed position with plain
 * reads. When the packed id matches the block's id, they use the offset directly; otherwise they
 * spin on volatile reads of both fields until the two agree, because update stores the block and
 * the position in two separate volatile writes. Reference counting ties the block range to this
 * view: the last release swaps in a tombstone and calls release on the old block with the vector's
 * length, and collect may hand the view to the allocator when its block is mostly garbage.
 */
package com.ixdaro.tech.chunks.internal.vectors.block.impl;

import com.ixdaro.tech.chunks.api.vectors.IRandomAccessVector;
import com.ixdaro.tech.chunks.api.vectors.impl.AVector;
import com.ixdaro.tech.chunks.api.vectors.impl.EmptyVector;
import com.ixdaro.tech.chunks.api.vectors.util.IPrimitiveIterator;
import com.ixdaro.tech.chunks.internal.impl.Chunks;
import com.ixdaro.tech.chunks.internal.memory.DiscardedDataException;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.chunks.internal.pool.impl.NamedThread;
import com.ixdaro.tech.chunks.internal.vectors.IInternalVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlock;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.impl.TombStoneBlock;
import com.ixdaro.tech.core.internal.index.Bits;
import com.ixdaro.tech.core.internal.util.EnvTest;
import com.ixdaro.tech.core.internal.util.UnsafeUtil;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatisticBuilder;
import com.ixdaro.tech.observability.internal.memory.DefaultMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import java.io.ObjectStreamException;

/**
 * Subclasses supply the typed element access, createVector and squaredEuclideanDistance. The rule
 * every method keeps is that the block is usable at the packed offset only when
 * Bits.unpack1(position) equals block.getId(); any mismatch sends the call to a slow path that
 * re-reads both fields.
 */
public abstract class ABlockVector<B extends IBlock> extends AVector
    implements IBlockVector<B>, IInternalVector {

  private static final long serialVersionUID = 60104L;

  /**
   * Plain field, so the fast paths read it cheaply; ordered access goes through
   * BLOCK_FIELD_OFFSET. After the final releaseReference it holds TombStoneBlock.INSTANCE, which
   * getBlock and getBlockVolatile turn into DiscardedDataException.
   */
  protected IBlock block;
  // The block id and the position in the block, packed together
  protected long position;
  /**
   * Element count of the view, fixed at construction; fills, scales, sums and hash codes all cover
   * exactly this many slots from the packed offset.
   */
  protected final int length;


  /**
   * Field offsets let the non-volatile block and position fields be read and written with volatile
   * semantics only where ordering matters, while the fast paths keep plain loads.
   */
  protected static final long BLOCK_FIELD_OFFSET =
      UnsafeUtil.getFieldOffset(ABlockVector.class, "block");
  protected static final long POSITION_FIELD_OFFSET =
      UnsafeUtil.getFieldOffset(ABlockVector.class, "position");

  /**
   * Packs the block's own id with the offset, so a freshly built vector passes validateBlock and
   * takes the fast path. The reference count starts at zero, so a caller must acquireReference
   * before the first releaseReference or that release throws.
   */
  protected ABlockVector(final B block, final int position, final int length) {
    this.block = block;
    this.length = length;
    this.position = Bits.pack(block.getId(), position);
  }

  @Override
  public long getPosition() {
    return position;
  }

  /**
   * Volatile counterpart of getPosition, used by the spin loops so that each iteration sees the
   * latest value stored by setPositionVolatile.
   */
  @Override
  public long getPositionVolatile() {
    return UnsafeUtil.getLongVolatile(this, POSITION_FIELD_OFFSET);
  }

  /**
   * Reads the block field with a plain load; a released vector holds the tombstone, so callers get
   * DiscardedDataException instead of a block whose space was given back.
   */
  @Override
  public B getBlock() {
    ActiveCollector.needsFencing(true);
    if (block instanceof TombStoneBlock) {
      throw new DiscardedDataException();
    }
    return (B) block;
  }

  /**
   * Count of holders of this view, changed only through atomic getAndAdd on REF_COUNT_FIELD_OFFSET
   * so that concurrent acquires and releases are never lost.
   */
  protected volatile int refCount;
  protected static final long REF_COUNT_FIELD_OFFSET =
      UnsafeUtil.getFieldOffset(ABlockVector.class, "refCount");

  @Override
  public void acquireReference() {
    assert block != TombStoneBlock.INSTANCE : "Acquiring an already released vector!";
    // The assert catches reuse after the count reached zero and the tombstone was installed; with
    // assertions off the increment still happens.
    UnsafeUtil.getAndAddInt(this, REF_COUNT_FIELD_OFFSET, 1);
  }

  @Override
  public void releaseReference() {
    // getAndAdd returns the count before the decrement, so the new count is that value minus one.
    // Example: after two acquires the count is 2; the first release leaves 1 and does nothing
    // else, the second leaves 0 and installs the tombstone, a third leaves -1 and throws.
    final int previousRefCount = UnsafeUtil.getAndAddInt(this, REF_COUNT_FIELD_OFFSET, -1);
    final int currentRefCount = previousRefCount - 1;
    if (currentRefCount == 0) {
      final IBlock oldBlock;
      // The swap happens under the same monitor that collect holds while it reallocates, so a
      // reallocation cannot replace the block between reading the old block here and installing
      // the tombstone.
      synchronized (this) {
        oldBlock = block;
        block = TombStoneBlock.INSTANCE;
      }
      assert oldBlock != TombStoneBlock.INSTANCE : "Releasing an already released vector!";
      // The old block is released outside the monitor with the vector's length, so the block can
      // account for the space this view occupied.
      oldBlock.release(size());
      return;
    }
    // A negative count means a release without a matching acquire; it is reported as an
    // IllegalStateException.
    if (currentRefCount < 0) {
      throw new IllegalStateException("Releasing a vector that is never acquired!");
    }

  }

  public int getRefCount() {
    // Exposes the raw count only to tests, guarded by EnvTest.ensureCalledWithinTests.
    EnvTest.ensureCalledWithinTests();
    return this.refCount;
  }

  @Override
  public void collect() {
    // Cheap check without the lock first, so the common case of a healthy or dead block returns
    // without synchronizing.
    final IBlock blockBeforeSync = getBlockOrTombStoneVolatile();
    if (blockBeforeSync.isDead() || !blockBeforeSync.isMostlyGarbage()) {
      return;
    } else {
      // The block may have been replaced or tombstoned between the unlocked check and taking the
      // monitor, so the condition is tested again on the field read under the lock.
      synchronized (this) {
        final IBlock blockAfterSync = block;
        if (!blockAfterSync.isDead() && blockAfterSync.isMostlyGarbage()) {
          // The allocator is chosen from the current block's allocation settings and is given this
          // vector to move; the lock is held throughout, so releaseReference cannot tombstone the
          // block while this runs.
          Chunks.allocator()
              .getVectorAllocator(blockAfterSync.getAllocationSettings())
              .reallocateVector(this);
        }
      }
    }

  }

  @Override
  public B getBlockVolatile() {
    ActiveCollector.needsFencing(true);
    // Same tombstone check as getBlock, but with a volatile read, so the spin loops see a block
    // installed by setBlockVolatile on another thread.
    final IBlock volatileBlock = getBlockOrTombStoneVolatile();
    if (volatileBlock instanceof TombStoneBlock) {
      throw new DiscardedDataException();
    }
    return (B) volatileBlock;
  }

  protected IBlock getBlockOrTombStoneVolatile() {
    // Returns the tombstone as-is, unlike getBlockVolatile; collect needs this because it must
    // handle a released vector without throwing.
    return (IBlock) UnsafeUtil.getObjectVolatile(this, BLOCK_FIELD_OFFSET);
  }

  /**
   * Together with setBlockVolatile this is how a vector is pointed at new storage; readers
   * tolerate seeing only one of the two stores because the ids will not match until both land.
   */
  public void setPositionVolatile(final long pos) {
    UnsafeUtil.putLongVolatile(this, POSITION_FIELD_OFFSET, pos);
  }

  public void setBlockVolatile(final B block) {
    UnsafeUtil.putObjectVolatile(this, BLOCK_FIELD_OFFSET, block);
  }

  // Meta info

  @Override
  public int size() {
    return this.length;
  }

  @Override
  public int getComponentType() {
    return this.block.getComponentType();
  }

  @Override
  public int getBindingId() {
    return this.block.getBlockBindingId();
  }

  /**
   * True when the block's id equals the id half of the packed position. Example: for a position
   * built by Bits.pack(7, 120), a block with id 7 validates and any other id does not.
   */
  public static boolean validateBlock(final IBlock block, final long position) {
    return block.getId() == Bits.unpack1(position);
  }

  /**
   * Extracts the offset half of a packed position; for Bits.pack(7, 120) this gives 120.
   */
  public static int getBlockPosition(final long vectorPosition) {
    return Bits.unpack2(vectorPosition);
  }

  // Access

  public void update(final ABlockVector<B> v) {
    // Uses v.getBlock, so a released source throws before anything is written here. The block is
    // stored first and the position second; a concurrent reader that sees the new block with the
    // old position finds mismatched ids and spins until the position store is visible.
    setBlockVolatile(v.getBlock());
    // Rebuilds the packed value from the source's block id and the offset half of its position, so
    // the stored id matches the block stored just above.
    setPositionVolatile(Bits.pack(v.block.getId(), Bits.unpack2(v.position)));
  }

  @Override
  public Object read(int index) {
    // The fence is released in the finally block, so an index failure or DiscardedDataException
    // still gives it back.
    var fence = acquireFence();
    try {
      checkIndex(index);
      var vectorBlock = this.getBlock();
      var pos = this.position;
      var id = vectorBlock.getId();
      var posId = Bits.unpack1(pos);

      // A mismatch means the block and position were read in the middle of an update; the slow
      // path re-reads both with volatile loads until they agree.
      if (id != posId) {
        return slowRead(index);
      }

      var positionInBlock = Bits.unpack2(pos);
      // The view's index is relative to its own start, so the block slot is offset plus index.
      // Example: a vector starting at 100 reads index 5 from block slot 105.
      return vectorBlock.read(positionInBlock + index);
    } finally {
      releaseFence(fence);
    }
  }

  @Override
  public void write(int index, Object value) {
    var fence = acquireFence();
    try {
      // The index is checked before the block is touched, so an out-of-range write never reaches
      // the block.
      checkIndex(index);
      var vectorBlock = this.getBlock();
      var pos = this.position;
      var id = vectorBlock.getId();
      var posId = Bits.unpack1(pos);

      if (id != posId) {
        // Same retry as read: the write must land in whichever block the position currently refers
        // to, never in a block paired with a stale offset.
        slowWrite(index, value);
        return;
      }

      var positionInBlock = Bits.unpack2(pos);
      vectorBlock.write(positionInBlock + index, value);
    } finally {
      releaseFence(fence);
    }
  }

  /**
   * The loop body is empty because the work is done in the condition: each pass reloads the block
   * and the position volatilely and stops once their ids agree. getBlockVolatile throws if the
   * vector was released meanwhile, which ends the loop.
   */
  private Object slowRead(final int index) {
    B vectorBlock;
    long pos;
    while (!validateBlock(vectorBlock = this.getBlockVolatile(), pos = this.getPositionVolatile())) {
      // Empty cycle on purpose
    }
    final int positionInBlock = Bits.unpack2(pos);
    return vectorBlock.read(positionInBlock + index);
  }


  /**
   * Protected so subclasses can route their typed fast paths here on an id mismatch; like the
   * other slow helpers, it relies on the caller already holding the fence.
   */
  protected final int slowReadInt(final int index) {
    B vectorBlock;
    long pos;
    while (!validateBlock(vectorBlock = this.getBlockVolatile(), pos = this.getPositionVolatile())) {
      // Empty cycle on purpose
    }
    final int positionInBlock = Bits.unpack2(pos);
    return vectorBlock.readInt(positionInBlock + index);
  }

  protected final long slowReadLong(final int index) {
    B vectorBlock;
    long pos;
    while (!validateBlock(vectorBlock = this.getBlockVolatile(), pos = this.getPositionVolatile())) {
      // Empty cycle on purpose
    }
    final int positionInBlock = Bits.unpack2(pos);
    return vectorBlock.readLong(positionInBlock + index);
  }

  protected final float slowReadFloat(final int index) {
    B vectorBlock;
    long pos;
    while (!validateBlock(vectorBlock = this.getBlockVolatile(), pos = this.getPositionVolatile())) {
      // Empty cycle on purpose
    }
    final int positionInBlock = Bits.unpack2(pos);
    return vectorBlock.readFloat(positionInBlock + index);
  }

  protected final double slowReadDouble(final int index) {
    B vectorBlock;
    long pos;
    while (!validateBlock(vectorBlock = this.getBlockVolatile(), pos = this.getPositionVolatile())) {
      // Empty cycle on purpose
    }
    final int positionInBlock = Bits.unpack2(pos);
    return vectorBlock.readDouble(positionInBlock + index);
  }

  private void slowWrite(final int index, final Object value) {
    B vectorBlock;
    long pos;
    while (!validateBlock(vectorBlock = this.getBlockVolatile(), pos = this.getPositionVolatile())) {
      // Empty cycle on purpose
    }
    final int positionInBlock = Bits.unpack2(pos);
    vectorBlock.write(positionInBlock + index, value);
  }

  /**
   * Writes the whole source array from the start of the view, so there is no index argument; src
   * is handed to the block as-is.
   */
  protected final void slowWriteInt(final int[] src) {
    B vectorBlock;
    long pos;
    while (!validateBlock(vectorBlock = this.getBlockVolatile(), pos = this.getPositionVolatile())) {
      // Empty cycle on purpose
    }
    final int positionInBlock = Bits.unpack2(pos);
    vectorBlock.write(positionInBlock, src);
  }

  protected final void slowWriteInt(final int index, final int value) {
    B vectorBlock;
    long pos;
    while (!validateBlock(vectorBlock = this.getBlockVolatile(), pos = this.getPositionVolatile())) {
      // Empty cycle on purpose
    }
    final int positionInBlock = Bits.unpack2(pos);
    vectorBlock.writeInt(positionInBlock + index, value);
  }

  protected final void slowWriteLong(final int index, final long value) {
    B vectorBlock;
    long pos;
    while (!validateBlock(vectorBlock = this.getBlockVolatile(), pos = this.getPositionVolatile())) {
      // Empty cycle on purpose
    }
    final int positionInBlock = Bits.unpack2(pos);
    vectorBlock.writeLong(positionInBlock + index, value);
  }

  protected final void slowWriteLong(final long[] src) {
    B vectorBlock;
    long pos;
    while (!validateBlock(vectorBlock = this.getBlockVolatile(), pos = this.getPositionVolatile())) {
      // Empty cycle on purpose
    }
    final int positionInBlock = Bits.unpack2(pos);
    vectorBlock.write(positionInBlock, src);
  }

  protected final void slowWriteFloat(final float[] src) {
    B vectorBlock;
    long pos;
    while (!validateBlock(vectorBlock = this.getBlockVolatile(), pos = this.getPositionVolatile())) {
      // Empty cycle on purpose
    }
    final int positionInBlock = Bits.unpack2(pos);
    vectorBlock.write(positionInBlock, src);
  }

  protected final void slowWriteFloat(final int index, final float value) {
    B vectorBlock;
    long pos;
    while (!validateBlock(vectorBlock = this.getBlockVolatile(), pos = this.getPositionVolatile())) {
      // Empty cycle on purpose
    }
    final int positionInBlock = Bits.unpack2(pos);
    vectorBlock.writeFloat(positionInBlock + index, value);
  }

  protected final void slowWriteDouble(final double[] src) {
    B vectorBlock;
    long pos;
    while (!validateBlock(vectorBlock = this.getBlockVolatile(), pos = this.getPositionVolatile())) {
      // Empty cycle on purpose
    }
    final int positionInBlock = Bits.unpack2(pos);
    vectorBlock.write(positionInBlock, src);
  }

  protected final void slowWriteDouble(final int index, final double value) {
    B vectorBlock;
    long pos;
    while (!validateBlock(vectorBlock = this.getBlockVolatile(), pos = this.getPositionVolatile())) {
      // Empty cycle on purpose
    }
    final int positionInBlock = Bits.unpack2(pos);
    vectorBlock.writeDouble(positionInBlock + index, value);
  }

  /**
   * Copies out of the block from the view's start into dst; how many elements are copied is
   * decided by the block's transfer method.
   */
  protected final void slowTransferInt(final int[] dst) {
    B vectorBlock;
    long pos;
    while (!validateBlock(vectorBlock = this.getBlockVolatile(), pos = this.getPositionVolatile())) {
      // Empty cycle on purpose
    }
    final int positionInBlock = Bits.unpack2(pos);
    vectorBlock.transfer(positionInBlock, dst);
  }

  protected final void slowTransferLong(final long[] dst) {
    B vectorBlock;
    long pos;
    while (!validateBlock(vectorBlock = this.getBlockVolatile(), pos = this.getPositionVolatile())) {
      // Empty cycle on purpose
    }
    final int positionInBlock = Bits.unpack2(pos);
    vectorBlock.transfer(positionInBlock, dst);
  }

  protected final void slowTransferFloat(final float[] dst) {
    B vectorBlock;
    long pos;
    while (!validateBlock(vectorBlock = this.getBlockVolatile(), pos = this.getPositionVolatile())) {
      // Empty cycle on purpose
    }
    final int positionInBlock = Bits.unpack2(pos);
    vectorBlock.transfer(positionInBlock, dst);
  }

  protected final void slowTransferDouble(final double[] dst) {
    B vectorBlock;
    long pos;
    while (!validateBlock(vectorBlock = this.getBlockVolatile(), pos = this.getPositionVolatile())) {
      // Empty cycle on purpose
    }
    final int positionInBlock = Bits.unpack2(pos);
    vectorBlock.transfer(positionInBlock, dst);
  }

  /**
   * Fills all length slots from the view's start in the block, not the whole block; other vectors
   * sharing the block are outside that range.
   */
  @Override
  public void fillInt(final int v) {
    var fence = acquireFence();
    try {
      var vectorBlock = this.getBlock();
      var pos = this.position;
      var id = vectorBlock.getId();
      var posId = Bits.unpack1(pos);

      if (id != posId) {
        slowFill(v);
        return;
      }

      var positionInBlock = Bits.unpack2(pos);
      vectorBlock.fillInt(positionInBlock, this.length, v);
    } finally {
      releaseFence(fence);
    }
  }

  @Override
  public void fillLong(final long v) {
    var fence = acquireFence();
    try {
      var vectorBlock = this.getBlock();
      var pos = this.position;
      var id = vectorBlock.getId();
      var posId = Bits.unpack1(pos);

      if (id != posId) {
        slowFill(v);
        return;
      }

      var positionInBlock = Bits.unpack2(pos);
      vectorBlock.fillLong(positionInBlock, this.length, v);
    } finally {
      releaseFence(fence);
    }
  }

  @Override
  public void fillFloat(final float v) {
    var fence = acquireFence();
    try {
      var vectorBlock = this.getBlock();
      var pos = this.position;
      var id = vectorBlock.getId();
      var posId = Bits.unpack1(pos);

      if (id != posId) {
        slowFill(v);
        return;
      }

      final int positionInBlock = Bits.unpack2(pos);
      vectorBlock.fillFloat(positionInBlock, this.length, v);
    } finally {
      releaseFence(fence);
    }
  }

  @Override
  public void fillDouble(final double v) {
    var fence = acquireFence();
    try {
      var vectorBlock = this.getBlock();
      var pos = this.position;
      var id = vectorBlock.getId();
      var posId = Bits.unpack1(pos);

      if (id != posId) {
        slowFill(v);
        return;
      }

      var positionInBlock = Bits.unpack2(pos);
      vectorBlock.fillDouble(positionInBlock, this.length, v);
    } finally {
      releaseFence(fence);
    }
  }

  /**
   * Typed overload chosen by the parameter type, so fillInt, fillLong, fillFloat and fillDouble
   * each reach the matching block fill method.
   */
  private void slowFill(final int v) {
    B vectorBlock;
    long pos;
    while (!validateBlock(vectorBlock = this.getBlockVolatile(), pos = this.getPositionVolatile())) {
      // Empty cycle on purpose
    }
    final int positionInBlock = Bits.unpack2(pos);
    vectorBlock.fillInt(positionInBlock, this.length, v);
  }

  private void slowFill(final long v) {
    B vectorBlock;
    long pos;
    while (!validateBlock(vectorBlock = this.getBlockVolatile(), pos = this.getPositionVolatile())) {
      // Empty cycle on purpose
    }
    final int positionInBlock = Bits.unpack2(pos);
    vectorBlock.fillLong(positionInBlock, this.length, v);
  }

  private void slowFill(final float v) {
    B vectorBlock;
    long pos;
    while (!validateBlock(vectorBlock = this.getBlockVolatile(), pos = this.getPositionVolatile())) {
      // Empty cycle on purpose
    }
    final int positionInBlock = Bits.unpack2(pos);
    vectorBlock.fillFloat(positionInBlock, this.length, v);
  }

  private void slowFill(final double v) {
    B vectorBlock;
    long pos;
    while (!validateBlock(vectorBlock = this.getBlockVolatile(), pos = this.getPositionVolatile())) {
      // Empty cycle on purpose
    }
    final int positionInBlock = Bits.unpack2(pos);
    vectorBlock.fillDouble(positionInBlock, this.length, v);
  }

  /**
   * Multiplies each element of the range in the block by v; the scale overloads differ only in the
   * value type passed to the block.
   */
  @Override
  public void scale(final int v) {
    var fence = acquireFence();
    try {
      var vectorBlock = this.getBlock();
      var pos = this.position;
      var id = vectorBlock.getId();
      var posId = Bits.unpack1(pos);

      if (id != posId) {
        slowScale(v);
        return;
      }

      var positionInBlock = Bits.unpack2(pos);
      vectorBlock.scale(positionInBlock, this.length, v);
    } finally {
      releaseFence(fence);
    }
  }

  @Override
  public void scale(final long v) {
    var fence = acquireFence();
    try {
      var vectorBlock = this.getBlock();
      var pos = this.position;
      var id = vectorBlock.getId();
      var posId = Bits.unpack1(pos);

      if (id != posId) {
        slowScale(v);
        return;
      }

      final int positionInBlock = Bits.unpack2(pos);
      vectorBlock.scale(positionInBlock, this.length, v);
    } finally {
      releaseFence(fence);
    }
  }

  @Override
  public void scale(final float v) {
    var fence = acquireFence();
    try {
      var vectorBlock = this.getBlock();
      var pos = this.position;
      var id = vectorBlock.getId();
      var posId = Bits.unpack1(pos);

      if (id != posId) {
        slowScale(v);
        return;
      }

      final int positionInBlock = Bits.unpack2(pos);
      vectorBlock.scale(positionInBlock, this.length, v);
    } finally {
      releaseFence(fence);
    }
  }

  @Override
  public void scale(final double v) {
    var fence = acquireFence();
    try {
      var vectorBlock = this.getBlock();
      var pos = this.position;
      var id = vectorBlock.getId();
      var posId = Bits.unpack1(pos);

      if (id != posId) {
        slowScale(v);
        return;
      }

      final int positionInBlock = Bits.unpack2(pos);
      vectorBlock.scale(positionInBlock, this.length, v);
    } finally {
      releaseFence(fence);
    }
  }

  private void slowScale(final int v) {
    B vectorBlock;
    long pos;
    while (!validateBlock(vectorBlock = this.getBlockVolatile(), pos = this.getPositionVolatile())) {
      // Empty cycle on purpose
    }
    final int positionInBlock = Bits.unpack2(pos);
    vectorBlock.scale(positionInBlock, this.length, v);
  }

  private void slowScale(final long v) {
    B vectorBlock;
    long pos;
    while (!validateBlock(vectorBlock = this.getBlockVolatile(), pos = this.getPositionVolatile())) {
      // Empty cycle on purpose
    }
    final int positionInBlock = Bits.unpack2(pos);
    vectorBlock.scale(positionInBlock, this.length, v);
  }

  private void slowScale(final float v) {
    B vectorBlock;
    long pos;
    while (!validateBlock(vectorBlock = this.getBlockVolatile(), pos = this.getPositionVolatile())) {
      // Empty cycle on purpose
    }
    final int positionInBlock = Bits.unpack2(pos);
    vectorBlock.scale(positionInBlock, this.length, v);
  }

  private void slowScale(final double v) {
    B vectorBlock;
    long pos;
    while (!validateBlock(vectorBlock = this.getBlockVolatile(), pos = this.getPositionVolatile())) {
      // Empty cycle on purpose
    }
    final int positionInBlock = Bits.unpack2(pos);
    vectorBlock.scale(positionInBlock, this.length, v);
  }

  /**
   * Only int and long divisors are offered here; the block does the element-wise division over the
   * view's range.
   */
  @Override
  public void divide(final int v) {
    var fence = acquireFence();
    try {
      var vectorBlock = this.getBlock();
      var pos = this.position;
      var id = vectorBlock.getId();
      var posId = Bits.unpack1(pos);

      if (id != posId) {
        slowDivide(v);
        return;
      }

      var positionInBlock = Bits.unpack2(pos);
      vectorBlock.divide(positionInBlock, this.length, v);
    } finally {
      releaseFence(fence);
    }
  }

  @Override
  public void divide(final long v) {
    var fence = acquireFence();
    try {
      var vectorBlock = this.getBlock();
      var pos = this.position;
      var id = vectorBlock.getId();
      var posId = Bits.unpack1(pos);

      if (id != posId) {
        slowDivide(v);
        return;
      }

      var positionInBlock = Bits.unpack2(pos);
      vectorBlock.divide(positionInBlock, this.length, v);
    } finally {
      releaseFence(fence);
    }
  }

  private void slowDivide(final int v) {
    B vectorBlock;
    long pos;
    while (!validateBlock(vectorBlock = this.getBlockVolatile(), pos = this.getPositionVolatile())) {
      // Empty cycle on purpose
    }
    final int positionInBlock = Bits.unpack2(pos);
    vectorBlock.divide(positionInBlock, this.length, v);
  }

  private void slowDivide(final long v) {
    B vectorBlock;
    long pos;
    while (!validateBlock(vectorBlock = this.getBlockVolatile(), pos = this.getPositionVolatile())) {
      // Empty cycle on purpose
    }
    final int positionInBlock = Bits.unpack2(pos);
    vectorBlock.divide(positionInBlock, this.length, v);
  }

  /**
   * Adds v to each element of the range through the block's translate method; the four overloads
   * share the fast path and slow path shape.
   */
  @Override
  public void translate(final int v) {
    var fence = acquireFence();
    try {
      var vectorBlock = this.getBlock();
      var pos = this.position;
      var id = vectorBlock.getId();
      var posId = Bits.unpack1(pos);

      if (id != posId) {
        slowTranslate(v);
        return;
      }

      var positionInBlock = Bits.unpack2(pos);
      vectorBlock.translate(positionInBlock, this.length, v);
    } finally {
      releaseFence(fence);
    }
  }

  @Override
  public void translate(final long v) {
    var fence = acquireFence();
    try {
      var vectorBlock = this.getBlock();
      var pos = this.position;
      var id = vectorBlock.getId();
      var posId = Bits.unpack1(pos);

      if (id != posId) {
        slowTranslate(v);
        return;
      }

      var positionInBlock = Bits.unpack2(pos);
      vectorBlock.translate(positionInBlock, this.length, v);
    } finally {
      releaseFence(fence);
    }
  }

  @Override
  public void translate(final float v) {
    var fence = acquireFence();
    try {
      var vectorBlock = this.getBlock();
      var pos = this.position;
      var id = vectorBlock.getId();
      var posId = Bits.unpack1(pos);

      if (id != posId) {
        slowTranslate(v);
        return;
      }

      var positionInBlock = Bits.unpack2(pos);
      vectorBlock.translate(positionInBlock, this.length, v);
    } finally {
      releaseFence(fence);
    }
  }

  @Override
  public void translate(final double v) {
    var fence = acquireFence();
    try {
      var vectorBlock = this.getBlock();
      var pos = this.position;
      var id = vectorBlock.getId();
      var posId = Bits.unpack1(pos);

      if (id != posId) {
        slowTranslate(v);
        return;
      }

      var positionInBlock = Bits.unpack2(pos);
      vectorBlock.translate(positionInBlock, this.length, v);
    } finally {
      releaseFence(fence);
    }
  }

  private void slowTranslate(final int v) {
    B vectorBlock;
    long pos;
    while (!validateBlock(vectorBlock = this.getBlockVolatile(), pos = this.getPositionVolatile())) {
      // Empty cycle on purpose
    }
    final int positionInBlock = Bits.unpack2(pos);
    vectorBlock.translate(positionInBlock, this.length, v);
  }

  private void slowTranslate(final long v) {
    B vectorBlock;
    long pos;
    while (!validateBlock(vectorBlock = this.getBlockVolatile(), pos = this.getPositionVolatile())) {
      // Empty cycle on purpose
    }

    final int positionInBlock = Bits.unpack2(pos);
    vectorBlock.translate(positionInBlock, this.length, v);
  }

  private void slowTranslate(final float v) {
    B vectorBlock;
    long pos;
    while (!validateBlock(vectorBlock = this.getBlockVolatile(), pos = this.getPositionVolatile())) {
      // Empty cycle on purpose
    }
    final int positionInBlock = Bits.unpack2(pos);
    vectorBlock.translate(positionInBlock, this.length, v);
  }

  private void slowTranslate(final double v) {
    B vectorBlock;
    long pos;
    while (!validateBlock(vectorBlock = this.getBlockVolatile(), pos = this.getPositionVolatile())) {
      // Empty cycle on purpose
    }
    final int positionInBlock = Bits.unpack2(pos);
    vectorBlock.translate(positionInBlock, this.length, v);
  }

  @Override
  public IPrimitiveIterator topK(int k) {
    // The range check runs before the fence is taken, so a rejected k throws without touching the
    // collector.
    checkIndex(0, k);
    var fence = acquireFence();
    try {
      // For k of zero no block access happens; the empty vector for this component type is
      // returned as the iterator.
      if (k == 0) {
        return (IPrimitiveIterator) EmptyVector.emptyVector(this.getComponentType());
      }

      var vectorBlock = this.getBlock();
      var pos = this.position;
      var id = vectorBlock.getId();
      var posId = Bits.unpack1(pos);

      if (id != posId) {
        // Uses the same spin-until-consistent helper as the other operations, then asks the block
        // for the k largest over the range.
        return slowTopK(k);
      }

      var positionInBlock = Bits.unpack2(pos);
      return vectorBlock.topK(positionInBlock, this.length, k);
    } finally {
      releaseFence(fence);
    }
  }

  private IPrimitiveIterator slowTopK(final int k) {
    B vectorBlock;
    long pos;
    while (!validateBlock(vectorBlock = this.getBlockVolatile(), pos = this.getPositionVolatile())) {
      // Empty cycle on purpose
    }
    final int positionInBlock = Bits.unpack2(pos);
    return vectorBlock.topK(positionInBlock, this.length, k);
  }

  /**
   * Mirrors topK; on an id mismatch it goes through slowMinK, which calls bottomK on the block.
   */
  @Override
  public IPrimitiveIterator bottomK(int k) {
    checkIndex(0, k);
    var fence = acquireFence();
    try {
      if (k == 0) {
        return (IPrimitiveIterator) EmptyVector.emptyVector(this.getComponentType());
      }

      var vectorBlock = this.getBlock();
      var pos = this.position;
      var id = vectorBlock.getId();
      var posId = Bits.unpack1(pos);

      if (id != posId) {
        return slowMinK(k);
      }

      var positionInBlock = Bits.unpack2(pos);
      return vectorBlock.bottomK(positionInBlock, this.length, k);
    } finally {
      releaseFence(fence);
    }
  }

  private IPrimitiveIterator slowMinK(final int k) {
    B vectorBlock;
    long pos;
    while (!validateBlock(vectorBlock = this.getBlockVolatile(), pos = this.getPositionVolatile())) {
      // Empty cycle on purpose
    }
    final int positionInBlock = Bits.unpack2(pos);
    return vectorBlock.bottomK(positionInBlock, this.length, k);
  }

  @Override
  public IRandomAccessVector subVector(final int start, final int length) {
    var fence = acquireFence();
    try {
      // A zero length returns the shared empty vector before checkIndex, so subVector(start, 0)
      // succeeds for any start.
      if (length == 0) {
        return EmptyVector.emptyVector(getComponentType());
      }
      checkIndex(start, length);

      var vectorBlock = getBlock();
      var pos = this.position;
      var id = vectorBlock.getId();
      var posId = Bits.unpack1(pos);

      if (id != posId) {
        return slowSubVector(start, length);
      }

      var positionInBlock = Bits.unpack2(pos);
      // The new vector shares this block and starts at the combined offset. Example: this view
      // starts at 100, so subVector(5, 10) yields createVector(block, 105, 10).
      return createVector(vectorBlock, positionInBlock + start, length);
    } finally {
      releaseFence(fence);
    }
  }

  private IRandomAccessVector slowSubVector(int start, int length) {
    if (length == 0) {
      return EmptyVector.emptyVector(getComponentType());
    }
    B vectorBlock;
    long pos;
    while (!validateBlock(vectorBlock = getBlockVolatile(), pos = this.getPositionVolatile())) {
      // Empty cycle on purpose
    }
    final int positionInBlock = Bits.unpack2(pos);
    return createVector(vectorBlock, positionInBlock + start, length);
  }

  /**
   * Produces a second view over the same range through subVector, or the empty vector when this
   * one has no elements.
   */
  @Override
  public IRandomAccessVector toRandomAccessVector() {
    return subVector(0, size());
  }

  @Override
  public boolean equals(Object o) {
    // Equality comes from AVector, while hashCode is computed by the block over this view's range.
    return super.equals(o);
  }

  @Override
  public int hashCode() {
    // The block computes the hash over the length slots from the packed offset, so two views over
    // equal data hash the same whichever block they sit in, as far as the block's hash depends
    // only on contents.
    var fence = acquireFence();
    try {
      var vectorBlock = this.getBlock();
      var pos = this.position;
      var id = vectorBlock.getId();
      var posId = Bits.unpack1(pos);

      if (id != posId) {
        return slowHashCode();
      }

      var positionInBlock = Bits.unpack2(pos);
      return vectorBlock.hashCode(positionInBlock, this.length);
    } finally {
      releaseFence(fence);
    }

  }

  private int slowHashCode() {
    B vectorBlock;
    long pos;
    while (!validateBlock(vectorBlock = getBlockVolatile(), pos = getPositionVolatile())) {
    }
    final int positionInBlock = Bits.unpack2(pos);
    return vectorBlock.hashCode(positionInBlock, this.length);
  }

  /**
   * Builds a vector of the subclass's own kind over count elements of block starting at position;
   * subVector and toRandomAccessVector depend on it.
   */
  protected abstract IRandomAccessVector createVector(B block, int position, int count);

  @Override
  public int[] topKIndices(int k) {
    checkIndex(0, k);
    var fence = acquireFence();
    try {
      if (k == 0) {
        // A fresh empty array is returned for k of zero, without reading the block.
        return new int[0];
      }

      var vectorBlock = this.getBlock();
      var pos = this.position;
      var id = vectorBlock.getId();
      var posId = Bits.unpack1(pos);

      if (id != posId) {
        return slowTopKIndices(k);
      }

      var positionInBlock = Bits.unpack2(pos);
      return vectorBlock.topKIndices(positionInBlock, this.length, k);
    } finally {
      releaseFence(fence);
    }
  }

  private int[] slowTopKIndices(int k) {
    B vectorBlock;
    long pos;
    while (!validateBlock(vectorBlock = this.getBlockVolatile(), pos = this.getPositionVolatile())) {
      // Empty cycle on purpose
    }
    final int positionInBlock = Bits.unpack2(pos);
    return vectorBlock.topKIndices(positionInBlock, this.length, k);
  }

  @Override
  public int[] bottomKIndices(int k) {
    // Same order as topKIndices: range check, fence, then the zero shortcut before any block
    // access.
    checkIndex(0, k);
    var fence = acquireFence();
    try {
      if (k == 0) {
        return new int[0];
      }

      var vectorBlock = this.getBlock();
      var pos = this.position;
      var id = vectorBlock.getId();
      var posId = Bits.unpack1(pos);

      if (id != posId) {
        return slowBottomKIndices(k);
      }

      var positionInBlock = Bits.unpack2(pos);
      return vectorBlock.bottomKIndices(positionInBlock, this.length, k);
    } finally {
      releaseFence(fence);
    }
  }

  private int[] slowBottomKIndices(int k) {
    B vectorBlock;
    long pos;
    while (!validateBlock(vectorBlock = this.getBlockVolatile(), pos = this.getPositionVolatile())) {
      // Empty cycle on purpose
    }
    final int positionInBlock = Bits.unpack2(pos);
    return vectorBlock.bottomKIndices(positionInBlock, this.length, k);
  }

  @Override
  public int sumInt() {
    var fence = acquireFence();
    try {
      var vectorBlock = this.getBlock();
      var pos = this.position;
      var id = vectorBlock.getId();
      var posId = Bits.unpack1(pos);

      // blockValid and posValid end up as a consistent pair either from the first plain reads or
      // from the spin loop, so the summing loop below has a single code path.
      B blockValid;
      long posValid;
      if (id != posId) {
        while (!validateBlock(blockValid = this.getBlockVolatile(), posValid = this.getPositionVolatile())) {
          // Empty cycle on purpose
        }
      } else {
        blockValid = vectorBlock;
        posValid = pos;
      }

      final int positionInBlock = Bits.unpack2(posValid);
      int sum = 0;
      for (int i = 0; i < this.length; i++) {
        // int addition wraps on overflow: two elements of Integer.MAX_VALUE sum to -2.
        sum += blockValid.readInt(positionInBlock + i);
      }
      return sum;
    } finally {
      releaseFence(fence);
    }

  }

  @Override
  public long sumLong() {
    var fence = acquireFence();
    try {
      var vectorBlock = this.getBlock();
      var pos = this.position;
      var id = vectorBlock.getId();
      var posId = Bits.unpack1(pos);

      B blockValid;
      long posValid;
      if (id != posId) {
        while (!validateBlock(blockValid = getBlockVolatile(), posValid = this.getPositionVolatile())) {
          // Empty cycle on purpose
        }
      } else {
        blockValid = vectorBlock;
        posValid = pos;
      }

      final int positionInBlock = Bits.unpack2(posValid);
      long sum = 0;
      for (int i = 0; i < this.length; i++) {
        // long addition also wraps past Long.MAX_VALUE; no overflow check is made.
        sum += blockValid.readLong(positionInBlock + i);
      }
      return sum;
    } finally {
      releaseFence(fence);
    }

  }

  @Override
  public float sumFloat() {
    var fence = acquireFence();
    try {
      var vectorBlock = this.getBlock();
      var pos = this.position;
      var id = vectorBlock.getId();
      var posId = Bits.unpack1(pos);

      B blockValid;
      long posValid;
      if (id != posId) {
        while (!validateBlock(blockValid = this.getBlockVolatile(), posValid = this.getPositionVolatile())) {
          // Empty cycle on purpose
        }
      } else {
        blockValid = vectorBlock;
        posValid = pos;
      }

      final int positionInBlock = Bits.unpack2(posValid);
      float sum = 0;
      for (int i = 0; i < this.length; i++) {
        // The running total is kept in float, so rounding grows with the number of elements;
        // adding 1.0f to 16777216.0f leaves it unchanged.
        sum += blockValid.readFloat(positionInBlock + i);
      }
      return sum;
    } finally {
      releaseFence(fence);
    }


  }

  @Override
  public double sumDouble() {
    var fence = acquireFence();
    try {
      var vectorBlock = this.getBlock();
      var pos = this.position;
      var id = vectorBlock.getId();
      var posId = Bits.unpack1(pos);

      B blockValid;
      long posValid;
      if (id != posId) {
        while (!validateBlock(blockValid = this.getBlockVolatile(), posValid = this.getPositionVolatile())) {
          // Empty cycle on purpose
        }
      } else {
        blockValid = vectorBlock;
        posValid = pos;
      }

      final int positionInBlock = Bits.unpack2(posValid);
      double sum = 0;
      for (int i = 0; i < this.length; i++) {
        // Elements are read one at a time through readDouble, so the block's per-element read
        // decides how each slot is interpreted.
        sum += blockValid.readDouble(positionInBlock + i);
      }
      return sum;
    } finally {
      releaseFence(fence);
    }


  }

  @Override
  public double variance() {
    var fence = acquireFence();
    try {
      var vectorBlock = this.getBlock();
      var pos = this.position;
      var id = vectorBlock.getId();
      var posId = Bits.unpack1(pos);

      B blockValid;
      long posValid;
      if (id != posId) {
        while (!validateBlock(blockValid = this.getBlockVolatile(), posValid = this.getPositionVolatile())) {
          // Empty cycle on purpose
        }
      } else {
        blockValid = vectorBlock;
        posValid = pos;
      }

      final int positionInBlock = Bits.unpack2(posValid);
      // average takes its own fence; on a NamedThread that nested call gets null from acquireFence
      // and relies on the fence already held here.
      final double average = average();
      // Computes the mean of squares minus the squared mean. If squaredEuclideanDistance returns
      // the sum of squares, values 1, 2, 3 give 14 / 3 - 2 * 2, about 0.667.
      return squaredEuclideanDistance(blockValid, positionInBlock) / this.length - (average * average);
    } finally {
      releaseFence(fence);
    }

  }

  /**
   * Subclass hook evaluated over length elements from position in the given block; variance
   * divides its result by length.
   */
  protected abstract double squaredEuclideanDistance(B block, int position);

  /**
   * Protected slow-path helper for subclasses' quantile methods; the fraction r is passed to the
   * block unchanged.
   */
  protected final int slowQuantileInt(final double r) {
    B vectorBlock;
    long pos;
    while (!validateBlock(vectorBlock = getBlockVolatile(), pos = getPositionVolatile())) {
      // Empty cycle on purpose
    }
    final int positionInBlock = Bits.unpack2(pos);
    return vectorBlock.quantileInt(positionInBlock, this.length, r);
  }

  protected final long slowQuantileLong(final double r) {
    B vectorBlock;
    long pos;
    while (!validateBlock(vectorBlock = getBlockVolatile(), pos = getPositionVolatile())) {
      // Empty cycle on purpose
    }
    final int positionInBlock = Bits.unpack2(pos);
    return vectorBlock.quantileLong(positionInBlock, this.length, r);
  }

  protected final float slowQuantileFloat(final double r) {
    B vectorBlock;
    long pos;
    while (!validateBlock(vectorBlock = getBlockVolatile(), pos = getPositionVolatile())) {
      // Empty cycle on purpose
    }
    final int positionInBlock = Bits.unpack2(pos);
    return vectorBlock.quantileFloat(positionInBlock, this.length, r);
  }

  protected final double slowQuantileDouble(final double r) {
    B vectorBlock;
    long pos;
    while (!validateBlock(vectorBlock = getBlockVolatile(), pos = getPositionVolatile())) {
      // Empty cycle on purpose
    }
    final int positionInBlock = Bits.unpack2(pos);
    return vectorBlock.quantileDouble(positionInBlock, this.length, r);
  }

  @Override
  public int quantileIndex(final double r) {
    var fence = acquireFence();
    try {
      var vectorBlock = this.getBlock();
      var pos = this.position;
      var id = vectorBlock.getId();
      var posId = Bits.unpack1(pos);

      if (id != posId) {
        return slowQuantileIndex(r);
      }

      var positionInBlock = Bits.unpack2(pos);
      // The block returns an index for the fraction r over the view's range, computed from the
      // packed offset and length.
      return vectorBlock.quantileIndex(positionInBlock, this.length, r);
    } finally {
      releaseFence(fence);
    }


  }

  private int slowQuantileIndex(final double r) {
    B vectorBlock;
    long pos;
    while (!validateBlock(vectorBlock = this.getBlockVolatile(), pos = this.getPositionVolatile())) {
      // Empty cycle on purpose
    }
    final int positionInBlock = Bits.unpack2(pos);
    return vectorBlock.quantileIndex(positionInBlock, this.length, r);
  }

  @Override
  public AMemoryStatistic getMemoryStatistic(IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
    // Reports the view's length, the off-heap footprint of length elements of its component type
    // and the current reference count.
    AMemoryStatisticBuilder<DefaultMemoryStatistic> builder =
        new DefaultMemoryStatistic.Builder()
            .withCreatorClasses(this.getClass())
            .withAttribute("length", this.length)
            .withAttribute("vectorOffHeapFootPrint",
                AMemoryStatistic.arrayDirectFootPrint(this.getComponentType(), this.length))
            .withAttribute("blockReferenceCount", this.refCount);
    // The block's statistics are added as a child only when the collector accepts its id, so the
    // collector decides which vector describes a given block.
    if (blockIdsCollector.canVisit(block.getId())) {
      builder.withChild(AMemoryStatistic.checkType(this.block.getMemoryStatistic())
          .setName("VectorBlock"));
    }
    return builder.build();
  }

  protected Object writeReplace() throws ObjectStreamException {
    // During Java serialization this vector is replaced by an on-heap copy, so the block reference
    // and packed position are not written to the stream.
    return this.cloneOnHeap();
  }

  @Override
  public String toString(int maxPrintNumber) {
    // Printing reads elements through the superclass; holding the fence here lets those nested
    // reads on a NamedThread reuse it.
    var f = acquireFence();
    try {
      return super.toString(maxPrintNumber);
    } finally {
      releaseFence(f);
    }
  }

  /**
   * Returns the fence the caller must later pass to releaseFence. On a NamedThread that already
   * holds one, it returns null, marking the call as nested so that only the outermost call
   * releases. Threads of other types get a fresh fence from the collector on every call, nested or
   * not.
   */
  protected Object acquireFence() {
    var t = Thread.currentThread();
    if (t instanceof NamedThread namedThread) {
      var currentFence = namedThread.getLocalFence();
      if (currentFence != null) {
        // Do not do anything, we are the ones using the fence
        return null;
      } else {
        var newFence = ActiveCollector.INSTANCE.acquireFence();
        // Storing the fence on the thread is what lets nested operations on the same thread detect
        // it and skip a second acquisition.
        namedThread.setLocalFence(newFence);
        return newFence;
      }
    }
    // Threads of other types have no local slot, so each call acquires and later releases its own
    // fence.
    return ActiveCollector.INSTANCE.acquireFence();
  }

  protected void releaseFence(Object fence) {
    // A non-null fence is one this call acquired; null means an outer call on the same thread
    // still owns the fence.
    if (fence != null) {
      var t = Thread.currentThread();
      if (t instanceof NamedThread namedThread) {
        assert namedThread.getLocalFence() == fence
            : "Trying to fast release a fence that is not the one of the local thread! " + namedThread.getLocalFence() + " - " + fence;
        // The thread slot is cleared before the collector release, so a later operation on this
        // thread acquires a new fence instead of reusing a released one.
        namedThread.setLocalFence(null);
      }
      ActiveCollector.INSTANCE.releaseFence(fence);
    } else {
      // For a nested release the outer fence must still be on the thread; the assert catches code
      // that cleared it too early.
      assert (Thread.currentThread() instanceof NamedThread namedThread && namedThread.getLocalFence() != null)
          : "An unexpected part of the code released the fence while it was still needed!";
    }
  }
}
