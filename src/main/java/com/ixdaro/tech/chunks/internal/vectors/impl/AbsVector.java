package com.ixdaro.tech.chunks.internal.vectors.impl;

import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.binding.impl.VectorBindings;

/**
 * A read-only view of a vector of numbers where each component is the absolute value of the
 * component of the underlying vector.
 */
public class AbsVector extends ADelegateReadOnlyVector {

	private static final long serialVersionUID = 60100L;

	/** The id of the binding of this class. */
	protected static final int BINDING_ID = VectorBindings.addVectorClass(AbsVector.class);

	/**
	 * @param underlying the vector of numbers to read from
	 */
	public AbsVector(final IVector underlying) {
		super(underlying);
		// The empty branch exists only so that any non-number content is rejected at construction.
		switch (Types.getContentType(underlying.getComponentType())) {
			case Types.CONTENT_INT, Types.CONTENT_LONG, Types.CONTENT_FLOAT, Types.CONTENT_DOUBLE -> {
			}
			default -> throw new IllegalArgumentException(
					"Absolute value vectors can only wrap number vectors, was " + underlying);
		}
	}

	@Override
	public int getBindingId() {
		return BINDING_ID;
	}

	@Override
	public Object read(final int position) {
		return switch (Types.getContentType(getComponentType())) {
			case Types.CONTENT_INT -> readInt(position);
			case Types.CONTENT_LONG -> readLong(position);
			case Types.CONTENT_FLOAT -> readFloat(position);
			// Double is the default branch because the constructor admits only the four number
			// contents.
			default -> readDouble(position);
		};
	}

	@Override
	public int readInt(final int position) {
		// Math.abs(Integer.MIN_VALUE) is Integer.MIN_VALUE, so that one value stays negative.
		return Math.abs(this.underlying.readInt(position));
	}

	@Override
	public long readLong(final int position) {
		// Math.abs(Long.MIN_VALUE) is Long.MIN_VALUE, so that one value stays negative.
		return Math.abs(this.underlying.readLong(position));
	}

	@Override
	public float readFloat(final int position) {
		return Math.abs(this.underlying.readFloat(position));
	}

	@Override
	public double readDouble(final int position) {
		return Math.abs(this.underlying.readDouble(position));
	}

}
