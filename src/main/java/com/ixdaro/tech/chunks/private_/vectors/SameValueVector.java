package com.ixdaro.tech.chunks.private_.vectors;

import com.ixdaro.tech.chunks.api.vectors.IRandomAccessVector;
import com.ixdaro.tech.chunks.api.vectors.ISameValueVector;
import com.ixdaro.tech.chunks.api.vectors.ITransientVector;
import com.ixdaro.tech.chunks.api.vectors.impl.AReadOnlyVector;
import com.ixdaro.tech.chunks.api.vectors.util.IPrimitiveIterator;
import com.ixdaro.tech.chunks.internal.vectors.IInternalVector;
import com.ixdaro.tech.chunks.internal.vectors.binding.impl.GenericVectorBinding;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.DefaultMemoryStatistic;

/**
 * Base of the read-only vectors whose components all have the same value, held once.
 *
 * <p>Such a vector is already sorted and its own reverse; any k of its components are a top k, and
 * every quantile is its value.
 */
public abstract class SameValueVector extends AReadOnlyVector implements ISameValueVector, IInternalVector {

	private static final long serialVersionUID = 60100L;

	/** The number of components. */
	protected final int size;

	/** The type of the components. */
	protected final int componentType;

	/**
	 * @param size the number of components
	 * @param componentType the type of the components
	 */
	protected SameValueVector(final int size, final int componentType) {
		this.size = size;
		this.componentType = componentType;
	}

	@Override
	public int size() {
		return this.size;
	}

	@Override
	public int getComponentType() {
		return this.componentType;
	}

	/**
	 * No component is ever null, since the single value is a primitive.
	 */
	@Override
	public boolean isNull(final int position) {
		return false;
	}

	/**
	 * Returns this vector itself: equal components are already sorted, and it cannot be written.
	 */
	@Override
	public ITransientVector sort() {
		return this;
	}

	@Override
	public void sortInPlace() {
		// Equal values are sorted.
	}

	@Override
	public void reverse() {
		// Equal values are their own reverse.
	}

	/**
	 * Any k positions hold top values, so the first k are taken; e.g. k = 3 gives [0, 1, 2].
	 */
	@Override
	public int[] topKIndices(final int k) {
		checkIndex(0, k);
		final int[] indices = new int[k];
		for (int i = 0; i < k; i++) {
			indices[i] = i;
		}
		return indices;
	}

	/**
	 * The k smallest and the k largest components are the same, so both bottom forms reuse the top
	 * forms.
	 */
	@Override
	public IPrimitiveIterator bottomK(final int k) {
		return topK(k);
	}

	@Override
	public int[] bottomKIndices(final int k) {
		return topKIndices(k);
	}

	/**
	 * Position 0 holds every quantile, whatever r is.
	 */
	@Override
	public int quantileIndex(final double r) {
		return 0;
	}

	/**
	 * All components equal their mean.
	 */
	@Override
	public double variance() {
		return 0d;
	}

	@Override
	public IRandomAccessVector toRandomAccessVector() {
		return this;
	}

	@Override
	public boolean equals(final Object o) {
		return super.equals(o);
	}

	@Override
	public void acquireReference() {
		// The value is on the heap: nothing to count.
	}

	@Override
	public void releaseReference() {
		// The value is on the heap: nothing to count.
	}

	@Override
	public void collect() {
		// The value is on the heap: nothing to collect.
	}

	/**
	 * The footprint stays at 32 bytes whatever the size, since no component is stored on its own.
	 */
	@Override
	public AMemoryStatistic getMemoryStatistic(final IMemoryCollector collector) {
		// Object header, the size, the type and the value.
		return new DefaultMemoryStatistic.Builder().withMemoryFootPrint(0L, 32L)
				.withCreatorClasses(getClass())
				.build();
	}

	/**
	 * The binding registered from each same value vector to the standard vectors: the source is
	 * read through its constant components, as by the generic binding.
	 */
	protected static class SameValueVectorBinding extends GenericVectorBinding {

		/** The instance registered for every same value vector class. */
		protected static final SameValueVectorBinding BINDING_INSTANCE = new SameValueVectorBinding();

	}

}
