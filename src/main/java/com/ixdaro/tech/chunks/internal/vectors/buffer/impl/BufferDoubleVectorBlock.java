/*
 * Wraps a DoubleBuffer, such as the one SwappedDoubleVectorAllocator maps from a file, as a block
 * of doubles addressed by absolute element position. Writes of int, long and float values are
 * widened to double and routed through the double variants. Range operations loop over positions
 * with absolute get and put, so the buffer's own position and limit are never moved. Every method
 * that reads stored values calls ActiveCollector.needsFencing(true) before touching the buffer,
 * while plain writes and fills do not. Top-k, bottom-k and quantile queries share four heap
 * builders, and the quantile methods pick one from the requested order.
 */
package com.ixdaro.tech.chunks.internal.vectors.buffer.impl;

import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.api.vectors.util.IPrimitiveIterator;
import com.ixdaro.tech.chunks.internal.heap.impl.MaxHeapDouble;
import com.ixdaro.tech.chunks.internal.heap.impl.MaxHeapDoubleWithIndices;
import com.ixdaro.tech.chunks.internal.heap.impl.MinHeapDouble;
import com.ixdaro.tech.chunks.internal.heap.impl.MinHeapDoubleWithIndices;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.chunks.internal.vectors.binding.impl.VectorBindings;

import java.nio.DoubleBuffer;

/**
 * Implementation of an {@link ABufferVectorBlock} based on a {@link DoubleBuffer}.
 */
public class BufferDoubleVectorBlock extends ABufferVectorBlock<DoubleBuffer> {

	/**
	 * Constructor with the {@link DoubleBuffer} to wrap.
	 * @param buffer {@link DoubleBuffer} to wrap.
	 */
	public BufferDoubleVectorBlock(final IAllocationSettings allocationSettings, final DoubleBuffer buffer) {
		// The buffer is held by the superclass in the buffer field that every method here reads
		// and writes.
		super(allocationSettings, buffer);
	}

	/**
	 * @return the underlying {@link DoubleBuffer}.
	 */
	public DoubleBuffer getBuffer() {
		// Returns the field itself, so puts made through the returned buffer change this block's
		// contents.
		return buffer;
	}

	@Override
	public int getComponentType() {
		return Types.TYPE_DOUBLE;
	}

	@Override
	public void transfer(final int position, final double[] dest) {
		ActiveCollector.needsFencing(true);

		// The number of values copied is set by dest.length, so the caller sizes the array to the
		// range it wants; a range running past the buffer's limit makes get throw
		// IndexOutOfBoundsException.
		final int lgth = dest.length;
		final DoubleBuffer buffer = this.buffer;
		for (int i = 0, pos = position; i < lgth; i++, pos++) {
			dest[i] = buffer.get(pos);
		}
	}

	@Override
	public Object read(final int position) {
		// Boxes the result of readDouble, so the fencing call is made there rather than here.
		return this.readDouble(position);
	}

	@Override
	public double readDouble(final int position) {
		ActiveCollector.needsFencing(true);

		return this.buffer.get(position);
	}

	@Override
	public void write(final int position, final int[] src) {
		final int lgth = src.length;
		final DoubleBuffer buffer = this.buffer;
		for (int i = 0, pos = position; i < lgth; i++, pos++) {
			// Each int is widened to double by put, and every int value is exactly representable
			// as a double.
			buffer.put(pos, src[i]);
		}
	}

	@Override
	public void write(final int position, final long[] src) {
		final int lgth = src.length;
		final DoubleBuffer buffer = this.buffer;
		for (int i = 0, pos = position; i < lgth; i++, pos++) {
			// Longs larger than 2^53 in magnitude are rounded when widened to double, so reading
			// them back may not give the original long.
			buffer.put(pos, src[i]);
		}
	}

	@Override
	public void write(final int position, final float[] src) {
		final int lgth = src.length;
		final DoubleBuffer buffer = this.buffer;
		for (int i = 0, pos = position; i < lgth; i++, pos++) {
			buffer.put(pos, src[i]);
		}
	}

