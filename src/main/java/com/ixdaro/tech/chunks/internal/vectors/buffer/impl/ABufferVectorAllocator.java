/*
 * Allocates block vectors whose storage is a java.nio buffer. allocateBlock asks the shared buffer
 * allocator from Chunks for a ByteBuffer of IBlock.getBlockSizeInBytes bytes for the settings. The
 * subclass's toBuffer then wraps that buffer as a typed view inside a typed block. Four nested
 * allocators cover int, long, float and double; each pairs a view (asIntBuffer and the like) with
 * its block class and its vector class. Each one permits reallocation only for a vector whose
 * block is its own block class.
 */
package com.ixdaro.tech.chunks.internal.vectors.buffer.impl;

import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.internal.impl.Chunks;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlock;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVectorAllocator;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.DoubleBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.FloatBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.IntegerBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.LongBlockVector;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;

public abstract class ABufferVectorAllocator<BufferT extends Buffer>
		extends ABlockVectorAllocator<ABufferVectorBlock<BufferT>> {

	protected ABufferVectorAllocator(final IAllocationSettings allocationSettings) {
		super(allocationSettings);
	}

	@Override
	protected ABufferVectorBlock<BufferT> allocateBlock() {
		// Every block has the same byte size for a given allocator, taken from its allocation
		// settings.
		return toBuffer(
				Chunks.allocator()
						.getBufferAllocator()
						.allocateByteBuffer(IBlock.getBlockSizeInBytes(this.allocationSettings)));
	}

	/**
	 * Implementations wrap the raw bytes as a typed buffer view; the view shares content with the
	 * ByteBuffer.
	 */
	protected abstract ABufferVectorBlock<BufferT> toBuffer(ByteBuffer buffer);

	/** Allocates {@link IntegerBlockVector}. */
	public static class BufferIntegerVectorAllocator
			extends ABufferVectorAllocator<IntBuffer> {

		public BufferIntegerVectorAllocator(final IAllocationSettings allocationSettings) {
			super(allocationSettings);
		}

		@Override
		protected ABlockVector<ABufferVectorBlock<IntBuffer>> createVector(final ABufferVectorBlock<IntBuffer> block,
				final int pointer,
				final int length) {
			// The pointer and length passed in become the vector's position and length inside the
			// block.
			return new IntegerBlockVector<>(block, pointer, length);
		}

		@Override
		protected BufferIntegerVectorBlock toBuffer(final ByteBuffer buffer) {
			// An int view holds one element per 4 bytes, so 4096 bytes give 1024 ints.
			return new BufferIntegerVectorBlock(this.allocationSettings, buffer.asIntBuffer());
		}

		@Override
		protected boolean isReallocationPermitted(final ABlockVector<?> vector) {
			// Reallocation is allowed only when the vector's block is an int buffer block, so
			// values are never moved between blocks of other element types.
			return vector.getBlock() instanceof BufferIntegerVectorBlock;
		}

	}

	/** Allocates {@link LongBlockVector}. */
	public static class BufferLongVectorAllocator
			extends ABufferVectorAllocator<LongBuffer> {

		/** Constructor. */
		public BufferLongVectorAllocator(final IAllocationSettings allocationSettings) {
			super(allocationSettings);
		}

		@Override
		protected ABlockVector<ABufferVectorBlock<LongBuffer>> createVector(final ABufferVectorBlock<LongBuffer> block,
				final int pointer,
				final int length) {
			// Here the pointer is passed as the position of the resulting LongBlockVector.
			return new LongBlockVector<>(block, pointer, length);
		}

		@Override
		protected BufferLongVectorBlock toBuffer(final ByteBuffer buffer) {
			// A long view holds one element per 8 bytes, so 4096 bytes give 512 longs.
			return new BufferLongVectorBlock(this.allocationSettings, buffer.asLongBuffer());
		}

		@Override
		protected boolean isReallocationPermitted(final ABlockVector<?> vector) {
			// Only vectors already held in a long buffer block may be reallocated here.
			return vector.getBlock() instanceof BufferLongVectorBlock;
		}
	}

	/** Allocates {@link FloatBlockVector}. */
	public static class BufferFloatVectorAllocator
			extends ABufferVectorAllocator<FloatBuffer> {

		/** Constructor. */
		public BufferFloatVectorAllocator(final IAllocationSettings allocationSettings) {
			super(allocationSettings);
		}

		@Override
		protected FloatBlockVector<ABufferVectorBlock<FloatBuffer>> createVector(final ABufferVectorBlock<FloatBuffer> block,
				final int pointer,
				final int length) {
			return new FloatBlockVector<>(block, pointer, length);
		}

		@Override
		protected BufferFloatVectorBlock toBuffer(final ByteBuffer buffer) {
			// Float elements take 4 bytes each, as with the int view.
			return new BufferFloatVectorBlock(this.allocationSettings, buffer.asFloatBuffer());
		}

		@Override
		protected boolean isReallocationPermitted(final ABlockVector<?> vector) {
			// Only vectors whose block is a float buffer block may be reallocated here.
			return vector.getBlock() instanceof BufferFloatVectorBlock;
		}

	}

	/** Allocates {@link DoubleBlockVector}. */
	public static class BufferDoubleVectorAllocator
			extends ABufferVectorAllocator<DoubleBuffer> {

		/** Constructor. */
		public BufferDoubleVectorAllocator(final IAllocationSettings allocationSettings) {
			super(allocationSettings);
		}

		@Override
		protected DoubleBlockVector<ABufferVectorBlock<DoubleBuffer>> createVector(final ABufferVectorBlock<DoubleBuffer> block,
				final int pointer,
				final int length) {
			return new DoubleBlockVector<>(block, pointer, length);
		}

		@Override
		protected BufferDoubleVectorBlock toBuffer(final ByteBuffer buffer) {
			// Double elements take 8 bytes each, as with the long view.
			return new BufferDoubleVectorBlock(this.allocationSettings, buffer.asDoubleBuffer());
		}

		@Override
		protected boolean isReallocationPermitted(final ABlockVector<?> vector) {
			// Only vectors whose block is a double buffer block may be reallocated here.
			return vector.getBlock() instanceof BufferDoubleVectorBlock;
		}
	}
}
