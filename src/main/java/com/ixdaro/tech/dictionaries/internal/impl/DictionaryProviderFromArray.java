package com.ixdaro.tech.dictionaries.internal.impl;

import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;

/**
 * Provides the dictionaries held by an array: the dictionary of id {@code i} is the element
 * {@code i}, null for a field that has no dictionary.
 */
public class DictionaryProviderFromArray implements IDictionaryProvider {

	/** The dictionaries, by id. */
	protected final IDictionary<?>[] dictionaries;

	/**
	 * @param dictionaries the dictionaries, by id
	 */
	public DictionaryProviderFromArray(final IDictionary<?>[] dictionaries) {
		// The array is kept, not copied, so later writes to it change what this provider returns.
		this.dictionaries = dictionaries;
	}

	@Override
	public IDictionary<?> getDictionary(final int id) {
		// An id outside the array throws ArrayIndexOutOfBoundsException instead of returning null.
		return this.dictionaries[id];
	}

}
