package com.ixdaro.tech.chunks.internal.impl;

import com.ixdaro.tech.chunks.api.ChunkAllocators;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkAllocator;
import com.ixdaro.tech.chunks.internal.IChunkAllocatorFactory;
import com.ixdaro.tech.chunks.internal.IChunkBinding;
import com.ixdaro.tech.chunks.internal.IChunkPositiveInteger;
import com.ixdaro.tech.core.api.properties.IxdaRoProperty;
import com.ixdaro.tech.core.api.properties.PropertyRegistry;
import com.ixdaro.tech.core.api.registry.IPlugin;
import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.observability.internal.health.JvmHealthCheck;

import java.lang.management.ManagementFactory;

import lombok.Getter;

/**
 * Static entry point for chunk sizing, allocators, binding and printing; every value here is fixed
 * when the class is first loaded.
 */
public final class Chunks {

  /** Default chunk size, read from the properties or derived from the JVM memory size. */
  public static int DEFAULT_CHUNK_SIZE;

  static {
    // A missing or empty property falls back to the memory-based size; a non-numeric value throws
    // NumberFormatException, which is printed and rethrown so class loading fails.
    try {
      final String defaultChunkSizeProperty =
          PropertyRegistry.getString(IxdaRoProperty.DEFAULT_CHUNK_SIZE_PROPERTY);
      if (defaultChunkSizeProperty == null || defaultChunkSizeProperty.isEmpty()) {
        DEFAULT_CHUNK_SIZE = computeDefaultSizeBasedOnJvmMemorySize();
      } else {
        DEFAULT_CHUNK_SIZE = Integer.parseInt(defaultChunkSizeProperty);
      }
    } catch (final Exception e) {
      e.printStackTrace();
      throw e;
    }
  }

  /**
   * Picks a size from the larger of the heap maximum and the direct memory size: 16 GiB or more
   * gives 65536, 4 GiB or more gives 32768, anything smaller gives 16384.
   */
  public static int computeDefaultSizeBasedOnJvmMemorySize() {
    long maxMemory =
        Math.max(
            ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getMax(),
            JvmHealthCheck.getDirectMemorySize());
    // 1024 * 1024 * 1024 still fits in an int; the thresholds below use 16L and 4L so the products
    // are computed as longs.
    long gigaByte = 1024 * 1024 * 1024;

    if (maxMemory >= 16L * gigaByte) {
      return 65536;
    }
    if (maxMemory >= 4L * gigaByte) {
      return 32768;
    }
    return 16384;
  }

  @Getter private static volatile int minimalChunkSize;

  @Getter private static volatile double chunkGarbageCollectionFactor;

  @Getter private static volatile double frequencyCompressionRatio;

  static {
    // Defaults to 128 when the property is absent; this value is not range-checked.
    setMinimalChunkSize(
        PropertyRegistry.getInteger(IxdaRoProperty.MINIMAL_CHUNK_SIZE_PROPERTY, 1 << 7));

    // Defaults to 0.5; the setter validates it and rounds it.
    final double factor =
        PropertyRegistry.getDouble(
            IxdaRoProperty.CHUNK_GARBAGE_COLLECTION_FACTOR_PROPERTY, 0.5);
    setChunkGarbageCollectionFactor(factor);

    final double factor1 =
        PropertyRegistry.getDouble(
            IxdaRoProperty.CHUNK_FREQUENCY_COMPRESSION_RATIO_PROPERTY, 0.75);
    // Matches the check in setValueFrequencyCompressionFactor, so the default of 0.75 passes and
    // any value outside (0.5, 1) stops class loading.
    if (factor1 <= 0.5 || factor1 >= 1) {
      throw new IllegalArgumentException(
          "The ratio for frequent-value chunks should be between 0.5 "
              + "(exclusive) and 1 (exclusive).");
    }
    frequencyCompressionRatio = factor1;
  }

  private Chunks() {}

  public static void setMinimalChunkSize(final int _minimalChunkSize) {
    minimalChunkSize = _minimalChunkSize;
  }

  /**
   * Sets the garbage collection factor, rounded so that its complement is a power of 2.
   *
   * @param _chunkGarbageCollectionFactor the factor to set (must be between 0 and 1).
   */
  public static void setChunkGarbageCollectionFactor(
      final double _chunkGarbageCollectionFactor) {
    if (_chunkGarbageCollectionFactor <= 0 || _chunkGarbageCollectionFactor > 1) {
      throw new IllegalArgumentException("The garbage collection factor should be "
          + "between 0 (exclusive) and 1 (inclusive).");
    }
    chunkGarbageCollectionFactor = roundGarbageCollectionFactor(_chunkGarbageCollectionFactor);
  }

