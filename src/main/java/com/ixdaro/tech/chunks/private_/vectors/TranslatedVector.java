package com.ixdaro.tech.chunks.private_.vectors;

import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.binding.impl.VectorBindings;
import com.ixdaro.tech.chunks.internal.vectors.impl.ADelegateReadOnlyVector;

/**
 * A read-only view of a vector of numbers where each component is the component of the underlying
 * vector plus an offset. Its components are doubles.
 */
public class TranslatedVector extends ADelegateReadOnlyVector {

	private static final long serialVersionUID = 60100L;

	/** The id of the binding of this class. */
	private static final int BINDING_ID = VectorBindings.addVectorClass(TranslatedVector.class);

	/** The offset added to the components of the underlying vector. */
	private final double translationFactor;

	/**
	 * @param underlying the vector of numbers to read from
	 * @param translationFactor the offset added to its components
	 */
	public TranslatedVector(final IVector underlying, final double translationFactor) {
		// Nothing is computed here; each read adds the offset at call time.
		super(underlying);
		this.translationFactor = translationFactor;
	}

	/** @return the offset added to the components of the underlying vector */
	public double getTranslationFactor() {
		return this.translationFactor;
	}

	@Override
	public int getBindingId() {
		return BINDING_ID;
	}

	/**
	 * Always doubles, whatever the underlying type, as the sum is taken in double.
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
	 * e.g. an underlying 3 with offset 0.5 reads as 3.5.
	 */
	@Override
	public double readDouble(final int position) {
		return this.underlying.readDouble(position) + this.translationFactor;
	}

}
