package com.ixdaro.tech.chunks.internal;

import com.ixdaro.tech.chunks.api.arrays.IArray;

/**
 * Internal plugin that signals an {@link IArray} is nullable.
 *
 */
public interface IArrayNullable extends IArray {

	// no method.

}
