/*
 * Hands out off-heap NIO buffers from one shared instance: byte buffers come straight from
 * ByteBuffer.allocateDirect, and each other element type is a view over a direct byte buffer sized
 * by that type's width. Two static helpers sit beside the allocation methods: one estimates the
 * memory charged for a buffer, and one reads the JVM's buffer pool beans and formats their
 * figures.
 */
package com.ixdaro.tech.chunks.internal.buffer.allocator.impl;

import com.ixdaro.tech.chunks.internal.buffer.allocator.IBufferAllocator;
import com.ixdaro.tech.chunks.internal.memory.INativeMemoryAllocator;
import com.ixdaro.tech.core.internal.memory.PlatformOperations;

import java.lang.management.BufferPoolMXBean;
import java.lang.management.ManagementFactory;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;
import java.util.List;

/**
 * Direct buffer allocator.
 *
 */
public class DirectBufferAllocator implements IBufferAllocator {

	/** Singleton instance */
	private static final DirectBufferAllocator INSTANCE = new DirectBufferAllocator();

	/** Returns {@link DirectBufferAllocator} singleton */
	public static DirectBufferAllocator allocator() {
		return DirectBufferAllocator.INSTANCE;
	}

	@Override
	public boolean isDirect() {
		// Because this is true, Buffers.zeroize and Buffers.oneize fill these buffers through one
		// native memory write rather than an element-by-element loop.
		return true;
	}

	@Override
	public ByteBuffer allocateByteBuffer(final int capacity) {
		return ByteBuffer.allocateDirect(capacity);
	}

	@Override
	public ShortBuffer allocateShortBuffer(final int capacity) {
		// The capacity counts shorts, so the byte size is doubled: capacity 10 gives a 20-byte
		// direct buffer whose short view has capacity 10. For capacities above 2^30 the int
		// product wraps negative, and allocateDirect rejects it.
		final ByteBuffer bb = allocateByteBuffer(2 * capacity);
		return bb.asShortBuffer();
	}

	@Override
	public CharBuffer allocateCharBuffer(final int capacity) {
		final ByteBuffer bb = allocateByteBuffer(2 * capacity);
		return bb.asCharBuffer();
	}

	@Override
	public IntBuffer allocateIntBuffer(final int capacity) {
		// Four bytes per int, so capacity 5 reserves 20 bytes; the view keeps the byte buffer's
		// byte order, big-endian by default.
		final ByteBuffer bb = allocateByteBuffer(4 * capacity);
		return bb.asIntBuffer();
	}

	@Override
	public LongBuffer allocateLongBuffer(final int capacity) {
		// Eight bytes per long, so capacity 64 reserves 512 bytes.
		final ByteBuffer bb = allocateByteBuffer(8 * capacity);
		return bb.asLongBuffer();
	}

	@Override
	public DoubleBuffer allocateDoubleBuffer(final int capacity) {
		final ByteBuffer bb = allocateByteBuffer(8 * capacity);
		return bb.asDoubleBuffer();
	}

	@Override
	public FloatBuffer allocateFloatBuffer(final int capacity) {
		final ByteBuffer bb = allocateByteBuffer(4 * capacity);
		return bb.asFloatBuffer();
	}

	/**
	 * Returns the amount of memory allocated for the provided buffer. When direct memory is page
	 * aligned, an extra page is accounted for each buffer.
	 *
	 * @param buffer
	 *            the buffer to compute allocated memory for
	 * @return the allocated memory
	 */
	public static long getAllocatedMemory(final Buffer buffer) {
		// The capacity is the element count of the buffer's own type, not a byte count.
		final int cap = buffer.capacity();
		if (PlatformOperations.isDirectMemoryPageAligned()) {
			// With page alignment, a 100-element buffer counts as 100 plus one PAGE_SIZE.
			return Math.max(1L, cap + INativeMemoryAllocator.PAGE_SIZE);
		}
		// Without alignment the count is the capacity itself, raised to 1 when it is 0 or 1.
		return cap > 1 ? cap : 1L;
	}

	/** Allocated off-heap memory stats. */
	public static void reportDirectMemory() {
		final List<BufferPoolMXBean> beans = ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class);
		// There are 2^20 bytes in a megabyte, and the integer division below truncates, so
		// 3,500,000 bytes shows as 3mb.
		final long mb = 1 << 20;
		for (final BufferPoolMXBean bean : beans) {
			final long count = bean.getCount();
			final long total = bean.getTotalCapacity();
			final long used = bean.getMemoryUsed();
			final StringBuilder sb = new StringBuilder();
			sb.append("'").append(bean.getName()).append("' memory pool, ");//$NON-NLS-1$
			sb.append("used=").append(used / mb).append("mb, ");//$NON-NLS-1$
			sb.append("max=").append(total / mb).append("mb, ");//$NON-NLS-1$
			sb.append("count=").append(count).append(".");//$NON-NLS-1$
		}
	}
}
