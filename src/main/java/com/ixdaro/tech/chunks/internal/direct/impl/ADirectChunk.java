package com.ixdaro.tech.chunks.internal.direct.impl;

import com.ixdaro.tech.chunks.internal.impl.AChunk;
import com.ixdaro.tech.chunks.internal.memory.INativeMemoryAllocator;
import com.ixdaro.tech.core.internal.util.UnsafeUtil;

import sun.misc.Unsafe;

/**
 * Base of the chunks whose values are stored in native memory.
 *
 * <p>The memory, of the size in bytes given by the subclass, is drawn from a native memory allocator
 * when the chunk is created and filled with zeros (or the given initial byte); it is given back
 * to the allocator by the action {@link #destroy()} returns.
 *
 * @param <K> the type of the values of the chunk
 */
public abstract class ADirectChunk<K> extends AChunk<K> {

	private static final long serialVersionUID = 60100L;

	/** Access to native memory. */
	protected static final Unsafe UNSAFE = UnsafeUtil.getUnsafe();

	/** The size of the memory of the chunk, in bytes. */
	protected final int size;

	/** The allocator the memory of the chunk comes from. */
	protected final transient INativeMemoryAllocator allocator;

	/** The node the memory was allocated on. */
	protected final int node;

	/** The address of the memory of the chunk. */
	protected final transient long address;

	/**
	 * Allocates the memory of the chunk, filled with zeros.
	 *
	 * @param size the size of the memory, in bytes
	 * @param allocator the allocator of native memory
	 */
	protected ADirectChunk(final int size, final INativeMemoryAllocator allocator) {
		this(size, (byte) 0, allocator);
	}

	/**
	 * Allocates the memory of the chunk, every byte set to the given value.
	 *
	 * @param size the size of the memory, in bytes
	 * @param initialValue the value of every byte
	 * @param allocator the allocator of native memory
	 */
	protected ADirectChunk(final int size, final byte initialValue, final INativeMemoryAllocator allocator) {
		this.size = size;
		this.allocator = allocator;
		// The node is read first because the same value goes to allocateMemory and, later, back to
		// freeMemory in destroy().
		this.node = allocator.getNode();
		this.address = allocator.allocateMemory(size, this.node);
		// Called once address and size are set, because it writes the whole block through them.
		initialize(initialValue);
	}

	/**
	 * Sets every byte of the memory of the chunk.
	 *
	 * @param value the value of every byte
	 */
	protected void initialize(final byte value) {
		// Covers all size bytes of the block, from address to address + size - 1.
		UNSAFE.setMemory(this.address, this.size, value);
	}

	@Override
	public void reset() {
		// Nothing to do
	}

	@Override
	public Runnable destroy() {
		// The action does not hold the chunk, so that the chunk can be collected before it runs.
		final INativeMemoryAllocator allocator = this.allocator;
		final long address = this.address;
		final int size = this.size;
		final int node = this.node;
		// Each run of this action calls freeMemory on the same address.
		return () -> allocator.freeMemory(address, size, node);
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		// Object header, the size, the node, the address and the allocator.
		return 16L + 4L + 4L + 8L + 8L;
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		// Exactly the byte count passed to the allocator, including any minimum size a subclass
		// rounds up to.
		return this.size;
	}

}