  public static void setValueFrequencyCompressionFactor(
      final double valueFrequencyFactor) {
    if (valueFrequencyFactor <= 0.5 || valueFrequencyFactor >= 1) {
      throw new IllegalArgumentException("The ratio for frequent-value chunks should be between "
          + "0.5 (exclusive) and 1 (exclusive).");
    }
    frequencyCompressionRatio = valueFrequencyFactor;
  }

  /**
   * Returns either the transient allocator or the default allocator.
   *
   * @param allocateTransient <code>true</code> to create chunks from {@link #transientAllocator()},
   *     <code>false</code> otherwise.
   * @return the allocator.
   */
  public static IChunkAllocator allocator(final boolean allocateTransient) {
    // The transient allocator is taken from the default allocator, so both come from the same
    // factory.
    return allocateTransient ? allocator().getTransientAllocator() : allocator();
  }

  public static IChunkAllocator allocator() {
    return ChunkAllocatorHolder.chunkAllocator;
  }

  /**
   * Rounds the garbage collection factor so that its complement is a power of 2.
   *
   * @param x the factor to check. Should be between 0 and 1.
   * @return the rounded factor.
   */
  public static double roundGarbageCollectionFactor(final double x) {
    // For example, x = 0.6 gives log2(0.4) of about -1.32, floor -2, so n = 2 and the result is
    // 0.75. Values round up to the next 1 - 2^-n. With x = 1, log(0) is negative infinity, so n
    // and the result come out as NaN.
    final double n = -Math.floor(Math.log(1 - x) / Math.log(2));
    return 1 - Math.pow(2, -n);
  }

  /**
   * Holder class so the allocator is built on first call to allocator(), not when Chunks is
   * loaded.
   */
  static class ChunkAllocatorHolder {

    private ChunkAllocatorHolder() {
    }

    @SuppressWarnings("all")
    static IChunkAllocator chunkAllocator = setupAllocator();

    /**
     * An unknown key fails with the list of registered keys instead of leaving the allocator null.
     */
    private static IChunkAllocator setupAllocator() {
      final String allocatorKey =
          PropertyRegistry.getString(
              IxdaRoProperty.CHUNK_ALLOCATOR_KEY_PROPERTY, ChunkAllocators.DEFAULT);

      final IPlugin<IChunkAllocatorFactory> plugin =
          Registry.getPlugin(IChunkAllocatorFactory.class);
      final IChunkAllocatorFactory allocatorFactory = plugin.valueOf(allocatorKey);
      if (allocatorFactory != null) {
        return allocatorFactory.create();
      }
      throw new IllegalArgumentException(
          allocatorKey
              + " is not a valid "
              + "chunk allocator key. Available ones: "
              + (plugin.keys()));
    }
  }

  /**
   * Returns the transient allocator.
   *
   * @return a transient allocator.
   */
  public static IChunkAllocator transientAllocator() {
    return allocator(true);
  }

  /**
   * Bind a chunk to another.
   *
   * @param from chunk to bind.
   * @param to chunk on which the binding would be done.
   * @return binding instance.
   */
  public static IChunkBinding bind(final IChunk<?> from, final IChunk<?> to) {
    // Composite chunks are rejected on either side before any binding is compiled.
    if (from instanceof ChunkComposite || to instanceof ChunkComposite) {
      throw new IllegalStateException(
          "Composite Chunks does not support chunk binding");
    }
    // Positive-integer chunks are bound through their internal chunk, not the wrapper.
    if (from instanceof IChunkPositiveInteger) {
      final IChunkPositiveInteger chunkPositiveInteger = (IChunkPositiveInteger) from;
      return ChunkBindingCompiler.getBinding(chunkPositiveInteger.getInternalChunk(), to);
    }
    return ChunkBindingCompiler.getBinding(from, to);
  }

  /**
   * Builds a string listing the values and nullness of a given chunk.
   *
   * @param chunk the chunk to print.
   * @return the toString of the chunk.
   */
  public static String toString(final IChunk<?> chunk) {
    final StringBuilder sb = new StringBuilder();
    sb.append(chunk.getClass().getSimpleName() + " : {");
    final int capa = chunk.capacity();
    // Reads every slot up to capacity, not only written ones, so the output grows with chunk
    // capacity.
    for (int i = 0; i < capa; i++) {
      sb.append("value: " + chunk.read(i) + " -- isNull: " + chunk.isNull(i) + " ");
      if (i < capa - 1) {
        sb.append(" | ");
      }
    }
    sb.append("}");
    return sb.toString();
  }

}
