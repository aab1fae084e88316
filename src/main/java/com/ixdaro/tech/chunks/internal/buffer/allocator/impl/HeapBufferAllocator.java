/*
 * Hands out on-heap NIO buffers from one shared instance, allocating each element type through its
 * own allocate method. Capacities are passed through as element counts, with no byte-size
 * multiplication and no byte-buffer views.
 */
package com.ixdaro.tech.chunks.internal.buffer.allocator.impl;

import com.ixdaro.tech.chunks.internal.buffer.allocator.IBufferAllocator;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;

/**
 * Heap buffer allocator.
 *
 */
public class HeapBufferAllocator implements IBufferAllocator {

	/** Singleton instance */
	private static final HeapBufferAllocator INSTANCE = new HeapBufferAllocator();

	/** Returns {@link HeapBufferAllocator} singleton */
	public static HeapBufferAllocator allocator() {
		return HeapBufferAllocator.INSTANCE;
	}

	@Override
	public boolean isDirect() {
		// Because this is false, Buffers.zeroize and Buffers.oneize clear these buffers with a
		// per-element loop, while Buffers.setMemory throws UnsupportedOperationException for them.
		return false;
	}

	@Override
	public ByteBuffer allocateByteBuffer(final int capacity) {
		return ByteBuffer.allocate(capacity);
	}

	@Override
	public ShortBuffer allocateShortBuffer(final int capacity) {
		// The result is backed by a short array of exactly this length, so capacity 10 holds 10
		// shorts.
		return ShortBuffer.allocate(capacity);
	}

	@Override
	public CharBuffer allocateCharBuffer(final int capacity) {
		return CharBuffer.allocate(capacity);
	}

	@Override
	public IntBuffer allocateIntBuffer(final int capacity) {
		return IntBuffer.allocate(capacity);
	}

	@Override
	public LongBuffer allocateLongBuffer(final int capacity) {
		return LongBuffer.allocate(capacity);
	}

	@Override
	public DoubleBuffer allocateDoubleBuffer(final int capacity) {
		return DoubleBuffer.allocate(capacity);
	}

	@Override
	public FloatBuffer allocateFloatBuffer(final int capacity) {
		return FloatBuffer.allocate(capacity);
	}
}