	@Override
	public void write(final int position, final double[] src) {
		final int lgth = src.length;
		final DoubleBuffer buffer = this.buffer;
		for (int i = 0, pos = position; i < lgth; i++, pos++) {
			buffer.put(pos, src[i]);
		}
	}

	@Override
	public void write(final int position, final Object value) {
		// Values that are not Numbers, null included, are ignored without error; any other Number
		// is stored as its doubleValue.
		if (value instanceof Number) {
			final Number number = (Number) value;
			this.writeDouble(position, number.doubleValue());
		}
	}

	@Override
	public void writeInt(final int position, final int v) {
		this.writeDouble(position, v);
	}

	@Override
	public void writeLong(final int position, final long v) {
		this.writeDouble(position, v);
	}

	@Override
	public void writeFloat(final int position, final float v) {
		this.writeDouble(position, v);
	}

	@Override
	public void writeDouble(final int position, final double v) {
		this.buffer.put(position, v);
	}

	@Override
	public void addInt(final int position, final int addedValue) {
		this.addDouble(position, addedValue);
	}

	@Override
	public void addLong(final int position, final long addedValue) {
		this.addDouble(position, addedValue);
	}

	@Override
	public void addFloat(final int position, final float addedValue) {
		this.addDouble(position, addedValue);
	}

	@Override
	public void addDouble(final int position, final double addedValue) {
		ActiveCollector.needsFencing(true);

		final DoubleBuffer buffer = this.buffer;
		// Reads the current value and writes the sum back to the same position; the two buffer
		// accesses are separate steps.
		buffer.put(position, buffer.get(position) + addedValue);
	}

	@Override
	public void fillDouble(final int position, final int lgth, final double v) {
		final DoubleBuffer buffer = this.buffer;
		for (int i = 0, pos = position; i < lgth; i++, pos++) {
			// Writes lgth copies of v starting at position; a lgth of zero or less leaves the
			// buffer untouched.
			buffer.put(pos, v);
		}
	}

	@Override
	public void fillFloat(final int position, final int lgth, final float v) {
		final DoubleBuffer buffer = this.buffer;
		for (int i = 0, pos = position; i < lgth; i++, pos++) {
			// The float is widened to double, so the stored value is the float's exact value, not
			// its decimal form (0.1f is stored as 0.100000001490116...).
			buffer.put(pos, v);
		}
	}

	@Override
	public void fillLong(final int position, final int lgth, final long v) {
		final DoubleBuffer buffer = this.buffer;
		for (int i = 0, pos = position; i < lgth; i++, pos++) {
			buffer.put(pos, v);
		}
	}

	@Override
	public void fillInt(final int position, final int lgth, final int v) {
		final DoubleBuffer buffer = this.buffer;
		for (int i = 0, pos = position; i < lgth; i++, pos++) {
			buffer.put(pos, v);
		}
	}

	@Override
	public void scale(final int position, final int lgth, final int v) {
		ActiveCollector.needsFencing(true);

		final DoubleBuffer buffer = this.buffer;
		for (int i = 0, pos = position; i < lgth; i++, pos++) {
			// The int factor is promoted to double before multiplying; for example, v = 3 on a
			// stored 2.5 writes back 7.5.
			buffer.put(pos, v * buffer.get(pos));
		}
	}

	@Override
	public void scale(final int position, final int lgth, final long v) {
		ActiveCollector.needsFencing(true);

		final DoubleBuffer buffer = this.buffer;
		for (int i = 0, pos = position; i < lgth; i++, pos++) {
			// The long factor is converted to double first, so factors beyond 2^53 in magnitude
			// are rounded before the multiplication.
			buffer.put(pos, v * buffer.get(pos));
		}
	}

	@Override
	public void scale(final int position, final int lgth, final float v) {
		ActiveCollector.needsFencing(true);

		final DoubleBuffer buffer = this.buffer;
		for (int i = 0, pos = position; i < lgth; i++, pos++) {
			buffer.put(pos, v * buffer.get(pos));
		}
	}

