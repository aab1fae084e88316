package com.ixdaro.tech.chunks.internal.vectors.block.impl;

import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.ITransientVector;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlock;

import java.util.Arrays;

/**
 * Implementation of {@link IVector} on primitive ints at a fixed position in its block.
 *
 * @param <B> Block of this vector.
 */
public class IntegerFixedBlockVector<B extends IBlock> extends AFixedBlockVector<B> {

	/**
	 * @param block the block holding the values
	 * @param position the position of the first value in the block
	 * @param length the number of values
	 */
	public IntegerFixedBlockVector(B block, int position, int length) {
		super(block, position, length);
	}

	@Override
	public ITransientVector sort() {
		ActiveCollector.needsFencing(true);
		final int[] a = toIntArray();
		Arrays.sort(a);
		return ArrayVectorUtils.intVector(a);
	}

	@Override
	public Integer read(int index) {
		return readInt(index);
	}

	/**
	 * The position is a plain offset into the block, so there is no id check and no fence object;
	 * only the index is checked.
	 */
	@Override
	public int readInt(int index) {
		checkIndex(index);
		final B block = getBlock();
		return block.readInt(position + index);
	}

	@Override
	public long readLong(int index) {
		return readInt(index);
	}

	@Override
	public float readFloat(int index) {
		return readInt(index);
	}

	@Override
	public double readDouble(int index) {
		return readInt(index);
	}

	/**
	 * Non-Number values, including null, are ignored; intValue truncates, so 3.9 is written as 3.
	 */
	@Override
	public void write(int index, Object value) {
		if (value instanceof Number number) {
			writeInt(index, number.intValue());
		}
	}

	@Override
	public void writeInt(int index, int value) {
		checkIndex(index);
		final B block = getBlock();
		block.writeInt(position + index, value);
	}

	/**
	 * Int addition wraps on overflow, so Integer.MAX_VALUE plus 1 is stored as Integer.MIN_VALUE.
	 */
	@Override
	public void addInt(int position, int addedValue) {
		ActiveCollector.needsFencing(true);
		writeInt(position, readInt(position) + addedValue);
	}

	@Override
	protected IntegerFixedBlockVector<B> createVector(final B block, final int position, final int length) {
		return new IntegerFixedBlockVector<>(block, position, length);
	}

	@Override
	public double average() {
		ActiveCollector.needsFencing(true);
		return (double) sumLong() / length;
	}

	/**
	 * Each square fits in a long, at most 2^62 for Integer.MIN_VALUE, but the running long sum
	 * passes Long.MAX_VALUE once two such squares are added.
	 */
	@Override
	protected double squaredEuclideanDistance(final B block, final int position) {
		ActiveCollector.needsFencing(true);
		long s = 0;
		for (int i = 0; i < length; i++) {
			final long a = block.readInt(position + i);
			s += a * a;
		}
		return s;
	}

	@Override
	public IVector cloneOnHeap() {
		ActiveCollector.needsFencing(true);
		return ArrayVectorUtils.intVector(toIntArray());
	}
}
