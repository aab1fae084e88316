package com.ixdaro.tech.chunks.internal.impl;

import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.api.vectors.IVectorAllocator;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkAllocator;
import com.ixdaro.tech.chunks.internal.buffer.allocator.IBufferAllocator;
import com.ixdaro.tech.chunks.internal.memory.INativeMemoryAllocator;
import com.ixdaro.tech.chunks.internal.vectors.IVectorChunk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Base of the chunk allocators.
 *
 * <p>It holds the buffer and native memory allocators that the chunks draw their memory from, the
 * allocator of the transient chunks, and one vector allocator per allocation settings. It chooses
 * the chunk of a data type: a vector chunk for an array type, a positive integer chunk for a
 * dictionarized type, an object chunk for the types stored as objects, and otherwise the primitive
 * chunk of the content type, nullable or not.
 */
public abstract class AChunkAllocator implements IChunkAllocator {

	/** Generator of the ids of the chunks and chunk sets. */
	private static final AtomicLong CHUNK_ID_GENERATOR = new AtomicLong();

	/** The allocator of the transient chunks. */
	protected final IChunkAllocator transientAllocator;

	/** The allocator of the buffers of the chunks. */
	protected final IBufferAllocator bufferAllocator;

	/** The allocator of the native memory of the chunks. */
	protected final INativeMemoryAllocator memoryAllocator;

	/** The vector allocators, by allocation settings. */
	protected final Map<IAllocationSettings, IVectorAllocator> vectorAllocators = new ConcurrentHashMap<>();

	/**
	 * Creates an allocator that is its own transient allocator.
	 *
	 * @param bufferAllocator the allocator of the buffers
	 * @param memoryAllocator the allocator of native memory
	 */
	protected AChunkAllocator(
			final IBufferAllocator bufferAllocator,
			final INativeMemoryAllocator memoryAllocator) {
		// Null stands for this allocator, which cannot be named inside an explicit constructor
		// call.
		this(null, bufferAllocator, memoryAllocator);
	}

	/**
	 * @param transientAllocator the allocator of the transient chunks, null for this allocator
	 * @param bufferAllocator the allocator of the buffers
	 * @param memoryAllocator the allocator of native memory
	 */
	protected AChunkAllocator(
			final IChunkAllocator transientAllocator,
			final IBufferAllocator bufferAllocator,
			final INativeMemoryAllocator memoryAllocator) {
		// So getTransientAllocator never returns null.
		this.transientAllocator = transientAllocator == null ? this : transientAllocator;
		this.bufferAllocator = bufferAllocator;
		this.memoryAllocator = memoryAllocator;
	}

	/**
	 * Creates the allocator of the vectors of the given settings, in the memory of this allocator.
	 *
	 * @param allocationSettings the settings of the vectors
	 * @return the vector allocator
	 */
	protected abstract IVectorAllocator createInMemoryVectorAllocator(IAllocationSettings allocationSettings);

	/** @return the next id of the sequence of the chunks and chunk sets */
	static long nextChunkId() {
		// The counter is static, so ids are unique across all allocators of the JVM and never
		// reused; the first id is 1.
		return CHUNK_ID_GENERATOR.incrementAndGet();
	}

	@Override
	public long createChunkId() {
		// This is the same sequence as the AChunk ids, so chunk ids and chunk set ids never
		// collide.
		return nextChunkId();
	}

	@Override
	public IBufferAllocator getBufferAllocator() {
		return this.bufferAllocator;
	}

	@Override
	public INativeMemoryAllocator getNativeMemoryAllocator() {
		return this.memoryAllocator;
	}

	@Override
	public IChunkAllocator getTransientAllocator() {
		return this.transientAllocator;
	}

	@Override
	public IVectorAllocator getVectorAllocator(final IAllocationSettings allocationSettings) {
		// computeIfAbsent on a ConcurrentHashMap creates at most one allocator per settings, even
		// under concurrent calls; equal settings share it.
		return this.vectorAllocators.computeIfAbsent(allocationSettings, this::createInMemoryVectorAllocator);
	}

	@Override
	public IChunk<?> allocateChunk(final int dataType, final int chunkSize) {
		return allocateChunk(dataType, chunkSize, null);
	}

	@Override
	public IChunk<?> allocateChunk(
			final int dataType,
			final int chunkSize,
			final IAllocationSettings allocationSettings) {
		// Order matters: an array type goes to a vector chunk before the dictionarized and object
		// tests are asked.
		if (Types.isArray(dataType)) {
			// Without settings, the vectors get settings built from the inner type of the array.
			final IAllocationSettings settings = allocationSettings != null
					? allocationSettings
					: VectorsAllocationSettings.create(-1, com.ixdaro.tech.chunks.api.types.ContentType.fromType(dataType).resolveArrayInnerType());
			return allocateChunkVector(chunkSize, settings);
		} else if (Types.isDictionarized(dataType)) {
			// A dictionarized type gets a positive integer chunk, whatever its content type and
			// nullability.
			return allocateChunkPositiveInteger(chunkSize, 0);
		} else if (!Types.storedAsPrimitive(dataType)) {
			return allocateChunkObject(chunkSize);
		}
		// Nullability picks only the variant of the primitive chunk.
		final boolean nullable = Types.isNullable(dataType);
		return switch (Types.getContentType(dataType)) {
			case Types.CONTENT_BOOLEAN -> allocateChunkBoolean(chunkSize, nullable);
			case Types.CONTENT_INT -> allocateChunkInteger(chunkSize, nullable);
			case Types.CONTENT_LONG -> allocateChunkLong(chunkSize, nullable);
			case Types.CONTENT_FLOAT -> allocateChunkFloat(chunkSize, nullable);
			case Types.CONTENT_DOUBLE -> allocateChunkDouble(chunkSize, nullable);
			// A primitive-stored content type not listed here falls back to an object chunk.
			default -> allocateChunkObject(chunkSize);
		};
	}

	@Override
	public IVectorChunk allocateChunkVector(final int chunkSize, final IAllocationSettings allocationSettings) {
		return new ChunkVector(chunkSize, getVectorAllocator(allocationSettings));
	}

}
