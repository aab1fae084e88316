/*
 * Wraps an int array as a mutable vector. Reads widen each int to long, float or double, while
 * writes, fills and arithmetic change the wrapped array directly, so any holder of that array sees
 * the changes. Top-k, bottom-k and quantile queries scan a range once into a min- or max-heap
 * sized k, and the heap itself is returned as the iterator or peeked for the answer. Two binding
 * ids are registered with VectorBindings when the class initializes, one for this class and one
 * for its marker block class.
 */
package com.ixdaro.tech.chunks.private_.vectors.array;

import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.IRandomAccessVector;
import com.ixdaro.tech.chunks.api.vectors.ITransientVector;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.api.vectors.impl.EmptyVector;
import com.ixdaro.tech.chunks.api.vectors.util.IPrimitiveIterator;
import com.ixdaro.tech.chunks.internal.heap.impl.MaxHeapInteger;
import com.ixdaro.tech.chunks.internal.heap.impl.MaxHeapIntegerWithIndices;
import com.ixdaro.tech.chunks.internal.heap.impl.MinHeapInteger;
import com.ixdaro.tech.chunks.internal.heap.impl.MinHeapIntegerWithIndices;
import com.ixdaro.tech.chunks.internal.impl.VectorsAllocationSettings;
import com.ixdaro.tech.chunks.internal.vectors.binding.impl.VectorBindings;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.IntegerFixedBlockVector;
import com.ixdaro.tech.core.internal.util.ArrayUtil;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;

import java.util.Arrays;
import java.util.Objects;

/**
 * An implementation of {@link IVector} that wraps an {@code int[]}.
 */
public final class ArrayIntegerVector extends AArrayVector {

	private static final long serialVersionUID = 5_110L;
	/**
	 * One settings object serves every instance, and getComponentType reads its component type
	 * from it.
	 */
	private static final IAllocationSettings ALLOCATION_SETTINGS =
			VectorsAllocationSettings.createInt(-1);
	/**
	 * The constructor stores the caller's array reference as is, so later changes made through
	 * that array show up in the vector.
	 */
	private final int[] underlying;

	/**
	 * Constructs a new {@link ArrayIntegerVector} which wraps the given array
	 * 
	 * @param underlying inner array of the vector.
	 */
	public ArrayIntegerVector(final int[] underlying) {
		// A null array fails here with a NullPointerException, so no method needs its own null
		// check.
		this.underlying = Objects.requireNonNull(underlying, "Null value cannot be wrapped.");
	}

	/**
	 * @return the inner array of the vector.
	 */
	public int[] getUnderlying() {
		// Returns the wrapped array itself, so writing to it changes this vector.
		return this.underlying;
	}

	@Override
	public ITransientVector sort() {
		// Sorts the array from toIntArray and wraps it in a new vector; sortInPlace below reorders
		// the wrapped array instead.
		final int[] a = toIntArray();
		Arrays.sort(a);
		return ArrayVectorUtils.intVector(a);
	}

	@Override
	public void sortInPlace() {
		Arrays.sort(this.underlying);
	}

	@Override
	public IAllocationSettings getAllocationSettings() {
		return ALLOCATION_SETTINGS;
	}

	@Override
	public int getComponentType() {
		return ALLOCATION_SETTINGS.getComponentType();
	}

	@Override
	public int size() {
		return this.underlying.length;
	}

	@Override
	public Integer read(final int index) {
		// Boxes the value read by readInt.
		return readInt(index);
	}

	@Override
	public int readInt(final int index) {
		return this.underlying[index];
	}

	@Override
	public long readLong(final int index) {
		return this.underlying[index];
	}

	@Override
	public float readFloat(final int index) {
		// Widening to float rounds ints above 2^24, e.g. 16777217 reads as 16777216.0f.
		return this.underlying[index];
	}

	@Override
	public double readDouble(final int index) {
		return this.underlying[index];
	}

	@Override
	public boolean isNull(final int position) {
		// An int array cannot hold nulls, so every position reports false.
		return false;
	}

