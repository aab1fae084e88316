/*
 * Exposes a range of a block as a vector of long values. Nearly every method takes a fence from
 * acquireFence and releases it in a finally block, so the release happens even when an index check
 * throws. The long `position` carries two packed ints: Bits.unpack1 gives an id, compared with the
 * block's current id, and Bits.unpack2 gives the element offset inside the block. When the ids
 * match the block is accessed directly at offset plus index; otherwise the matching slow* method
 * handles the call.
 */
package com.ixdaro.tech.chunks.internal.vectors.block.impl;

import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.ITransientVector;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlock;
import com.ixdaro.tech.core.internal.index.Bits;

import java.util.Arrays;

public class LongBlockVector<B extends IBlock> extends ABlockVector<B> {

	public LongBlockVector(B block, int position, int length) {
		super(block, position, length);
	}
	
	@Override
	public ITransientVector sort() {
		// The fence covers both the copy into an array and the sort. The result is a new vector
		// built by ArrayVectorUtils.longVector from the sorted array.
		Object fence = acquireFence();
		try {
			final long[] a = toLongArray();
			Arrays.sort(a);
			return ArrayVectorUtils.longVector(a);
		} finally {
			releaseFence(fence);
		}
	}

	@Override
	public Long read(int index) {
		return readLong(index);
	}

	@Override
	public long readLong(int index) {
		final Object fence = acquireFence();
		try {
			// checkIndex runs before any block access, so an index outside the vector fails before
			// the block is read.
			checkIndex(index);
			final B block = getBlock();
			final long pos = this.position;
			final int id = block.getId();
			// The id packed in position must equal the block's id for the direct read to be used;
			// any mismatch sends the call to slowReadLong.
			final int posId = Bits.unpack1(pos);
			if (id != posId) {
				return slowReadLong(index);
			}
			// With the ids equal, the element sits at the unpacked offset plus index; for an
			// offset of 100 and an index of 5, block slot 105 is read.
			final int _position = Bits.unpack2(pos);
			return block.readLong(_position + index);
		} finally {
			releaseFence(fence);
		}
	}

	@Override
	public float readFloat(int index) {
		// The long is widened to float, which rounds above 2^24: 16777217 reads back as
		// 16777216.0f.
		return readLong(index);
	}

	@Override
	public double readDouble(int index) {
		// Widening to double is exact only up to 2^53 in magnitude.
		return readLong(index);
	}

	@Override
	public void write(int index, Object value) {
		// Values that are not a Number, null included, leave the vector unchanged; any other
		// Number is narrowed with longValue, so 2.9 is stored as 2.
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
		final Object fence = acquireFence();
		try {
			checkIndex(index);
			final B block = getBlock();
			final long pos = this.position;
			final int id = block.getId();
			final int posId = Bits.unpack1(pos);
			if (id != posId) {
				slowWriteLong(index, value);
				return;
			}
			final int position = Bits.unpack2(pos);
			block.writeLong(position + index, value);
		} finally {
			releaseFence(fence);
		}
	}

	@Override
	public void addInt(int position, int addedValue) {
		addLong(position, addedValue);
	}

	@Override
	public void addLong(int position, long addedValue) {
		final Object fence = acquireFence();
		try {
			// The read and the write sit under one outer fence, and each call also takes its own.
			// The sum follows Java long arithmetic, so Long.MAX_VALUE plus 1 stores
			// Long.MIN_VALUE.
			writeLong(position, readLong(position) + addedValue);
		} finally {
			releaseFence(fence);
		}
	}

	@Override
	public void copyFrom(int[] src) {
		final Object fence = acquireFence();
		try {
			// The range checked starts at index 0 and spans src.length, so the array fills the
			// start of the vector. An array of length 3 writes elements 0, 1 and 2.
			checkIndex(0, src.length);
			final B block = getBlock();
			final long pos = this.position;
			final int id = block.getId();
			final int posId = Bits.unpack1(pos);
			if (id != posId) {
				slowWriteInt(src);
				return;
			}
			final int position = Bits.unpack2(pos);
			block.write(position, src);
		} finally {
			releaseFence(fence);
		}
	}

