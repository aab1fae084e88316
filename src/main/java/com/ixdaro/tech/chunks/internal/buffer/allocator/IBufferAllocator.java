package com.ixdaro.tech.chunks.internal.buffer.allocator;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;

/**
 * Allocator for {@link java.nio.Buffer}.
 *
 */
public interface IBufferAllocator {

	/**
	 * Returns <tt>true</tt> if this allocator creates buffers using direct
	 * memory.
	 */
	boolean isDirect();

	/**
	 * Allocates an {@link ByteBuffer}.
	 */
	ByteBuffer allocateByteBuffer(int capacity);

	/**
	 * Allocates an {@link ShortBuffer}.
	 */
	ShortBuffer allocateShortBuffer(int capacity);

	/**
	 * Allocates an {@link CharBuffer}.
	 */
	CharBuffer allocateCharBuffer(int capacity);

	/**
	 * Allocates an {@link IntBuffer}.
	 */
	IntBuffer allocateIntBuffer(int capacity);

	/**
	 * Allocates an {@link LongBuffer}.
	 */
	LongBuffer allocateLongBuffer(int capacity);

	/**
	 * Allocates an {@link DoubleBuffer}.
	 */
	DoubleBuffer allocateDoubleBuffer(int capacity);

	/**
	 * Allocates an {@link FloatBuffer}.
	 */
	FloatBuffer allocateFloatBuffer(int capacity);

}
