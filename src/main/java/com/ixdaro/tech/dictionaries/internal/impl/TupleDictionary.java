/*
 * Maps Object arrays to positions, hashing and comparing them element by element.
 */
package com.ixdaro.tech.dictionaries.internal.impl;

import com.ixdaro.tech.dictionaries.avinternal.Dictionary;

import java.util.Arrays;

/**
 * A tuple dictionary.
 *
 */

public class TupleDictionary extends Dictionary<Object[]> {

	private static final long serialVersionUID = 1578996L;

	@Override
	public int hashCode(final Object[] array) {
		// The hash starts from the length, folds in each element by 31 (null counts as 1789), then
		// scrambles the bits with shift-xor and multiply steps.
		int h = array.length;

		for (int i = 0; i < array.length; i++) {
			final Object coordinate = array[i];
			h = 31 * h + ((coordinate == null) ? 1789 : coordinate.hashCode());
		}

		h ^= (h >>> 16);
		h *= 0x85ebca6b;
		h ^= (h >>> 13);
		h *= 0xc2b2ae35;

		return h;
	}

	@Override
	protected boolean equals(final Object[] a1, final int address) {
		return Arrays.equals(a1, read(address));
	}
}