	@Override
	public void scale(final int position, final int lgth, final double v) {
		ActiveCollector.needsFencing(true);

		final DoubleBuffer buffer = this.buffer;
		for (int i = 0, pos = position; i < lgth; i++, pos++) {
			buffer.put(pos, v * buffer.get(pos));
		}
	}

	@Override
	public void translate(final int position, final int lgth, final int v) {
		ActiveCollector.needsFencing(true);

		final DoubleBuffer buffer = this.buffer;
		for (int i = 0, pos = position; i < lgth; i++, pos++) {
			// Adds v to each value in the range, with the same promotion to double as the scale
			// overloads; v = -2 on a stored 5.0 writes 3.0.
			buffer.put(pos, v + buffer.get(pos));
		}
	}

	@Override
	public void translate(final int position, final int lgth, final long v) {
		ActiveCollector.needsFencing(true);

		final DoubleBuffer buffer = this.buffer;
		for (int i = 0, pos = position; i < lgth; i++, pos++) {
			buffer.put(pos, v + buffer.get(pos));
		}
	}

	@Override
	public void translate(final int position, final int lgth, final float v) {
		ActiveCollector.needsFencing(true);

		final DoubleBuffer buffer = this.buffer;
		for (int i = 0, pos = position; i < lgth; i++, pos++) {
			buffer.put(pos, v + buffer.get(pos));
		}
	}

	@Override
	public void translate(final int position, final int lgth, final double v) {
		ActiveCollector.needsFencing(true);

		final DoubleBuffer buffer = this.buffer;
		for (int i = 0, pos = position; i < lgth; i++, pos++) {
			buffer.put(pos, v + buffer.get(pos));
		}
	}

	@Override
	public int hashCode(final int position, final int lgth) {
		ActiveCollector.needsFencing(true);

		// Uses the same combination as Arrays.hashCode(double[]): start at 1, and for each value
		// fold its 64-bit pattern into 32 bits by XORing the two halves. An empty range hashes to
		// 1. Because doubleToLongBits is used, 0.0 and -0.0 hash differently.
		int result = 1;
		final DoubleBuffer buffer = this.buffer;
		for (int i = 0, pos = position; i < lgth; i++, pos++) {
			final long bits = Double.doubleToLongBits(buffer.get(pos));
			result = 31 * result + (int) (bits ^ (bits >>> 32));
		}
		return result;
	}

	@Override
	public IPrimitiveIterator topK(final int position,
	                               final int lgth,
	                               final int k) {
		// The heap is returned directly as the IPrimitiveIterator over the selected values.
		return topKMinHeapDouble(position, lgth, k);
	}

	/**
	 * Builds a min-heap holding the k largest values of the range.
	 */
	protected MinHeapDouble topKMinHeapDouble(final int position, final int lgth, final int k) {
		ActiveCollector.needsFencing(true);

		final DoubleBuffer buffer = this.buffer;
		// Heap capacity is k, and every value of the range is offered to it through tryAdd.
		final MinHeapDouble h = new MinHeapDouble(k);

		final int end = position + lgth;
		// The end is exclusive, so position + lgth - 1 is the last element read.
		for (int i = position; i < end; i++) {
			final double item = buffer.get(i);
			h.tryAdd(item);
		}
		return h;
	}

	/**
	 * Builds a min-heap holding the k largest values of the range, with their indices relative to the position.
	 */
	protected MinHeapDoubleWithIndices topKMinHeapWithIndicesDouble(final int position, final int lgth, final int k) {
		ActiveCollector.needsFencing(true);

		final DoubleBuffer buffer = this.buffer;
		final MinHeapDoubleWithIndices h = new MinHeapDoubleWithIndices(k);

		final int end = position + lgth;
		for (int i = position; i < end; i++) {
			final double item = buffer.get(i);
			// Indices are stored relative to position, so the first element of the range is index
			// 0; callers add position to get an absolute buffer index.
			h.tryAdd(item, i - position);
		}
		return h;
	}