	@Override
	public void write(final int position, final int[] src) {
		// Writes src.length values starting at position; if they run past the end, the earlier
		// ones are already stored when the index exception is thrown.
		for (int i = 0, pos = position, length = src.length; i < length; ++i, ++pos) {
			this.underlying[pos] = src[i];
		}
	}

	@Override
	public void write(final int index, final Object value) {
		// Values that are not Numbers, null included, are ignored; others are truncated by
		// intValue, so 3.9 is stored as 3.
		if (value instanceof Number) {
			final int intValue = ((Number) value).intValue();
			writeInt(index, intValue);
		}
	}

	@Override
	public void writeInt(final int index, final int value) {
		this.underlying[index] = value;
	}

	@Override
	public void addInt(int index, int value) {
		// Int overflow wraps silently, e.g. Integer.MAX_VALUE plus 1 gives Integer.MIN_VALUE.
		this.underlying[index] += value;
	}

	@Override
	public void copyTo(final int[] dst) {
		// The count comes from dst, so a shorter dst takes a prefix and a longer one throws.
		System.arraycopy(this.underlying, 0, dst, 0, dst.length);
	}

	@Override
	public void copyTo(final long[] dst) {
		// Copies dst.length values from index 0, widening each, with the same length rule as the
		// int copy.
		for (int i = 0, length = dst.length; i < length; ++i) {
			dst[i] = this.underlying[i];
		}
	}

	@Override
	public void copyTo(final float[] dst) {
		for (int i = 0, length = dst.length; i < length; ++i) {
			dst[i] = this.underlying[i];
		}
	}

	@Override
	public void copyTo(final double[] dst) {
		for (int i = 0, length = dst.length; i < length; ++i) {
			dst[i] = this.underlying[i];
		}
	}

	@Override
	public void copyFrom(final int[] src) {
		System.arraycopy(src, 0, this.underlying, 0, src.length);
	}

	@Override
	public void fillInt(int value) {
		Arrays.fill(this.underlying, value);
	}

	@Override
	public void fillInt(int position, final int lgth, int v) {
		// Fills the half-open range [position, position + lgth).
		Arrays.fill(this.underlying, position, position + lgth, v);
	}

	@Override
	public void scale(final int v) {
		final int end = size();
		for (int i = 0; i < end; i++) {
			// Products wrap on overflow, e.g. 70000 times 70000 does not fit in an int.
			this.underlying[i] *= v;
		}
	}

	@Override
	public void scale(int position, final int length, final int v) {
		for (int i = 0, pos = position; i < length; ++i, ++pos) {
			this.underlying[pos] *= v;
		}
	}

	@Override
	public void divide(final int v) {
		// The zero check covers only the whole-vector form; the ranged form leaves a zero divisor
		// to Java's ArithmeticException.
		if (v == 0) {
			throw new IllegalArgumentException("Can't divide vector by 0");
		}
		final int end = size();
		for (int i = 0; i < end; i++) {
			// Int division truncates toward zero, so -7 divided by 2 stores -3.
			this.underlying[i] /= v;
		}
	}

	@Override
	public void divide(int position, final int length, final int v) {
		for (int i = 0, pos = position; i < length; ++i, ++pos) {
			this.underlying[pos] /= v;
		}
	}

	@Override
	public void translate(final int v) {
		final int end = size();
		for (int i = 0; i < end; i++) {
			this.underlying[i] += v;
		}
	}

	@Override
	public void translate(int position, final int length, final int v) {
		for (int i = 0, pos = position; i < length; ++i, ++pos) {
			this.underlying[pos] += v;
		}
	}

	@Override
	public boolean equals(final Object o) {
		return super.equals(o);
	}

	@Override
	public int hashCode() {
		// Uses the same formula as Arrays.hashCode(int[]), starting at 1 and folding each element
		// with 31.
		return hashCode(0, this.underlying.length);
	}

	@Override
	public int hashCode(int position, final int length) {
		int result = 1;
		for (int i = 0, pos = position; i < length; ++i, ++pos) {
			final int bits = this.underlying[pos];
			result = 31 * result + bits;
		}
		return result;
	}

