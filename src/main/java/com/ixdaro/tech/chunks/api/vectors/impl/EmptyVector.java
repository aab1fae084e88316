package com.ixdaro.tech.chunks.api.vectors.impl;

import com.ixdaro.tech.chunks.api.vectors.IRandomAccessVector;
import com.ixdaro.tech.chunks.api.vectors.ITransientVector;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.api.vectors.util.IPrimitiveIterator;
import com.ixdaro.tech.chunks.internal.vectors.IInternalVector;
import com.ixdaro.tech.chunks.internal.vectors.binding.impl.VectorBindings;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.DefaultMemoryStatistic;

import java.util.NoSuchElementException;

/**
 * A vector of size 0 with a given component type. It is also an iterator with no element, as
 * returned by a top-k or bottom-k of 0 elements.
 */
public final class EmptyVector extends AReadOnlyVector
		implements ITransientVector, IInternalVector, IPrimitiveIterator {

	/**
	 * Kept fixed so that serialized empty vectors stay readable.
	 */
	private static final long serialVersionUID = 60100L;

	/** Binding id of this class, registered in {@link VectorBindings}. */
	private static final int BINDING_ID = VectorBindings.addVectorClass(EmptyVector.class);

	/** The type of the components of this vector. */
	private final int componentType;

	private EmptyVector(final int componentType) {
		this.componentType = componentType;
	}

	/**
	 * @param componentType the type of the components, one of {@link com.ixdaro.tech.chunks.api.types.Types}
	 * @return an empty vector of that type
	 */
	public static EmptyVector emptyVector(final int componentType) {
		// Each call builds a new instance, so two empty vectors are rarely the same object; equals
		// compares them by size instead.
		return new EmptyVector(componentType);
	}

	private static IndexOutOfBoundsException outOfBounds(final int index) {
		return new IndexOutOfBoundsException("Index " + index + " out of bounds for an empty vector");
	}

	@Override
	public int size() {
		return 0;
	}

	@Override
	public int getComponentType() {
		return this.componentType;
	}

	@Override
	public int getBindingId() {
		return BINDING_ID;
	}

	@Override
	public Object read(final int position) {
		// Every position is out of bounds, including 0.
		throw outOfBounds(position);
	}

	@Override
	public double readDouble(final int position) {
		throw outOfBounds(position);
	}

	@Override
	public float readFloat(final int position) {
		throw outOfBounds(position);
	}

	@Override
	public long readLong(final int position) {
		throw outOfBounds(position);
	}

	@Override
	public int readInt(final int position) {
		throw outOfBounds(position);
	}

	@Override
	public boolean isNull(final int position) {
		throw outOfBounds(position);
	}

	@Override
	public ITransientVector subVector(final int start, final int length) {
		// With size 0, only a start of 0 and a length of 0 pass the check. Any other range throws,
		// and a valid one yields this same empty vector.
		checkIndex(start, length);
		return this;
	}

	@Override
	public ITransientVector sort() {
		// Returned as is: an empty vector is already sorted and holds nothing to copy.
		return this;
	}

	@Override
	public void sortInPlace() {
		// Nothing to sort.
	}

	@Override
	public void reverse() {
		// Nothing to reverse.
	}

	@Override
	public IPrimitiveIterator topK(final int k) {
		// Only k == 0 passes the range check; any k > 0 throws. The returned iterator is this
		// vector, which has no element.
		checkIndex(0, k);
		return this;
	}

	@Override
	public int[] topKIndices(final int k) {
		checkIndex(0, k);
		// A new array is returned on each call, so callers may modify it.
		return new int[0];
	}

	@Override
	public IPrimitiveIterator bottomK(final int k) {
		return topK(k);
	}

	@Override
	public int[] bottomKIndices(final int k) {
		return topKIndices(k);
	}

	@Override
	public IRandomAccessVector toRandomAccessVector() {
		return this;
	}

	@Override
	public IVector cloneOnHeap() {
		// Nothing is held, so this same instance serves as its own copy.
		return this;
	}

	@Override
	public int quantileIndex(final double quantile) {
		// Throws NoSuchElementException rather than IndexOutOfBoundsException, so every quantile
		// read fails before any read is attempted.
		throw new NoSuchElementException("An empty vector has no quantile.");
	}

	@Override
	public boolean equals(final Object o) {
		// Equal to any vector of size 0, whatever its class or component type.
		return o instanceof IVector other && other.size() == 0;
	}

	@Override
	public int hashCode() {
		// 1 is what AVector.hashCode yields for size 0, which keeps this consistent with the
		// equals above for the empty vectors that use that formula.
		return 1;
	}

	@Override
	public void acquireReference() {
		// Nothing is held.
	}

	@Override
	public void releaseReference() {
		// Nothing is held.
	}

	@Override
	public void collect() {
		// Nothing is held.
	}

	@Override
	public AMemoryStatistic getMemoryStatistic(final IMemoryCollector collector) {
		// Reports a footprint of zero because no storage is held.
		return new DefaultMemoryStatistic.Builder().withMemoryFootPrint(0L, 0L)
				.withCreatorClasses(getClass())
				.build();
	}

	@Override
	public boolean hasNext() {
		// Always false, so a caller that checks hasNext never reaches the next methods.
		return false;
	}

	@Override
	public int nextInt() {
		throw new NoSuchElementException("The vector is empty.");
	}

	@Override
	public long nextLong() {
		throw new NoSuchElementException("The vector is empty.");
	}

	@Override
	public float nextFloat() {
		throw new NoSuchElementException("The vector is empty.");
	}

	@Override
	public double nextDouble() {
		throw new NoSuchElementException("The vector is empty.");
	}

	@Override
	public ITransientVector getUnderlyingArray() {
		// The vector itself is its own backing, so there is no separate array to return.
		return this;
	}

}
