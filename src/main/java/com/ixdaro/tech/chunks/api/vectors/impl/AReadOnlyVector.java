/*
 * Makes the writing, arithmetic and fill operations declared here fail with an
 * UnsupportedOperationException carrying the same message, so a subclass of AVector only has to
 * supply reads. Most of these overrides are final, which keeps a subclass from re-enabling them.
 * writeDouble, the four add methods and the four fill methods are left open, so a subclass may
 * override just those. Callers that write to, combine or transform such a vector in place must
 * avoid these calls or catch the exception.
 */
package com.ixdaro.tech.chunks.api.vectors.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;

/**
 * Implementation of a {@link IVector} that implements all of the non-reading methods by
 * throwing an {@link UnsupportedOperationException} telling that the vector is read only.
 * <p>
 * Meant to be inherited by any read only vector.
 */
public abstract class AReadOnlyVector extends AVector {

	/** Serialization version. */
	private static final long serialVersionUID = 60104L;

	/**
	 * The bulk copy is refused before src is touched, so a null or mismatched source gets this
	 * same exception rather than a null or type error.
	 */
	@Override
	public final void copyFrom(IVector src) {
		throw new UnsupportedOperationException("This vector is read only.");
	}

	/**
	 * In-place combination with another vector is refused whatever the operand is, including null.
	 */
	@Override
	public final void plus(IVector operand) {
		throw new UnsupportedOperationException("This vector is read only.");
	}

	@Override
	public final void plusPositiveValues(IVector operand) {
		throw new UnsupportedOperationException("This vector is read only.");
	}

	@Override
	public final void plusNegativeValues(IVector operand) {
		throw new UnsupportedOperationException("This vector is read only.");
	}

	@Override
	public final void minus(IVector operand) {
		throw new UnsupportedOperationException("This vector is read only.");
	}

	@Override
	public final void minusPositiveValues(IVector operand) {
		throw new UnsupportedOperationException("This vector is read only.");
	}

	@Override
	public final void minusNegativeValues(IVector operand) {
		throw new UnsupportedOperationException("This vector is read only.");
	}

	@Override
	public final void write(int position, Object value) {
		throw new UnsupportedOperationException("This vector is read only.");
	}

	/**
	 * Not final, unlike the other write methods, so a subclass can accept double writes while
	 * writes of the other types stay blocked.
	 */
	@Override
	public void writeDouble(int position, double value) {
		throw new UnsupportedOperationException("This vector is read only.");
	}

	@Override
	public final void writeFloat(int position, float value) {
		throw new UnsupportedOperationException("This vector is read only.");
	}

	@Override
	public final void writeLong(int position, long value) {
		throw new UnsupportedOperationException("This vector is read only.");
	}

	@Override
	public final void writeInt(int position, int value) {
		throw new UnsupportedOperationException("This vector is read only.");
	}

	@Override
	public final void writeBoolean(int position,  boolean value) {
		throw new UnsupportedOperationException("This vector is read only.");
	}

	/**
	 * The add methods are not final, so a subclass may override any one of them on its own.
	 */
	@Override
	public void addDouble(int position, double addedValue) {
		throw new UnsupportedOperationException("This vector is read only.");
	}

	@Override
	public void addFloat(int position, float addedValue) {
		throw new UnsupportedOperationException("This vector is read only.");
	}

	@Override
	public void addLong(int position, long addedValue) {
		throw new UnsupportedOperationException("This vector is read only.");
	}

	@Override
	public void addInt(int position, int addedValue) {
		throw new UnsupportedOperationException("This vector is read only.");
	}

	/**
	 * Fill methods can be overridden too; with this behavior a fill on an empty vector still
	 * throws, since nothing checks the size first.
	 */
	@Override
	public void fillDouble(double value) {
		throw new UnsupportedOperationException("This vector is read only.");
	}

	@Override
	public void fillFloat(float value) {
		throw new UnsupportedOperationException("This vector is read only.");
	}

	@Override
	public void fillLong(long value) {
		throw new UnsupportedOperationException("This vector is read only.");
	}

	@Override
	public void fillInt(int value) {
		throw new UnsupportedOperationException("This vector is read only.");
	}

	/**
	 * Final, so scaling in place is always refused; VectorUtils.scaleVector returns a new wrapping
	 * vector instead of calling this.
	 */
	@Override
	public final void scale(double operand) {
		throw new UnsupportedOperationException("This vector is read only.");
	}

	@Override
	public final void scale(float operand) {
		throw new UnsupportedOperationException("This vector is read only.");
	}

	@Override
	public final void scale(long operand) {
		throw new UnsupportedOperationException("This vector is read only.");
	}

	@Override
	public final void scale(int operand) {
		throw new UnsupportedOperationException("This vector is read only.");
	}

	/**
	 * Final like scale; a zero divisor is never examined because the call throws first.
	 */
	@Override
	public final void divide(long operand) {
		throw new UnsupportedOperationException("This vector is read only.");
	}

	@Override
	public final void divide(int operand) {
		throw new UnsupportedOperationException("This vector is read only.");
	}

	/**
	 * Final; VectorUtils.translateVector returns a new translated vector, or the same vector for
	 * an offset of 0.0, without calling this.
	 */
	@Override
	public final void translate(double operand) {
		throw new UnsupportedOperationException("This vector is read only.");
	}

	@Override
	public final void translate(float operand) {
		throw new UnsupportedOperationException("This vector is read only.");
	}

	@Override
	public final void translate(long operand) {
		throw new UnsupportedOperationException("This vector is read only.");
	}

	@Override
	public final void translate(int operand) {
		throw new UnsupportedOperationException("This vector is read only.");
	}
}
