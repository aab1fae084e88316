package com.ixdaro.tech.chunks.private_.vectors;

import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.binding.impl.VectorBindings;
import com.ixdaro.tech.chunks.internal.vectors.impl.ADelegateReadOnlyVector;

/**
 * A read-only view of a vector of numbers where each component is the component of the underlying
 * vector multiplied by a factor. Its components are doubles.
 */
public class ScaledVector extends ADelegateReadOnlyVector {

	private static final long serialVersionUID = 60100L;

	/** The id of the binding of this class. */
	private static final int BINDING_ID = VectorBindings.addVectorClass(ScaledVector.class);

	/** The factor of the components of the underlying vector. */
	private final double scaleFactor;

	/**
	 * @param underlying the vector of numbers to read from
	 * @param scaleFactor the factor of its components
	 */
	public ScaledVector(final IVector underlying, final double scaleFactor) {
		// Nothing is computed here; each read multiplies at call time.
		super(underlying);
		this.scaleFactor = scaleFactor;
	}

	/** @return the factor of the components of the underlying vector */
	public double getScaleFactor() {
		return this.scaleFactor;
	}

	@Override
	public int getBindingId() {
		return BINDING_ID;
	}

	/**
	 * Always doubles, whatever the underlying type, as the product is taken in double.
	 */
	@Override
	public int getComponentType() {
		return Types.TYPE_DOUBLE;
	}

	@Override
	public Double read(final int position) {
		return readDouble(position);
	}

	/**
	 * e.g. an underlying 3 with factor 0.5 reads as 1.5.
	 */
	@Override
	public double readDouble(final int position) {
		return this.underlying.readDouble(position) * this.scaleFactor;
	}

}