	@Override
	public void copyFrom(long[] src) {
		final Object fence = acquireFence();
		try {
			checkIndex(0, src.length);
			final B block = getBlock();
			final long pos = this.position;
			final int id = block.getId();
			final int posId = Bits.unpack1(pos);
			if (id != posId) {
				slowWriteLong(src);
				return;
			}
			final int position = Bits.unpack2(pos);
			block.write(position, src);
		} finally {
			releaseFence(fence);
		}
	}

	@Override
	public void copyTo(long[] dst) {
		final Object fence = acquireFence();
		try {
			// The destination length sets how many elements are copied, counted from the vector's
			// first element.
			checkIndex(0, dst.length);
			final B block = getBlock();
			final long pos = this.position;
			final int id = block.getId();
			final int posId = Bits.unpack1(pos);
			if (id != posId) {
				slowTransferLong(dst);
				return;
			}
			final int _position = Bits.unpack2(pos);
			block.transfer(_position, dst);
		} finally {
			releaseFence(fence);
		}
	}

	@Override
	public void copyTo(float[] dst) {
		final Object fence = acquireFence();
		try {
			checkIndex(0, dst.length);
			final B block = getBlock();
			final long pos = this.position;
			final int id = block.getId();
			final int posId = Bits.unpack1(pos);
			if (id != posId) {
				slowTransferFloat(dst);
				return;
			}
			final int position = Bits.unpack2(pos);
			block.transfer(position, dst);
		} finally {
			releaseFence(fence);
		}
	}

	@Override
	public void copyTo(double[] dst) {
		final Object fence = acquireFence();
		try {
			checkIndex(0, dst.length);
			final B block = getBlock();
			final long pos = this.position;
			final int id = block.getId();
			final int posId = Bits.unpack1(pos);
			if (id != posId) {
				slowTransferDouble(dst);
				return;
			}
			final int position = Bits.unpack2(pos);
			block.transfer(position, dst);
		} finally {
			releaseFence(fence);
		}
	}

	@Override
	protected LongFixedBlockVector<B> createVector(final B block, final int position, final int length) {
		return new LongFixedBlockVector<>(block, position, length);
	}

	@Override
	public double average() {
		final Object fence = acquireFence();
		try {
			// The integer sum is cast to double before dividing: values 1, 2 and 4 give 7 / 3,
			// about 2.333. With length 0 the division is floating point, so it yields NaN or
			// infinity rather than throwing.
			return (double) sumLong() / length;
		} finally {
			releaseFence(fence);
		}
	}

	@Override
	public long quantileLong(double r) {
		final Object fence = acquireFence();
		try {
			final B block = getBlock();
			final long pos = this.position;
			final int id = block.getId();
			final int posId = Bits.unpack1(pos);
			if (id != posId) {
				return slowQuantileLong(r);
			}
			final int position = Bits.unpack2(pos);
			// The block computes the quantile over the elements from the unpacked offset to offset
			// plus length, with r passed through unchanged.
			return block.quantileLong(position, length, r);
		} finally {
			releaseFence(fence);
		}
	}

	@Override
	public float quantileFloat(double r) {
		return quantileLong(r);
	}

	@Override
	public double quantileDouble(double r) {
		return quantileLong(r);
	}

	@Override
	protected double squaredEuclideanDistance(final B block, final int position) {
		final Object fence = acquireFence();
		try {
			double s = 0;
			for (int i = 0; i < length; i++) {
				final double a = block.readLong(position + i);
				// Squares and their sum are computed in double, so large values do not wrap.
				s += a * a;
			}
			return s;
		} finally {
			releaseFence(fence);
		}
	}

	@Override
	public IVector cloneOnHeap() {
		final Object fence = acquireFence();
		try {
			// toLongArray is read inside the fence, and the result is a new vector wrapping that
			// array.
			return ArrayVectorUtils.longVector(toLongArray());
		} finally {
			releaseFence(fence);
		}
	}

}
