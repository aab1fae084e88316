package com.ixdaro.tech.chunks.api.vectors;

import com.ixdaro.tech.chunks.api.IAllocationSettings;

/**
 * Allocator that is able to create {@link IVector} following a given {@link
 * IAllocationSettings}.
 */
public interface IVectorAllocator {

  /**
   * Allocates a new {@link IVector} following the used {@link IAllocationSettings}.
   *
   * @param size of the new vector
   * @return a new vector
   */
  IVector allocateNewVector(int size);

  /**
   * Reallocates an already allocated {@link IVector}.
   *
   * @param vector to reallocate
   */
  void reallocateVector(IVector vector);

  /**
   * Returns a new vector with the same content allocated by this allocator, leaving the source
   * untouched.
   */
  IVector copy(IVector vector);

  /**
   * The component type comes from the allocation settings, so every vector from this allocator
   * shares one element type.
   */
  default int getComponentType() {
    return getAllocationSettings().getComponentType();
  }

  /** @return information about how vector is allocated with the current implementation */
  IAllocationSettings getAllocationSettings();

  /** Method to be called to properly release held allocators. */
  default void release() {
    // Default no-op implementation. Can be overridden by children classes
  }
}
