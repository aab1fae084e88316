package com.ixdaro.tech.chunks.private_.vectors;

import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.api.vectors.util.IPrimitiveIterator;

/**
 * Base of the iterators over the components of a same value vector: they give the value as many
 * times as there are components. Only the accessor of the type of the components is available.
 */
public abstract class ASameValuePrimitiveIterator implements IPrimitiveIterator {

	/** The number of components left. */
	protected int size;

	/** The type of the components. */
	protected final int componentType;

	/**
	 * @param size the number of components
	 * @param componentType the type of the components
	 */
	protected ASameValuePrimitiveIterator(final int size, final int componentType) {
		this.size = size;
		this.componentType = componentType;
	}

	/**
	 * Turns false once a subclass has counted size down to zero in its own accessor.
	 */
	@Override
	public boolean hasNext() {
		return this.size > 0;
	}

	/**
	 * The message names the real component type next to the one asked for.
	 */
	private UnsupportedOperationException wrongType(final String type) {
		return new UnsupportedOperationException("This iterator gives " + Types.getTypeString(this.componentType)
				+ " components, not " + type + ".");
	}

	/**
	 * Each subclass overrides only the accessor of its own type; the other three keep throwing
	 * this.
	 */
	@Override
	public int nextInt() {
		throw wrongType("int");
	}

	@Override
	public long nextLong() {
		throw wrongType("long");
	}

	@Override
	public float nextFloat() {
		throw wrongType("float");
	}

	@Override
	public double nextDouble() {
		throw wrongType("double");
	}

}