	@Override
	public IPrimitiveIterator bottomK(final int position,
	                                  final int lgth,
	                                  final int k) {
		return bottomKMaxHeapDouble(position, lgth, k);
	}

	/**
	 * Builds a max-heap holding the k smallest values of the range.
	 */
	protected MaxHeapDouble bottomKMaxHeapDouble(final int position, final int lgth, final int k) {
		ActiveCollector.needsFencing(true);

		final DoubleBuffer buffer = this.buffer;
		final MaxHeapDouble h = new MaxHeapDouble(k);
		final int end = position + lgth;
		for (int i = position; i < end; i++) {
			final double item = buffer.get(i);
			h.tryAdd(item);
		}
		return h;
	}

	/**
	 * Builds a max-heap holding the k smallest values of the range, with their indices relative to the position.
	 */
	protected MaxHeapDoubleWithIndices bottomKMaxHeapWithIndicesDouble(final int position, final int lgth, final int k) {
		ActiveCollector.needsFencing(true);

		final DoubleBuffer buffer = this.buffer;
		final MaxHeapDoubleWithIndices h = new MaxHeapDoubleWithIndices(k);
		final int end = position + lgth;
		for (int i = position; i < end; i++) {
			final double item = buffer.get(i);
			h.tryAdd(item, i - position);
		}
		return h;
	}

	@Override
	public int[] topKIndices(final int position, final int lgth, final int k) {
		final MinHeapDoubleWithIndices h = topKMinHeapWithIndicesDouble(position, lgth, k);
		// The returned indices are relative to position, as recorded by
		// topKMinHeapWithIndicesDouble.
		return h.getArrayIndices();
	}

	@Override
	public int[] bottomKIndices(final int position, final int lgth, final int k) {
		final MaxHeapDoubleWithIndices h = bottomKMaxHeapWithIndicesDouble(position, lgth, k);
		return h.getArrayIndices();
	}

	@Override
	public double quantileDouble(final int position, final int lgth, final double r) {
		// Orders outside the interval (0, 1] are rejected; r = 1.0 passes this check.
		if (r <= 0 || r > 1.0) {
			throw new UnsupportedOperationException("Order of the quantile should be greater than zero and less than 1.");
		}
		if (r >= 0.5) {
			// Counts the rank from the top. With lgth = 10, if nearestRank returns 9, then rank =
			// 10 - 9 + 1 = 2. The root of a min-heap of the two largest values is the second
			// largest, which is also the ninth smallest. The heap then holds 2 values instead of
			// 9.
			final int rank = lgth - nearestRank(lgth, r) + 1;
			return topKMinHeapDouble(position, lgth, rank).peek();
		}
		final int rank = nearestRank(lgth, r);
		// Below 0.5 the rank counts from the bottom: the root of a max-heap of the n smallest
		// values is the n-th smallest value.
		return bottomKMaxHeapDouble(position, lgth, rank).peek();
	}

	@Override
	public int quantileIndex(final int position, final int lgth, final double r) {
		if (r <= 0 || r > 1.0) {
			throw new UnsupportedOperationException("Order of the quantile should be greater than zero and less than 1.");
		}
		if (r >= 0.5) {
			final int rank = lgth - nearestRank(lgth, r) + 1;
			// Makes the same rank choice as quantileDouble but returns where that value sits,
			// relative to position, instead of the value itself.
			return topKMinHeapWithIndicesDouble(position, lgth, rank).peekIndex();
		}
		final int rank = nearestRank(lgth, r);
		return bottomKMaxHeapWithIndicesDouble(position, lgth, rank).peekIndex();
	}

	/**
	 * Registered with VectorBindings once, when the class is initialised, so every instance
	 * reports the same id from getBlockBindingId.
	 */
	private static final int BINDING_ID = VectorBindings.addVectorClass(BufferDoubleVectorBlock.class);

	@Override
	public int getBlockBindingId() {
		return BINDING_ID;
	}
}
