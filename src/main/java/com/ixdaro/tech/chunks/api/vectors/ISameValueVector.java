package com.ixdaro.tech.chunks.api.vectors;

/**
 * Interface for a {@link ITransientVector} where all the elements have the same value.
 *
 * <p>To know the value of the {@link ISameValueVector} call the <code>read</code> method on the
 * first element of the vector.
 */
public interface ISameValueVector extends ITransientVector {}
