package com.ixdaro.tech.chunks.internal.vectors.direct.impl;

import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.api.vectors.AllocationType;
import com.ixdaro.tech.chunks.internal.memory.INativeMemoryAllocator;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlock;
import com.ixdaro.tech.core.api.cell.ICellWriter;
import com.ixdaro.tech.core.api.cell.IReadableCell;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.util.UnsafeUtil;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.DefaultMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import java.util.concurrent.atomic.AtomicLong;

import sun.misc.Unsafe;

/**
 * Base of the blocks of vectors stored in native memory.
 *
 * <p>A block holds the components of several vectors in one memory area of
 * {@link IBlock#getBlockSizeInBytes(IAllocationSettings) its block size}, drawn from a native memory
 * allocator. Each vector placed in the block acquires it and releases it with the number of its
 * components: the memory is freed when the last vector releases the block. The operations that
 * the typed subclass does not write are not implemented, as in the buffer blocks.
 */
public abstract class ADirectVectorBlock implements IBlock {

	private static final String NOT_IMPLEMENTED = "This method is not implemented for the block ";

	/** Access to native memory. */
	protected static final Unsafe UNSAFE = UnsafeUtil.getUnsafe();

	/** Id of the block. */
	protected final int id;

	/** The allocation settings of the block. */
	protected final IAllocationSettings allocationSettings;

	/** The allocator the memory of the block comes from. */
	protected final INativeMemoryAllocator allocator;

	/** The node the memory was allocated on. */
	protected final int node;

	/** The size of the block, in bytes. */
	protected final int size;

	/** The address of the memory of the block. */
	protected final long address;

	/** Number of vectors using the block. */
	protected final AtomicLong counter = new AtomicLong();

	/** Number of components released by the vectors of the block. */
	protected final AtomicLong numberComponentsFreed = new AtomicLong();

	/**
	 * Allocates the memory of the block.
	 *
	 * @param allocationSettings the allocation settings of the block
	 * @param allocator the allocator of native memory
	 */
	protected ADirectVectorBlock(
			final IAllocationSettings allocationSettings,
			final INativeMemoryAllocator allocator) {
		this.allocationSettings = allocationSettings;
		this.allocator = allocator;
		// The node is read once and kept, so the memory is later freed on the node it was
		// allocated on.
		this.node = allocator.getNode();
		// The size is computed once and kept, so the free call gets the same size as the
		// allocation.
		this.size = IBlock.getBlockSizeInBytes(allocationSettings);
		this.address = allocator.allocateMemory(this.size, this.node);
		// The id is taken only after the allocation returns, so an allocation that throws uses up
		// no id.
		this.id = ID_GENERATOR.getAndIncrement();
	}

	/** @return the address of the memory of the block */
	public long getAddress() {
		return this.address;
	}

	/**
	 * Copies the component at a position into a cell.
	 *
	 * @param position the position of the component in the block
	 * @param cell the cell
	 */
	public abstract void copyInto(int position, ICellWriter cell);

	/**
	 * Writes the value of a cell at a position.
	 *
	 * @param position the position of the component in the block
	 * @param cell the cell
	 */
	public abstract void writeFromCell(int position, IReadableCell cell);

	@Override
	public int getId() {
		return this.id;
	}

	@Override
	public IAllocationSettings getAllocationSettings() {
		return this.allocationSettings;
	}

	@Override
	public AllocationType getAllocation() {
		// Every block in this hierarchy reports the DIRECT allocation type.
		return AllocationType.DIRECT;
	}

	@Override
	public void acquire() {
		final long next = this.counter.incrementAndGet();
		// Incrementing past Long.MAX_VALUE wraps to a negative value, so a negative result is how
		// an overflow shows up.
		if (next < 0) {
			throw new IxdaRoRuntimeException(
					"The number of vectors in the block is bigger than " + Long.MAX_VALUE + "(" + next + ")");
		}
	}

	@Override
	public void release(int componentsCount) {
		// The freed components are counted on every release, including the last one. When the
		// count of vectors reaches zero, the freeing action is handed to the collector instead of
		// running here. A negative count means the block was released more often than it was
		// acquired.
		final long next = this.counter.decrementAndGet();
		this.numberComponentsFreed.addAndGet(componentsCount);
		if (next == 0) {
			ActiveCollector.INSTANCE.register(destroy());
		} else if (next < 0) {
			throw new IllegalStateException("Releasing a block that is never acquired! " + next + " " + this);
		}
	}

	@Override
	public double getPercentGarbage() {
		// This is the share of the capacity whose components were released. For example, 256
		// released components in a block of capacity 1024 give 0.25.
		return this.numberComponentsFreed.doubleValue() / capacity();
	}

	/** @return the action freeing the memory of the block */
	protected Runnable destroy() {
		// Only the fields are passed, so the returned action frees the same address, size and node
		// that the constructor used.
		return destroyer(this.allocator, this.address, this.size, this.node);
	}

	/** The action does not hold the block, so that the block can be collected before it runs. */
	static Runnable destroyer(final INativeMemoryAllocator allocator, final long address, final int size, final int node) {
		return () -> allocator.freeMemory(address, size, node);
	}

