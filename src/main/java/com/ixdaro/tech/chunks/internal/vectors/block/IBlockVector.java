package com.ixdaro.tech.chunks.internal.vectors.block;

import com.ixdaro.tech.chunks.api.vectors.AllocationType;
import com.ixdaro.tech.chunks.api.vectors.IReleasableVector;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

/**
 * Defines basic methods of a vector backed by a {@link IBlock}.
 *
 */
public interface IBlockVector<B extends IBlock> extends IReleasableVector,
    IInternalMemoryMonitored {

  /**
   * @return a unique identifier encoding both the block id and the position.
   */
  long getPosition();

  /**
   * @return the value of the position field with volatile semantics.
   * @see #getPosition()
   */
  long getPositionVolatile();

  /**
   * Return the block used by this vector. For performance concerns, this method should be used
   * sparingly. The client is responsible to protect access to the block to <em>ensure that the
   * block content is not changed from under the client</em>.
   *
   * @return the block used by this vector.
   */
  B getBlock();

  /**
   * @return the block held by this {@link IInternalVector} with volatile semantics.
   * @see #getBlock()
   */
  B getBlockVolatile();

  /**
   * Check if an index is valid.
   *
   * @param index the index to check.
   * @param length the length of the vector.
   * @return {@code index}.
   * @throws IndexOutOfBoundsException if the index is not valid.
   */
  int checkIndex(int index, int length) throws IndexOutOfBoundsException;

  /**
   * @return the allocation type used in this vector.
   */
  @Override
  default AllocationType getAllocation() {
    // This reads the block through getBlock, so it follows whatever block the vector holds at the
    // time of the call.
    return this.getBlock().getAllocation();
  }
}
