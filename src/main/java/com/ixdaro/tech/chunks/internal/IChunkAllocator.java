package com.ixdaro.tech.chunks.internal;

import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.api.vectors.IVectorAllocator;
import com.ixdaro.tech.chunks.internal.buffer.allocator.IBufferAllocator;
import com.ixdaro.tech.chunks.internal.memory.INativeMemoryAllocator;
import com.ixdaro.tech.chunks.internal.vectors.IVectorChunk;

/**
 * Allocator interface for underlying {@link IChunk} layers.
 *
 */
public interface IChunkAllocator {

	/**
	 * Returns a new identifier each time, used for getChunkId of the chunks this allocator
	 * creates.
	 */
	long createChunkId();

	/**
	 * Allocator for the buffers backing chunks created here.
	 */
	IBufferAllocator getBufferAllocator();

	/**
	 * Allocator for off-heap memory used by chunks created here.
	 */
	INativeMemoryAllocator getNativeMemoryAllocator();

	/**
	 * @return allocator to be used for only a transient storage time. Resources managed by the allocator
	 *         must be freed with explicit deallocation calls.
	 */
	IChunkAllocator getTransientAllocator();

	/**
	 * @return The allocator to be used to allocate {@link IVectorChunk}s.
	 */
	IVectorAllocator getVectorAllocator(IAllocationSettings allocationSettings);

	/**
	 * Allocates a new dynamic/undefined physical chunk.
	 *
	 * @param arraySize      Number of elements in the array.
	 * @param initialBits    Sets the type of chunk to allocate.
	 * @return The new chunk.
	 */
	IChunk<?> allocateChunk(int arraySize, int initialBits);

	/**
	 * Allocates a new dynamic/undefined physical chunk.
	 *
	 * @param arraySize      Number of elements in the array.
	 * @param initialBits    Sets the type of chunk to allocate.
	 * @param allocationSettings The allocation settings to use
	 * @return The new chunk.
	 */
	IChunk<?> allocateChunk(
		int arraySize,
		int initialBits,
		final IAllocationSettings allocationSettings);

	/**
	 * Allocates a new generic chunk.
	 *
	 * @param arraySize Number of elements in the array.
	 * @return The new chunk.
	 */
	<K> IChunk<K> allocateChunkObject(int arraySize);

	/**
	 * Allocates a new primitive boolean chunk.
	 *
	 * @param arraySize Number of elements in the array.
	 * @return The new chunk.
	 */
	IChunkBoolean allocateChunkBoolean(int arraySize, boolean withDisjointStorage);

	/**
	 * Allocates a new primitive double chunk.
	 *
	 * @param arraySize Number of elements in the array.
	 * @return The new chunk.
	 */
	IChunkDouble allocateChunkDouble(int arraySize, boolean withDisjointStorage);

	/**
	 * Allocates a new primitive float chunk.
	 *
	 * @param arraySize Number of elements in the array.
	 * @return The new chunk.
	 */
	IChunkFloat allocateChunkFloat(int arraySize, boolean withDisjointStorage);

	/**
	 * Allocates a new primitive integer chunk.
	 *
	 * @param arraySize Number of elements in the array.
	 * @return The new chunk.
	 */
	IChunkInteger allocateChunkInteger(int arraySize, boolean withDisjointStorage);

	/**
	 * Allocates a new primitive integer chunk.
	 *
	 * @param arraySize      Number of elements in the array.
	 * @param initialBitSize Maximum number of bits required by the values.
	 * @return The new chunk.
	 */
	IChunkInteger allocateChunkInteger(int arraySize, int initialBitSize);

	/**
	 * Allocates a new primitive integer chunk.
	 *
	 * @param arraySize      Number of elements in the array.
	 * @param initialBitSize Maximum number of bits required by the values.
	 * @return The new chunk.
	 */
	IConcurrentChunkInteger allocateConcurrentChunkInteger(int arraySize, int initialBitSize);

	/**
	 * Allocates a new primitive long chunk.
	 *
	 * @param arraySize Number of elements in the array.
	 * @return The new chunk.
	 */
	IChunkLong allocateChunkLong(int arraySize, boolean withDisjointStorage);

	/**
	 * Allocates a new primitive long chunk.
	 *
	 * @param arraySize      Number of elements in the array.
	 * @param initialBitSize Maximum number of bits required by the values.
	 * @return The new chunk.
	 */
	IChunkLong allocateChunkLong(int arraySize, long initialBitSize);

	/**
	 * Allocates a new primitive long chunk.
	 *
	 * @param arraySize      Number of elements in the array.
	 * @param initialBitSize Maximum number of bits required by the values.
	 * @return The new chunk.
	 */
	IConcurrentChunkLong allocateConcurrentChunkLong(int arraySize, long initialBitSize);

	/**
	 * Allocates a new {@link IChunkPositiveInteger} chunk.
	 *
	 * @param arraySize Number of elements in the array.
	 * @return The new chunk.
	 */
	IChunkPositiveInteger allocateChunkPositiveInteger(final int arraySize, final int nbInitialBits);

	/**
	 * Allocates a new {@link IVectorChunk}.
	 *
	 * @param arraySize The number of elements in the array.
	 * @param allocationSettings The allocation settings to use
	 * @return The new chunk.
	 */
	IVectorChunk allocateChunkVector(int arraySize, final IAllocationSettings allocationSettings);

}
