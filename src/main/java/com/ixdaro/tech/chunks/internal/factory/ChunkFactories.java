package com.ixdaro.tech.chunks.internal.factory;

import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.api.types.ContentType;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.IChunkAllocator;
import com.ixdaro.tech.chunks.internal.chunkset.impl.ChunkFactory;
import com.ixdaro.tech.chunks.internal.impl.ChunkMarked;
import com.ixdaro.tech.chunks.internal.impl.ChunkMarkedVector;
import com.ixdaro.tech.chunks.internal.vectors.IVectorChunk;

/**
 * Utility class that provides methods to instanciate specific implementations of {@link IChunkFactory}.
 * @see IChunkFactory
 * @see #createChunkFactory(int, boolean, IAllocationSettings, boolean)
 */
public final class ChunkFactories {

	/**
	 * Never instantiated; every factory is reached through the static methods below.
	 */
	private ChunkFactories() {}

	/**
	 * Creates an {@link IChunkFactory} for doubles
	 * @param isTransient true if creates transient chunks, false if they are off heap.
	 * @param allocationSettings used to bind chunk size and chunk items number
	 * @param nullable if true adds null capabilities to the chunks.
	 * @param useMarkedChunks set true to encapsulate chunks with a {@link ChunkMarked}.
	 * @return a ChunkFactory allocating chunks of doubles.
	 */
	public static IChunkFactory<Double> doubleChunkFactory(final boolean isTransient, final IAllocationSettings allocationSettings, boolean nullable, boolean useMarkedChunks) {
		// The nullable flag only selects which allocator call is made; the chunk type stays the
		// same.
		final IChunkCreator<Double> chunkCreator = nullable
				? IChunkCreator.DOUBLE_NULLABLE_CHUNK_CREATOR
						: IChunkCreator.DOUBLE_CHUNK_CREATOR;
		// With marked chunks, every data chunk of the requested size gets a boolean companion
		// chunk of the same size, so each creation allocates twice.
		return new ChunkFactory<>(isTransient, allocationSettings, useMarkedChunks 
				? useMarkedChunk(chunkCreator) 
						: chunkCreator);
	}

	/**
	 * Creates an {@link IChunkFactory} for floats
	 * @param isTransient true if creates transient chunks, false if they are off heap.
	 * @param allocationSettings used to bind chunk size and chunk items number
	 * @param nullable if true adds null capabilities to the chunks.
	 * @param useMarkedChunks set true to encapsulate chunks with a {@link ChunkMarked}.
	 * @return a ChunkFactory allocating chunks of floats.
	 */
	public static IChunkFactory<Float> floatChunkFactory(final boolean isTransient, final IAllocationSettings allocationSettings, boolean nullable, boolean useMarkedChunks) {
		final IChunkCreator<Float> chunkCreator = nullable
				? IChunkCreator.FLOAT_NULLABLE_CHUNK_CREATOR
						: IChunkCreator.FLOAT_CHUNK_CREATOR;
		return new ChunkFactory<>(isTransient, allocationSettings, useMarkedChunks 
				? useMarkedChunk(chunkCreator) 
						: chunkCreator);
	}

	/**
	 * Creates an {@link IChunkFactory} for longs
	 * @param isTransient true if creates transient chunks, false if they are off heap.
	 * @param allocationSettings used to bind chunk size and chunk items number
	 * @param nullable if true adds null capabilities to the chunks.
	 * @param useMarkedChunks set true to encapsulate chunks with a {@link ChunkMarked}.
	 * @return a ChunkFactory allocating chunks of longs.
	 */
	public static IChunkFactory<Long> longChunkFactory(final boolean isTransient, final IAllocationSettings allocationSettings, boolean nullable, boolean useMarkedChunks) {
		final IChunkCreator<Long> chunkCreator = nullable
				? IChunkCreator.LONG_NULLABLE_CHUNK_CREATOR
						: IChunkCreator.LONG_CHUNK_CREATOR;
		return new ChunkFactory<>(isTransient, allocationSettings, useMarkedChunks 
				? useMarkedChunk(chunkCreator) 
						: chunkCreator);
	}

	/**
	 * Creates an {@link IChunkFactory} for ints
	 * @param isTransient true if creates transient chunks, false if they are off heap.
	 * @param allocationSettings used to bind chunk size and chunk items number
	 * @param nullable if true adds null capabilities to the chunks.
	 * @param useMarkedChunks set true to encapsulate chunks with a {@link ChunkMarked}.
	 * @return a ChunkFactory allocating chunks of ints.
	 */
	public static IChunkFactory<Integer> intChunkFactory(final boolean isTransient, final IAllocationSettings allocationSettings, boolean nullable, boolean useMarkedChunks) {
		final IChunkCreator<Integer> chunkCreator = nullable
				? IChunkCreator.INT_NULLABLE_CHUNK_CREATOR
						: IChunkCreator.INT_CHUNK_CREATOR;
		return new ChunkFactory<>(isTransient, allocationSettings, useMarkedChunks 
				? useMarkedChunk(chunkCreator)
						: chunkCreator);
	}

	/**
	 * Creates an {@link IChunkFactory} for objects
	 * @param isTransient true if creates transient chunks, false if they are off heap.
	 * @param allocationSettings used to bind chunk size and chunk items number
	 * @param useMarkedChunks set true to encapsulate chunks with a {@link ChunkMarked}.
	 * @return a ChunkFactory allocating chunks of objects.
	 */
	public static IChunkFactory<Object> objectChunkFactory(final boolean isTransient, final IAllocationSettings allocationSettings, boolean useMarkedChunks) {
		// Object chunks have no nullable variant; the allocator call takes only a size.
		return new ChunkFactory<>(isTransient, allocationSettings, useMarkedChunks
				? useMarkedChunk(IChunkCreator.OBJECT_CHUNK_CREATOR)
						: IChunkCreator.OBJECT_CHUNK_CREATOR);
	}