	/**
	 * Returns the rank using the nearest rank method.
	 *
	 * @param length Length of the segment
	 * @param r Quantile
	 * @return {@code r * length} rounded to the upper int.
	 */
	protected int nearestRank(final int length, final double r) {
		// For example, length 10 and r 0.25 give ceil(2.5) = 3, and r 1 gives 10, the last rank.
		return (int) Math.ceil(length * r);
	}

	@Override
	public AMemoryStatistic getMemoryStatistic(IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
		// The whole block size is reported as the footprint, however many vectors still use the
		// block.
		return new DefaultMemoryStatistic.Builder().withMemoryFootPrint(this.size, 0L)
				.withCreatorClasses(getClass())
				.build();
	}

	@Override
	public void transfer(final int position, final double[] dest) {
		// The base class implements no element access; typed subclasses override only the
		// operations their element type supports.
		throw notImplemented();
	}

	@Override
	public void transfer(final int position, final float[] dest) {
		throw notImplemented();
	}

	@Override
	public void transfer(final int position, final long[] dest) {
		throw notImplemented();
	}

	@Override
	public void transfer(final int position, final int[] dest) {
		throw notImplemented();
	}

	@Override
	public void write(final int position, final double[] src) {
		throw notImplemented();
	}

	@Override
	public void write(final int position, final float[] src) {
		throw notImplemented();
	}

	@Override
	public void write(final int position, final long[] src) {
		throw notImplemented();
	}

	@Override
	public void write(final int position, final int[] src) {
		throw notImplemented();
	}

	@Override
	public void write(final int position, final Object v) {
		throw notImplemented();
	}

	@Override
	public void fillDouble(final int position, final int lgth, final double v) {
		throw notImplemented();
	}

	@Override
	public void fillFloat(final int position, final int lgth, final float v) {
		throw notImplemented();
	}

	@Override
	public void fillLong(final int position, final int lgth, final long v) {
		throw notImplemented();
	}

	@Override
	public void fillInt(final int position, final int lgth, final int v) {
		throw notImplemented();
	}

	@Override
	public void scale(final int position, final int lgth, final double v) {
		throw notImplemented();
	}

	@Override
	public void scale(final int position, final int lgth, final float v) {
		throw notImplemented();
	}

	@Override
	public void scale(final int position, final int lgth, final long v) {
		throw notImplemented();
	}

	@Override
	public void scale(final int position, final int lgth, final int v) {
		throw notImplemented();
	}

	@Override
	public void divide(final int position, final int lgth, final long v) {
		throw notImplemented();
	}

	@Override
	public void divide(final int position, final int lgth, final int v) {
		throw notImplemented();
	}

	@Override
	public void translate(final int position, final int lgth, final double v) {
		throw notImplemented();
	}

	@Override
	public void translate(final int position, final int lgth, final float v) {
		throw notImplemented();
	}

	@Override
	public void translate(final int position, final int lgth, final long v) {
		throw notImplemented();
	}

	@Override
	public void translate(final int position, final int lgth, final int v) {
		throw notImplemented();
	}

	@Override
	public double readDouble(int position) {
		throw notImplemented();
	}

	@Override
	public float readFloat(int position) {
		throw notImplemented();
	}

	@Override
	public long readLong(int position) {
		throw notImplemented();
	}

	@Override
	public int readInt(int position) {
		throw notImplemented();
	}

	@Override
	public boolean readBoolean(final int position) {
		throw notImplemented();
	}

	@Override
	public void writeDouble(final int position, final double v) {
		throw notImplemented();
	}

	@Override
	public void writeFloat(final int position, final float v) {
		throw notImplemented();
	}

	@Override
	public void writeLong(final int position, final long v) {
		throw notImplemented();
	}

	@Override
	public void writeInt(final int position, final int v) {
		throw notImplemented();
	}

	@Override
	public void writeBoolean(final int position, final boolean value) {
		throw notImplemented();
	}

	@Override
	public Object read(int index) {
		throw notImplemented();
	}

	@Override
	public boolean isNull(int position) {
		throw notImplemented();
	}

	@Override
	public void addDouble(int position, double addedValue) {
		throw notImplemented();
	}

	@Override
	public void addFloat(int position, float addedValue) {
		throw notImplemented();
	}

	@Override
	public void addLong(int position, long addedValue) {
		throw notImplemented();
	}

	@Override
	public void addInt(int position, int addedValue) {
		throw notImplemented();
	}

	@Override
	public double quantileDouble(int position, int lgth, double r) {
		throw notImplemented();
	}

	@Override
	public float quantileFloat(int position, int lgth, double r) {
		throw notImplemented();
	}

	@Override
	public long quantileLong(int position, int lgth, double r) {
		throw notImplemented();
	}

	@Override
	public int quantileInt(int position, int lgth, double r) {
		throw notImplemented();
	}

	private UnsupportedOperationException notImplemented() {
		// The message names the concrete class, which shows the typed block that lacks the
		// operation.
		return new UnsupportedOperationException(NOT_IMPLEMENTED + getClass().getName());
	}

}
