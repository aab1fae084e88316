/*
 * Base class for blocks stored in a java.nio buffer. Each instance gets its id from ID_GENERATOR
 * and counts the vectors that use it through acquire and release. When a release brings the count
 * back to zero, a task that destroys the buffer is registered with ActiveCollector. Released
 * component counts accumulate into the garbage ratio. Allocation type and memory statistics come
 * from the settings and from whether the buffer is direct. The typed read, write, fill, scale,
 * divide, translate, add and quantile operations declared here all throw
 * UnsupportedOperationException, so a concrete block must override those its element type
 * supports.
 */
package com.ixdaro.tech.chunks.internal.vectors.buffer.impl;

import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.api.vectors.AllocationType;
import com.ixdaro.tech.chunks.internal.buffer.allocator.impl.Buffers;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlock;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.DefaultMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import java.nio.Buffer;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Block backed by a {@link Buffer}.
 */
public abstract class ABufferVectorBlock<BufferT extends Buffer> implements IBlock {

	private static final String NOT_IMPLEMENTED = "This method is not implemented for the block ";
	/** Id. */
	protected final int id;
	protected final BufferT buffer;
	/**
	 * Number of vectors currently holding this block; acquire raises it and release lowers it.
	 */
	protected final AtomicLong counter = new AtomicLong();
	/**
	 * Running total of components released from this block, never decreased; it feeds
	 * getPercentGarbage.
	 */
	protected final AtomicLong numberComponentsFreed = new AtomicLong();
	protected final IAllocationSettings allocationSettings;

	protected ABufferVectorBlock(final IAllocationSettings allocationSettings,
			final BufferT buffer) {
		this.allocationSettings = allocationSettings;
		this.buffer = buffer;
		// Each instance takes the next value from ID_GENERATOR, so two blocks built one after the
		// other get distinct ids.
		this.id = ID_GENERATOR.getAndIncrement();
	}

	@Override
	public int getId() {
		return this.id;
	}

	@Override
	public int capacity() {
		// A typed view's capacity counts elements, not bytes.
		return this.buffer.capacity();
	}

	@Override
	public IAllocationSettings getAllocationSettings() {
		return this.allocationSettings;
	}

	@Override
	public void acquire() {
		// The count only goes negative if it wraps past Long.MAX_VALUE, which this check turns
		// into an exception.
		final long next = this.counter.incrementAndGet();
		if (next < 0) {
			throw new IxdaRoRuntimeException(
					"The number of vectors in the block is bigger than " + Long.MAX_VALUE + "(" + next + ")");
		}
	}

	@Override
	public void release(int componentsCount) {
		final long next = this.counter.decrementAndGet();
		// Freed components are added on every release, whatever the resulting count.
		this.numberComponentsFreed.addAndGet(componentsCount);
		// At zero the destroy task is handed to ActiveCollector rather than run inside release.
		if (next == 0) {
			// No more vector associated to the block, we can destroy it.
			ActiveCollector.INSTANCE.register(destroy());
		} else if (next < 0) {
			// A negative count means release was called more times than acquire.
			throw new IllegalStateException("Releasing a block that is never acquired! " + next + " " + this);
		}
	}

	@Override
	public double getPercentGarbage() {
		// Freed components divided by capacity: 256 freed in a block of 1024 gives 0.25.
		return this.numberComponentsFreed.doubleValue() / capacity();
	}

	protected Runnable destroy() {
		return destroyer(this);
	}

	static <BufT extends Buffer> Runnable destroyer(final ABufferVectorBlock<BufT> block) {
		// The task captures the block and destroys its buffer through Buffers only when the task
		// is run.
		return () -> Buffers.destroyBuffer(block.buffer);
	}


	@Override
	public void transfer(final int position, final double[] dest) {
		// This and every typed operation below call notImplemented, so a concrete subclass must
		// override the ones it supports.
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
		// The message carries the runtime class name, which shows the concrete block that lacks
		// the operation.
		return new UnsupportedOperationException(NOT_IMPLEMENTED + getClass().getName());
	}

	@Override
	public AllocationType getAllocation() {
		// A swap directory in the settings takes precedence over whether the buffer is direct.
		if (this.allocationSettings.getSwapDirectory() != null) {
			return AllocationType.SWAP;
		}
		return this.buffer.isDirect() ? AllocationType.DIRECT : AllocationType.ON_HEAP;
	}

	/**
	 * Returns the rank using the nearest rank method.
	 *
	 * @param length Length of the segment
	 * @param r Quantile
	 * @return {@code r * length} rounded to the upper int.
	 */
	protected int nearestRank(final int length, final double r) {
		// The rank is the product rounded up: length 10 with r 0.25 gives ceil(2.5) = 3, and r 0
		// gives 0.
		return (int) Math.ceil(length * r);
	}

	@Override
	public AMemoryStatistic getMemoryStatistic(IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
		final int footprint = memoryFootprint();
		final boolean isDirect = this.buffer.isDirect();
		// The footprint counts as direct memory when the buffer is direct and as on-heap memory
		// otherwise; the other figure is 0.
		return new DefaultMemoryStatistic.Builder().withMemoryFootPrint(isDirect ? footprint : 0L, isDirect ? 0L : footprint)
				.withCreatorClasses(getClass())
				.build();
	}

	private int memoryFootprint() {
		// A swap-backed block reports no footprint; any other reports its buffer's capacity.
		return (getAllocation() == AllocationType.SWAP) ? 0 : this.buffer.capacity();
	}

}
