/*
 * Long vector over a block whose `position` is a plain int offset, used as offset plus index with
 * no id check and no fence. Single-element reads and writes go straight to the block. Sorting,
 * averaging, add, squared sums and heap copies first call ActiveCollector.needsFencing(true) and
 * then do the work. The arithmetic matches LongBlockVector: Java long addition wraps, and average
 * divides a double by length. Sub-vectors made by createVector are again of this class.
 */
package com.ixdaro.tech.chunks.internal.vectors.block.impl;

import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.ITransientVector;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlock;

import java.util.Arrays;

public class LongFixedBlockVector<B extends IBlock> extends AFixedBlockVector<B> {

	public LongFixedBlockVector(B block, int position, int length) {
		super(block, position, length);
	}

	@Override
	public ITransientVector sort() {
		ActiveCollector.needsFencing(true);
		final long[] a = toLongArray();
		Arrays.sort(a);
		return ArrayVectorUtils.longVector(a);
	}

	@Override
	public Long read(int index) {
		return readLong(index);
	}

	@Override
	public long readLong(int index) {
		checkIndex(index);
		final B block = getBlock();
		// The vector's int position plus index is used directly as the block slot; a vector at 40
		// reading index 2 hits slot 42.
		return block.readLong(position + index);
	}

	@Override
	public float readFloat(int index) {
		return readLong(index);
	}

	@Override
	public double readDouble(int index) {
		return readLong(index);
	}

	@Override
	public void write(int index, Object value) {
		if (value instanceof Number number) {
			writeLong(index, number.longValue());
		}
	}

	@Override
	public void writeInt(int index, int value) {
		writeLong(index, value);
	}

	@Override
	public void writeLong(int index, long value) {
		checkIndex(index);
		final B block = getBlock();
		block.writeLong(position + index, value);
	}

	@Override
	public void addInt(int position, int addedValue) {
		ActiveCollector.needsFencing(true);
		// The int is widened to long before the addition, so the sum wraps only at long limits.
		writeLong(position, readLong(position) + addedValue);
	}

	@Override
	public void addLong(int position, long addedValue) {
		ActiveCollector.needsFencing(true);
		writeLong(position, readLong(position) + addedValue);
	}

	@Override
	protected LongFixedBlockVector<B> createVector(final B block, final int position, final int length) {
		return new LongFixedBlockVector<>(block, position, length);
	}

	@Override
	public double average() {
		ActiveCollector.needsFencing(true);
		// For length 0 the floating-point division yields NaN or infinity.
		return (double) sumLong() / length;
	}

	@Override
	protected double squaredEuclideanDistance(final B block, final int position) {
		ActiveCollector.needsFencing(true);
		double s = 0;
		for (int i = 0; i < length; i++) {
			final double a = block.readLong(position + i);
			// Squares summed in double, so large values do not wrap.
			s += a * a;
		}
		return s;
	}

	@Override
	public IVector cloneOnHeap() {
		ActiveCollector.needsFencing(true);
		return ArrayVectorUtils.longVector(toLongArray());
	}
}
