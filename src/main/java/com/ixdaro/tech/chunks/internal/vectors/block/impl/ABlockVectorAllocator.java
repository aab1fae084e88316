package com.ixdaro.tech.chunks.internal.vectors.block.impl;

import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.api.vectors.impl.EmptyVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlock;
import com.ixdaro.tech.chunks.internal.vectors.impl.AVectorAllocator;

/**
 * A {@link IVectorAllocator vector allocator} that allocates vectors in blocks (see
 * {@link IBlock}). Each block has a fixed capacity. When vectors are allocated they are added at
 * the end of this block, one block at a time. Holes can appear when vectors are released or
 * reallocated.
 *
 * @param <B> the type of block used by this allocator
 *
 */
public abstract class ABlockVectorAllocator<B extends IBlock> extends
    AVectorAllocator {

  /** The last block used to allocate vectors. */
  protected B lastBlock;
  /**
   * Pointer to the first position of the {@link #lastBlock} where data can be
   * copied.
   */
  protected int firstFreePointer;
  /** Size of the vector blocks. */
  protected int blockSizes;

  /**
   * Main constructor of an {@link IVectorAllocator block allocator}.
   *
   * @param allocationSettings The allocation settings used for {@link #allocateNewVector(int)}
   */
  protected ABlockVectorAllocator(final IAllocationSettings allocationSettings) {
    // The block size is fixed at construction. Every later allocation is checked against it, and a
    // vector can never be larger than one block.
    super(allocationSettings);
    this.blockSizes = allocationSettings.getVectorBlockSize();
    this.firstFreePointer = 0;
  }

  /**
   * Returns null for null input. Otherwise it allocates in the current block and copies the
   * contents, so the clone may share a block with other vectors.
   */
  @Override
  public IVector copy(final IVector toCopy) {
    if (toCopy == null) {
      return null;
    }
    final IVector clone = allocateNewVector(toCopy.size());
    clone.copyFrom(toCopy);
    return clone;
  }

  @Override
  public IVector allocateNewVector(final int length) {
    // A vector cannot span blocks, so any length above the block size is rejected before any state
    // changes.
    if (length > this.blockSizes) {
      throw new IllegalStateException(
          "One cannot allocate a vector of length " + length + " in a pool with blocks of size "
              + this.blockSizes + ". Please increase the block size for vectors. ");
    }
    // Zero-length requests get the shared empty vector. They touch no block and do not move
    // firstFreePointer.
    if (length == 0) {
      return EmptyVector.emptyVector(getComponentType());
    }
    final int requiredCapa = this.firstFreePointer + length;
    // Open a new block when there is no block yet, when the request would overflow the current
    // block, or when the current block is mostly garbage. reset runs first so that the unused tail
    // of the old block is released.
    if (this.lastBlock == null || requiredCapa > this.blockSizes || this.lastBlock.isMostlyGarbage()) {
      reset();
      this.lastBlock = allocateBlock();
      // This reference is held by the allocator itself while the block is current. It is given
      // back through the tail release in reset.
      this.lastBlock.acquire();
    }
    final IVector vector = createVector(this.lastBlock, this.firstFreePointer, length);
    // Every vector handed out adds one reference on its block, matched by a later release when the
    // vector goes away.
    this.lastBlock.acquire();
    this.firstFreePointer += length;
    return vector;
  }

  @Override
  public void reallocateVector(final IVector vector) {
    // Only block vectors that the subclass accepts are moved. Any other vector is left untouched.
    if (vector instanceof ABlockVector && isReallocationPermitted((ABlockVector) vector)) {
      final ABlockVector<B> v = (ABlockVector<B>) vector;
      final ABlockVector<B> copy = (ABlockVector<B>) copy(v);
      final B oldBlock = v.getBlock();
      // The copy is made before the vector is repointed, and the old block is captured beforehand,
      // so the release below targets the block the data left.
      v.update(copy);
      // We need to free the old block
      oldBlock.release(vector.size());
    }
  }

  @Override
  public void release() {
    // The parent is released first, and then the current block's unused tail is handed back.
    super.release();
    reset();
  }

  /** Resets the current position to use a new block. */
  protected void reset() {
    // The block pointer is cleared before release, so the allocator never holds a block it has
    // already given back.
    final B oldLastBlock = this.lastBlock;
    this.lastBlock = null;
    if (oldLastBlock != null) {
      // This releases only the slots never handed out, i.e. block size minus firstFreePointer. For
      // example, with size 100 and pointer 70, 30 slots are released.
      oldLastBlock.release(this.blockSizes - this.firstFreePointer);
    }
    this.firstFreePointer = 0;
  }

  /**
   * Creates a new block vector of given length starting at given position in the given block.
   *
   * @param block the underlying whose type matches the type of this allocator
   * @param position the start position of the block vector being created
   * @param length the length of the vector being created
   * @return a new block vector
   */
  protected abstract ABlockVector<B> createVector(B block, int position, int length);

  /**
   * @return A fresh new block of size {@link #blockSizes} whose type matches the type
   *     of this allocator
   */
  protected abstract B allocateBlock();

  /**
   * Checks whether the input vector can be reallocated.
   *
   * @param vector the vector that an external client wants to reallocate
   * @return {@code true} if reallocation is allowed, {@code false} otherwise
   */
  protected abstract boolean isReallocationPermitted(ABlockVector<?> vector);

}
