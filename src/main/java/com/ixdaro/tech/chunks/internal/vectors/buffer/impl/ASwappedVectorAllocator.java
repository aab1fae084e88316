package com.ixdaro.tech.chunks.internal.vectors.buffer.impl;

import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlock;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.DoubleBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.FloatBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.IntegerBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.LongBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.impl.Vectors;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A vector allocator where {@link IBlock}s are based on {@link ByteBuffer} / {@link MappedByteBuffer}.
 * <p>
 * Blocks are allocated in the {@link ASwappedVectorAllocator#allocationSettings}'s {@link IAllocationSettings#getSwapDirectory()}.
 * <p>
 * Two different {@link ASwappedVectorAllocator} allocate re-allocatable vector-ids in different directories (represented by
 * {@link ASwappedVectorAllocator#folder}).
 *
 * @see ABufferVectorAllocator
 */
public abstract class ASwappedVectorAllocator<BufferT extends Buffer> extends ABufferVectorAllocator<BufferT> {

	/** Counter used to name the directory of each {@link ASwappedVectorAllocator}. */
	protected static final AtomicLong VECTOR_POOL_IDX = new AtomicLong(0L);

	/** Folder where blocks are swapped. */
	protected final String folder;
	/** Number of blocks allocated so far. */
	protected int blockCount = 0;

	/**
	 * Constructor of {@link ASwappedVectorAllocator}.
	 */
	protected ASwappedVectorAllocator(final IAllocationSettings allocationSettings) {
		super(allocationSettings);
		// The assert only runs with assertions enabled; otherwise a null directory reaches
		// getSwapDirectory, which returns null and leaves folder null, so the first block
		// allocation fails when building its path.
		assert allocationSettings.getSwapDirectory() != null
				: "Swapping is enabled, directory cannot be null" + allocationSettings;
		folder = getSwapDirectory(allocationSettings.getSwapDirectory());
	}

	/**
	 * @param swapDirectory base path where all swapped blocks created by {@link ASwappedVectorAllocator}s should be published.
	 * @return the directory in which we allow {@link ASwappedVectorAllocator} to create new file swaps.
	 *
	 */
	protected static String getSwapDirectory(final String swapDirectory) {
		if (swapDirectory == null) {
			return null;
		} else {
			// getAndIncrement is shared by every allocator in the JVM, so each one gets its own
			// "allocator_N" directory, even when several use the same base path, and N never
			// repeats within one run.
			final Path directoryPath = Paths.get(swapDirectory, "allocator_" + VECTOR_POOL_IDX.getAndIncrement());
			final boolean created = createDirectoryIfNotExist(swapDirectory, directoryPath);
			// An existing directory means its block files could clash with this allocator's block
			// numbering, which restarts at 1, so the constructor fails instead of reusing it.
			if (!created) {
				throw new IxdaRoRuntimeException("Swapping of a new vector pool should always occur in a new directory."
						+ swapDirectory + " (" + directoryPath + ")");
			}
			return directoryPath.toString();
		}
	}

	/**
	 * Create the given directoryPath if it does not exist.
	 *
	 * @param swapDirectory base path where all swapped blocks created by {@link ASwappedVectorAllocator}s should be published.
	 * @param directoryPath directory to create
	 *
	 * @return true if the directory is created, false otherwise. Can throw {@link IxdaRoRuntimeException} if an {@link IOException} occurs during file creation.
	 *
	 * @see Files#createDirectory(Path, java.nio.file.attribute.FileAttribute[])
	 */
	protected static boolean createDirectoryIfNotExist(final String swapDirectory, final Path directoryPath) {
		// The check and the create are not atomic, so another process can create the directory in
		// between; createDirectory then throws and the error surfaces as the wrapped exception.
		if (!Files.exists(directoryPath)) {
			try {
				// Only one level is created, so the base swap directory must already exist or this
				// throws.
				Files.createDirectory(directoryPath);
				return true;
			} catch (final IOException e) {
				throw new IxdaRoRuntimeException(
						"Unable to create a directory to swap the vectors in " + swapDirectory + " (" + directoryPath + "). ",
						e);
			}
		} else {
			return false;
		}
	}

	@Override
	protected ABufferVectorBlock<BufferT> allocateBlock() {
		// Closing the file after mapping is allowed: the mapping stays valid until the buffer is
		// collected. Each block file is sized by the mapping itself, which grows the new file to
		// the block size.
		try (final RandomAccessFile f = new RandomAccessFile(getNewBlockSwapPath(), "rw")) {
			final MappedByteBuffer mappedByteBuffer =
					f.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, IBlock.getBlockSizeInBytes(allocationSettings));
			return toBuffer(mappedByteBuffer);
		} catch (final IOException e) {
			throw new IxdaRoRuntimeException("Unable to allocate a new swapped vector block.", e);
		}
	}

	/**
	 * @return the path of a new file that can be swapped
	 */
	protected String getNewBlockSwapPath() {
		// The first block is 1, because blockCount is incremented before use. The counter is not
		// synchronized, so concurrent callers could get the same id.
		final int blockId = ++blockCount;
		final int maxNumFiles = Vectors.SWAP_DIRECTORY_MAX_NUM_FILES;
		// Blocks are grouped into subdirectories of maxNumFiles ids each to keep any one directory
		// small. With 1000: block 1 goes to "block_0_to_1000", block 999 to the same, block 1000
		// to "block_1000_to_2000". Since ids start at 1, the first range holds one file fewer.
		final int dirRange = blockId / maxNumFiles;
		final Path directoryPath = Paths.get(folder, "block_" + (dirRange * maxNumFiles) + "_to_" + ((dirRange + 1) * maxNumFiles));
		// The return value is ignored on purpose: the range directory is created by the first
		// block that falls into it and reused by later blocks.
		createDirectoryIfNotExist(folder, directoryPath);
		// blockCount is read again here instead of using blockId, so the name matches the range
		// only if no other call increments it in between.
		return directoryPath.toString() + File.separator + "block_" + blockCount + ".swap";
	}

	/**
	 * Concrete implementation of an {@link ASwappedVectorAllocator} with swapped {@link DoubleBuffer} and  {@link DoubleBlockVector}.
	 */
	public static class SwappedDoubleVectorAllocator extends ASwappedVectorAllocator<DoubleBuffer> {

		/**
		 * @param allocationSettings The chunks Vectors settings.
		 */
		public SwappedDoubleVectorAllocator(final IAllocationSettings allocationSettings) {
			super(allocationSettings);
		}

		@Override
		protected DoubleBlockVector<ABufferVectorBlock<DoubleBuffer>> createVector(final ABufferVectorBlock<DoubleBuffer> block, final int pointer, final int length) {
			return new DoubleBlockVector<>(block, pointer, length);
		}

		@Override
		protected BufferDoubleVectorBlock toBuffer(final ByteBuffer byteBuffer) {
			return new BufferDoubleVectorBlock(this.allocationSettings, byteBuffer.asDoubleBuffer());
		}

		@Override
		protected boolean isReallocationPermitted(final ABlockVector<?> vector) {
			// A vector's storage can be reused only if its block has this allocator's buffer type.
			// Blocks from other allocators or types are refused.
			return vector.getBlock() instanceof BufferDoubleVectorBlock;
		}
	}

	/**
	 * Concrete implementation of an {@link ASwappedVectorAllocator} with swapped {@link FloatBuffer} and  {@link FloatBlockVector}.
	 */
	public static class SwappedFloatVectorAllocator extends ASwappedVectorAllocator<FloatBuffer> {

		/**
		 * @param allocationSettings The chunks Vectors settings.
		 */
		public SwappedFloatVectorAllocator(final IAllocationSettings allocationSettings) {
			super(allocationSettings);
		}

		@Override
		protected FloatBlockVector<ABufferVectorBlock<FloatBuffer>> createVector(final ABufferVectorBlock<FloatBuffer> block, final int pointer, final int length) {
			return new FloatBlockVector<>(block, pointer, length);
		}

		@Override
		protected BufferFloatVectorBlock toBuffer(final ByteBuffer byteBuffer) {
			return new BufferFloatVectorBlock(this.allocationSettings, byteBuffer.asFloatBuffer());
		}

		@Override
		protected boolean isReallocationPermitted(final ABlockVector<?> vector) {
			return vector.getBlock() instanceof BufferFloatVectorBlock;
		}
	}

	/**
	 * Concrete implementation of an {@link ASwappedVectorAllocator} with swapped {@link LongBuffer} and  {@link LongBlockVector}.
	 */
	public static class SwappedLongVectorAllocator extends ASwappedVectorAllocator<LongBuffer> {

		/**
		 * @param allocationSettings The chunks Vectors settings.
		 */
		public SwappedLongVectorAllocator(final IAllocationSettings allocationSettings) {
			super(allocationSettings);
		}

		@Override
		protected ABlockVector<ABufferVectorBlock<LongBuffer>> createVector(final ABufferVectorBlock<LongBuffer> block, final int pointer, final int length) {
			return new LongBlockVector<>(block, pointer, length);
		}

		@Override
		protected BufferLongVectorBlock toBuffer(final ByteBuffer byteBuffer) {
			return new BufferLongVectorBlock(this.allocationSettings, byteBuffer.asLongBuffer());
		}

		@Override
		protected boolean isReallocationPermitted(final ABlockVector<?> vector) {
			return vector.getBlock() instanceof BufferLongVectorBlock;
		}
	}

	/**
	 * Concrete implementation of an {@link ASwappedVectorAllocator} with swapped {@link IntBuffer} and  {@link IntegerBlockVector}.
	 */
	public static class SwappedIntegerVectorAllocator extends ASwappedVectorAllocator<IntBuffer> {

		/**
		 * @param allocationSettings The chunks Vectors settings.
		 */
		public SwappedIntegerVectorAllocator(final IAllocationSettings allocationSettings) {
			super(allocationSettings);
		}

		@Override
		protected ABlockVector<ABufferVectorBlock<IntBuffer>> createVector(final ABufferVectorBlock<IntBuffer> block, final int pointer, final int length) {
			return new IntegerBlockVector<>(block, pointer, length);
		}

		@Override
		protected BufferIntegerVectorBlock toBuffer(final ByteBuffer byteBuffer) {
			return new BufferIntegerVectorBlock(this.allocationSettings, byteBuffer.asIntBuffer());
		}

		@Override
		protected boolean isReallocationPermitted(final ABlockVector<?> vector) {
			return vector.getBlock() instanceof BufferIntegerVectorBlock;
		}
	}
}
