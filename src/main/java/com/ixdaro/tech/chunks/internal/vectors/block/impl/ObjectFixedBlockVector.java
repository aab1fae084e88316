/*
 * Block vector for object values: sorting, average, variance and squared distance all throw
 * UnsupportedOperationException with the same message. Sub-vectors keep this class through
 * createVector, and cloneOnHeap copies the elements out through toArray into an object vector
 * built by ArrayVectorUtils.
 */
package com.ixdaro.tech.chunks.internal.vectors.block.impl;

import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.ITransientVector;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlock;

public class ObjectFixedBlockVector<B extends IBlock> extends AFixedBlockVector<B> {

	/**
	 * Fixes the serialization version of this class, so Java serialization does not derive one
	 * from the class's structure.
	 */
	private static final long serialVersionUID = 60104L;

	public ObjectFixedBlockVector(B block, int position, int length) {
		super(block, position, length);
	}

	@Override
	protected ObjectFixedBlockVector<B> createVector(final B block, final int position, final int length) {
		// Keeps sub-vectors object-typed over the same block, with the given position and length.
		return new ObjectFixedBlockVector<>(block, position, length);
	}

	@Override
	public ITransientVector sort() {
		throw new UnsupportedOperationException("This operation is not supported on Object vectors.");
	}

	@Override
	public double average() {
		throw new UnsupportedOperationException("This operation is not supported on Object vectors.");
	}

	@Override
	public double variance() {
		throw new UnsupportedOperationException("This operation is not supported on Object vectors.");
	}

	@Override
	protected double squaredEuclideanDistance(final B block, final int position) {
		throw new UnsupportedOperationException("This operation is not supported on Object vectors.");
	}

	@Override
	public IVector cloneOnHeap() {
		// Unlike the numeric operations above, copying to the heap works for objects, through
		// toArray.
		return ArrayVectorUtils.objectVector(toArray());
	}

}