	/**
	 * Creates an {@link IChunkFactory} for booleans
	 * @param isTransient true if creates transient chunks, false if they are off heap.
	 * @param allocationSettings used to bind chunk size and chunk items number
	 * @param nullable if true adds null capabilities to the chunks.
	 * @param useMarkedChunks set true to encapsulate chunks with a {@link ChunkMarked}.
	 * @return a ChunkFactory allocating chunks of booleans.
	 */
	public static IChunkFactory<Boolean> booleanChunkFactory(final boolean isTransient, final IAllocationSettings allocationSettings, boolean nullable, boolean useMarkedChunks) {
		final IChunkCreator<Boolean> chunkCreator = nullable
				? IChunkCreator.BOOLEAN_NULLABLE_CHUNK_CREATOR
						: IChunkCreator.BOOLEAN_CHUNK_CREATOR;
		return new ChunkFactory<>(isTransient, allocationSettings, useMarkedChunks 
				? useMarkedChunk(chunkCreator)
						: chunkCreator);
	}

	/**
	 * Creates an {@link IChunkFactory} for {@link IVector}, wrapping each chunk in a {@link ChunkMarkedVector}.
	 * @param inputDataType data type of the chunks
	 * @param isTransient true if creates transient chunks, false if they are off heap.
	 * @param allocationSettings used to bind chunk size and chunk items number
	 * @return a ChunkFactory allocating chunks of {@link IVector}.
	 */
	public static IChunkFactory<IVector> chunkMarkedVectorFactory(final int inputDataType, final boolean isTransient, final IAllocationSettings allocationSettings) {
		// allocationSettings2 is the value the factory passes at creation time, not the captured
		// allocationSettings, so a factory that reports other settings is respected.
		return new ChunkFactory<>(isTransient, allocationSettings, (chunkAllocator, allocationSettings2, size) -> {
			// The cast assumes the allocator returns an IVectorChunk for array types; any other
			// chunk fails here with a ClassCastException.
			final IVectorChunk chunkVector = (IVectorChunk) chunkAllocator.allocateChunk(inputDataType, size, allocationSettings2);
			// Vector chunks are always wrapped with a boolean companion chunk of the same size,
			// whatever the marked-chunk flag would be.
			return new ChunkMarkedVector(chunkVector, chunkAllocator.allocateChunkBoolean(size, false));
		});
	}

	/**
	 * Creates a {@link IChunkFactory} according to the type provided.
	 * This is a generic way to create ChunkFactories of different types of chunks.
	 * Indeed, the return type of the {@link IChunkFactory#createChunk(int)} method depends on the type
	 * of the ChunkFactory itself.
	 * @param inputDataType data type the chunks have to contain
	 * @param isTransient true if creates transient chunks, false if they are off heap.
	 * 	May be ignored depending on the {@link IChunkAllocator} implementation used for creating the chunk
	 * @param allocationSettings used to bind chunk size and chunk items number when allocating the chunk
	 * @param useMarkedChunk set true to encapsulate chunks with a {@link ChunkMarked}. Ignored for primitive array types.
	 * @return a {@link IChunkFactory} that generates chunks of the type specified in parameters.
	 * @see IChunkFactory
	 */
	public static IChunkFactory<?> createChunkFactory(
			final int inputDataType,
			final boolean isTransient,
			final IAllocationSettings allocationSettings,
			final boolean useMarkedChunk) {
		// The content type decides the factory; nullability is read separately from the same type
		// code and only matters for the primitive cases.
		final ContentType contentType = ContentType.fromType(inputDataType);
		final boolean isNullable = Types.isNullable(inputDataType);
		// This switch has no default branch, so a new ContentType constant stops compilation until
		// it is mapped here.
		return switch(contentType){
			case ContentType.INTEGER -> intChunkFactory(isTransient, allocationSettings, isNullable, useMarkedChunk);
			case ContentType.LONG -> longChunkFactory(isTransient, allocationSettings, isNullable, useMarkedChunk);
			case ContentType.FLOAT -> floatChunkFactory(isTransient, allocationSettings, isNullable, useMarkedChunk);
			case ContentType.DOUBLE -> doubleChunkFactory(isTransient, allocationSettings, isNullable, useMarkedChunk);
			case ContentType.BOOLEAN -> booleanChunkFactory(isTransient, allocationSettings, isNullable, useMarkedChunk);
			// Boolean, string and object arrays are held as plain objects, not as vectors, so they
			// follow the marked-chunk flag.
			case ContentType.STRING, ContentType.OBJECT, ContentType.OBJECT_ARRAY, ContentType.BOOLEAN_ARRAY, ContentType.STRING_ARRAY -> objectChunkFactory(isTransient, allocationSettings, useMarkedChunk);
			// Only numeric arrays become vector chunks; they ignore useMarkedChunk and are always
			// marked.
			case ContentType.INTEGER_ARRAY, ContentType.LONG_ARRAY, ContentType.FLOAT_ARRAY, ContentType.DOUBLE_ARRAY -> chunkMarkedVectorFactory(inputDataType, isTransient, allocationSettings);
		};
	}

	/**
	 * The data chunk is created before its boolean companion; both get the same size so positions
	 * line up one to one.
	 */
	private static <T> IChunkCreator<T> useMarkedChunk(final IChunkCreator<T> defaultChunkCreator) {
		return ( IChunkAllocator allocator,  IAllocationSettings allocationSettings,  int size)-> 
			new ChunkMarked<>(defaultChunkCreator.createChunk(allocator, allocationSettings, size), allocator.allocateChunkBoolean(size, false));
	}

}