	@Override
	public IRandomAccessVector subVector(final int start, final int length) {
		// An empty request returns an empty vector before checkIndex runs, so start is not checked
		// then.
		if (length == 0) {
			return EmptyVector.emptyVector(getComponentType());
		}
		checkIndex(start, length);
		return new IntegerFixedBlockVector<>(this, start, length);
	}

	@Override
	public IPrimitiveIterator topK(final int k) {
		checkIndex(0, k);
		return topK(0, this.size(), k);
	}

	@Override
	public IPrimitiveIterator topK(final int position, final int length, final int k) {
		// For k of 0 an empty vector is cast to the iterator type instead of building a heap.
		if (k == 0) {
			return (IPrimitiveIterator) EmptyVector.emptyVector(getComponentType());
		}
		// The filled heap is returned as the iterator.
		return topKMinHeapInteger(position, length, k);
	}

	@Override
	public IPrimitiveIterator bottomK(final int k) {
		checkIndex(0, k);
		return bottomK(0, this.size(), k);
	}

	@Override
	public IPrimitiveIterator bottomK(final int position, final int length, final int k) {
		if (k == 0) {
			return (IPrimitiveIterator) EmptyVector.emptyVector(getComponentType());
		}
		return bottomKMaxHeapInteger(position, length, k);
	}

	@Override
	public void reverse() {
		ArrayUtil.reverse(this.underlying);
	}

	@Override
	public IVector cloneOnHeap() {
		return ArrayVectorUtils.intVector(toIntArray());
	}

	@Override
	public void transfer(int position, final int[] dest) {
		for (int i = 0, length = dest.length, pos = position; i < length; ++i, ++pos) {
			dest[i] = this.underlying[pos];
		}
	}

	@Override
	public void transfer(int position, final long[] dest) {
		for (int i = 0, length = dest.length, pos = position; i < length; ++i, ++pos) {
			dest[i] = this.underlying[pos];
		}
	}

	@Override
	public void transfer(int position, final float[] dest) {
		for (int i = 0, length = dest.length, pos = position; i < length; ++i, ++pos) {
			dest[i] = this.underlying[pos];
		}
	}

	@Override
	public void transfer(int position, final double[] dest) {
		for (int i = 0, length = dest.length, pos = position; i < length; ++i, ++pos) {
			dest[i] = this.underlying[pos];
		}
	}

	protected MinHeapInteger topKMinHeapInteger(final int position, final int length, final int k) {
		// A min-heap capped at k keeps the k largest values seen, with the smallest of them at its
		// root, which the quantile code reads with peek.
		final MinHeapInteger h = new MinHeapInteger(k);
		final int end = position + length;
		for (int i = position; i < end; ++i) {
			final int item = this.underlying[i];
			h.tryAdd(item);
		}
		return h;
	}

	protected MinHeapIntegerWithIndices topKMinHeapWithIndicesInteger(final int position,
			final int length,
			final int k) {
		final MinHeapIntegerWithIndices h = new MinHeapIntegerWithIndices(k);
		final int end = position + length;
		for (int i = position; i < end; ++i) {
			final int item = this.underlying[i];
			// Indices are stored relative to position, so with position 10 the element at array
			// index 12 is recorded as 2.
			h.tryAdd(item, i - position);
		}
		return h;
	}

	protected MaxHeapInteger bottomKMaxHeapInteger(final int position,
			final int length,
			final int k) {
		// The mirror of the top-k heap: a max-heap capped at k keeps the k smallest values, with
		// the largest of them at its root.
		final MaxHeapInteger h = new MaxHeapInteger(k);
		final int end = position + length;
		for (int i = position; i < end; ++i) {
			final int item = this.underlying[i];
			h.tryAdd(item);
		}
		return h;
	}

	protected MaxHeapIntegerWithIndices bottomKMaxHeapWithIndicesInteger(final int position,
			final int length,
			final int k) {
		final MaxHeapIntegerWithIndices h = new MaxHeapIntegerWithIndices(k);
		final int end = position + length;
		for (int i = position; i < end; ++i) {
			final int item = this.underlying[i];
			h.tryAdd(item, i - position);
		}
		return h;
	}

	@Override
	public int[] topKIndices(int position, final int length, final int k) {
		checkIndex(0, k);
		final MinHeapIntegerWithIndices h = topKMinHeapWithIndicesInteger(position, length, k);
		// The returned indices are offsets from position, as recorded by the heap builder.
		return h.getArrayIndices();
	}

