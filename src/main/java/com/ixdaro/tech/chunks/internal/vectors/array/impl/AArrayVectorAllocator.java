/*
 * Allocates and copies vectors backed by plain Java primitive arrays for int, long, float and
 * double. Each nested allocator maps a zero length to the empty vector of its component type.
 * Otherwise it wraps either a new zero-filled array on allocation or the array obtained from the
 * source vector on copy. Releasing does nothing, so these arrays are left to the garbage
 * collector.
 */
package com.ixdaro.tech.chunks.internal.vectors.array.impl;

import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.api.vectors.impl.EmptyVector;
import com.ixdaro.tech.chunks.internal.vectors.impl.AVectorAllocator;

public abstract class AArrayVectorAllocator extends AVectorAllocator {

  protected AArrayVectorAllocator(final IAllocationSettings allocationSettings) {
    super(allocationSettings);
  }

  /**
   * Nothing is pooled for these vectors, so there is nothing to hand back on release.
   */
  @Override
  public void reallocateVector(IVector vector) {
    // Let GC handle it.
  }

  /**
   * The int allocator; the other three nested allocators follow the same pattern with their own
   * array type.
   */
  public static class ArrayIntegerVectorAllocator extends AArrayVectorAllocator {

    public ArrayIntegerVectorAllocator(final IAllocationSettings allocationSettings) {
      super(allocationSettings);
    }

    @Override
    public IVector allocateNewVector(int length) {
      // Length 0 gives the empty vector for this allocator's component type instead of a
      // zero-length array.
      if (length == 0) {
        return EmptyVector.emptyVector(getComponentType());
      }
      // Zero-filled vector of the requested length.
      return ArrayVectorUtils.intVector(new int[length]);
    }

    @Override
    public IVector copy(IVector toCopy) {
      // An empty source yields the empty vector, so a copy of an empty vector never wraps a
      // zero-length array.
      if (toCopy.size() == 0) {
        return EmptyVector.emptyVector(getComponentType());
      }
      // Wraps whatever array toIntArray returns; whether that array is shared with the source
      // depends on the source vector.
      return ArrayVectorUtils.intVector(toCopy.toIntArray());
    }
  }

  public static class ArrayLongVectorAllocator extends AArrayVectorAllocator {

    public ArrayLongVectorAllocator(final IAllocationSettings allocationSettings) {
      super(allocationSettings);
    }

    @Override
    public IVector allocateNewVector(int length) {
      if (length == 0) {
        return EmptyVector.emptyVector(getComponentType());
      }
      // Java zero-fills new arrays, so every element starts at 0L.
      return ArrayVectorUtils.longVector(new long[length]);
    }

    @Override
    public IVector copy(IVector toCopy) {
      if (toCopy.size() == 0) {
        return EmptyVector.emptyVector(getComponentType());
      }
      // Reads the source through toLongArray, so any vector offering that conversion can be copied
      // here.
      return ArrayVectorUtils.longVector(toCopy.toLongArray());
    }
  }

  public static class ArrayFloatVectorAllocator extends AArrayVectorAllocator {

    public ArrayFloatVectorAllocator(final IAllocationSettings allocationSettings) {
      super(allocationSettings);
    }

    @Override
    public IVector allocateNewVector(int length) {
      if (length == 0) {
        return EmptyVector.emptyVector(getComponentType());
      }
      return ArrayVectorUtils.floatVector(new float[length]);
    }

    @Override
    public IVector copy(IVector toCopy) {
      if (toCopy.size() == 0) {
        return EmptyVector.emptyVector(getComponentType());
      }
      // Same as the long case, but with a float array.
      return ArrayVectorUtils.floatVector(toCopy.toFloatArray());
    }
  }

  public static class ArrayDoubleVectorAllocator extends AArrayVectorAllocator {

    public ArrayDoubleVectorAllocator(final IAllocationSettings allocationSettings) {
      super(allocationSettings);
    }

    @Override
    public IVector allocateNewVector(int length) {
      if (length == 0) {
        return EmptyVector.emptyVector(getComponentType());
      }
      return ArrayVectorUtils.doubleVector(new double[length]);
    }

    @Override
    public IVector copy(IVector toCopy) {
      if (toCopy.size() == 0) {
        return EmptyVector.emptyVector(getComponentType());
      }
      // Same as the long case, but with a double array.
      return ArrayVectorUtils.doubleVector(toCopy.toDoubleArray());
    }
  }
}
