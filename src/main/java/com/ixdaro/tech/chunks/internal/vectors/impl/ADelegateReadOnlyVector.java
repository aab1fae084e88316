package com.ixdaro.tech.chunks.internal.vectors.impl;

import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.api.vectors.AllocationType;
import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.IRandomAccessVector;
import com.ixdaro.tech.chunks.api.vectors.IReleasableVector;
import com.ixdaro.tech.chunks.api.vectors.ITransientVector;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.api.vectors.impl.AReadOnlyVector;
import com.ixdaro.tech.chunks.api.vectors.util.IPrimitiveIterator;
import com.ixdaro.tech.chunks.internal.vectors.IDelegateVector;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.DefaultMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

/**
 * Base of the read-only views computing their components from those of an underlying vector.
 *
 * <p>The size and, unless the view says otherwise, the type of the components are those of the
 * underlying vector. The operations that depend on the order of the values (sort, top k,
 * quantiles) work by default on a copy of the components of the view; a view that keeps the order
 * of its underlying vector does better.
 */
public abstract class ADelegateReadOnlyVector extends AReadOnlyVector implements IDelegateVector {

	private static final long serialVersionUID = 60100L;

	/** The vector the components are computed from. */
	protected final IVector underlying;

	/**
	 * @param underlying the vector the components are computed from
	 */
	protected ADelegateReadOnlyVector(final IVector underlying) {
		this.underlying = underlying;
	}

	@Override
	public IVector getUnderlying() {
		return this.underlying;
	}

	@Override
	public int size() {
		return this.underlying.size();
	}

	@Override
	public int getComponentType() {
		return this.underlying.getComponentType();
	}

	@Override
	public AllocationType getAllocation() {
		return this.underlying.getAllocation();
	}

	@Override
	public boolean isNull(final int position) {
		return this.underlying.isNull(position);
	}

	/** @see IReleasableVector#acquireReference() */
	public void acquireReference() {
		// Reference counting is passed on only when the underlying vector is releasable; otherwise
		// nothing happens.
		if (this.underlying instanceof IReleasableVector releasable) {
			releasable.acquireReference();
		}
	}

	/** @see IReleasableVector#releaseReference() */
	public void releaseReference() {
		if (this.underlying instanceof IReleasableVector releasable) {
			releasable.releaseReference();
		}
	}

	/** @return a vector on the heap holding the components of this view */
	protected ITransientVector materialize() {
		// Copies every component through this view's own toXxxArray, so the copy holds the
		// computed values, not the underlying ones. Contents other than the four number types fall
		// back to an object vector.
		return switch (Types.getContentType(getComponentType())) {
			case Types.CONTENT_INT -> ArrayVectorUtils.intVector(toIntArray());
			case Types.CONTENT_LONG -> ArrayVectorUtils.longVector(toLongArray());
			case Types.CONTENT_FLOAT -> ArrayVectorUtils.floatVector(toFloatArray());
			case Types.CONTENT_DOUBLE -> ArrayVectorUtils.doubleVector(toDoubleArray());
			default -> ArrayVectorUtils.objectVector(toArray());
		};
	}

	@Override
	public IVector cloneOnHeap() {
		return materialize();
	}

	@Override
	public IVector subVector(final int start, final int length) {
		// The whole view is copied before slicing, so the cost follows size(), not length.
		return materialize().subVector(start, length);
	}

	@Override
	public ITransientVector sort() {
		return materialize().sort();
	}

	@Override
	public IPrimitiveIterator topK(final int k) {
		return materialize().topK(k);
	}

	@Override
	public int[] topKIndices(final int k) {
		return materialize().topKIndices(k);
	}

	@Override
	public IPrimitiveIterator bottomK(final int k) {
		return materialize().bottomK(k);
	}

	@Override
	public int[] bottomKIndices(final int k) {
		return materialize().bottomKIndices(k);
	}

	@Override
	public int quantileIndex(final double quantile) {
		return materialize().quantileIndex(quantile);
	}

	/**
	 * Each call makes a new copy, so callers needing repeated random access should keep the
	 * result.
	 */
	@Override
	public IRandomAccessVector toRandomAccessVector() {
		return materialize();
	}

	@Override
	public AMemoryStatistic getMemoryStatistic(final IMemoryCollector collector) {
		// A monitored underlying vector reports its own statistic. Otherwise a default statistic
		// naming both classes is built.
		if (this.underlying instanceof IInternalMemoryMonitored monitored) {
			return monitored.getMemoryStatistic(collector);
		}
		return new DefaultMemoryStatistic.Builder().withMemoryFootPrint(0L, 16L)
				.withCreatorClasses(getClass(), this.underlying.getClass())
				.build();
	}

}