	@Override
	public int[] bottomKIndices(int position, final int length, final int k) {
		checkIndex(0, k);
		final MaxHeapIntegerWithIndices h =
				bottomKMaxHeapWithIndicesInteger(position, length, k);
		return h.getArrayIndices();
	}

	@Override
	public double average() {
		// Casting the sum to double before dividing keeps the fraction: sum 7 over size 2 gives
		// 3.5, not 3.
		return (double) sumInt() / size();
	}

	@Override
	protected double squaredEuclideanNorm() {
		double s = 0;
		for (int i = 0; i < size(); i++) {
			final int a = readInt(i);
			// Casting before multiplying avoids int overflow, since 50000 squared exceeds
			// Integer.MAX_VALUE.
			s += (double) a * a;
		}
		return s;
	}

	@Override
	public int quantileInt(final double r) {
		return quantileInt(0, this.size(), r);
	}

	@Override
	public int quantileInt(final int position, final int length, final double r) {
		// The accepted range for r is greater than 0 up to and including 1.
		if (r <= 0 || r > 1) {
			throw new UnsupportedOperationException(
					"Order of the quantile should be greater than zero and less than 1.");
		}
		// Both branches pick the element at ascending rank nearestRank. For example, with length
		// 10 and rank 9, the top-k heap keeps 10 - 9 + 1 = 2 values, and its root, the smaller of
		// the two largest, is the 9th smallest. Splitting at 0.5 keeps the heap to about half the
		// range or less.
		if (r >= .5) {
			return topKMinHeapInteger(position, length, length - nearestRank(length, r) + 1).peek();
		} else {
			// Keeping the rank smallest values puts the rank-th smallest at the max-heap root.
			return bottomKMaxHeapInteger(position, length, nearestRank(length, r)).peek();
		}
	}

	@Override
	public long quantileLong(final double r) {
		// Every typed quantile delegates to quantileInt and widens its result.
		return quantileInt(r);
	}

	@Override
	public long quantileLong(final int position, final int length, final double r) {
		return quantileInt(position, length, r);
	}

	@Override
	public float quantileFloat(final double r) {
		return quantileInt(r);
	}

	@Override
	public float quantileFloat(final int position, final int length, final double r) {
		return quantileInt(position, length, r);
	}

	@Override
	public double quantileDouble(final double r) {
		return quantileInt(r);
	}

	@Override
	public double quantileDouble(final int position, final int length, final double r) {
		return quantileInt(position, length, r);
	}

	@Override
	public int quantileIndex(final int position, final int length, final double r) {
		if (r <= 0 || r > 1) {
			throw new UnsupportedOperationException(
					"Order of the quantile should be greater than zero and less than 1.");
		}
		if (r >= .5) {
			// Same rank selection as quantileInt, but returns the stored offset from position
			// instead of the value.
			return topKMinHeapWithIndicesInteger(position,
					length,
					length - nearestRank(length, r) + 1).peekIndex();
		} else {
			return bottomKMaxHeapWithIndicesInteger(position, length, nearestRank(length, r))
					.peekIndex();
		}
	}

	/**
	 * Runs at class initialization and registers this class with VectorBindings; getBindingId
	 * returns the id it yields.
	 */
	private static final int BINDING_ID = VectorBindings.addVectorClass(ArrayIntegerVector.class);

	@Override
	public int getBindingId() {
		return BINDING_ID;
	}

	/**
	 * Has no members; its Class object is registered on its own to get a separate block binding
	 * id.
	 */
	public static final class ArrayIntegerVectorBlock {
		// Marker class
	}

	private static final int BLOCK_BINDING_ID =
			VectorBindings.addVectorClass(ArrayIntegerVectorBlock.class);

	@Override
	public int getBlockBindingId() {
		return BLOCK_BINDING_ID;
	}

	@Override
	protected long getArrayFootPrint() {
		// Memory is measured as an int array of the wrapped length.
		return AMemoryStatistic.arrayHeapFootPrint(int.class, this.underlying.length);
	}
}
