package com.ixdaro.database.internal.query;

import com.ixdaro.database.api.query.IPreparedGetByKeyQuery;
import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;

/**
 * Internal {@link IPreparedGetByKeyQuery} exposing the dictionaries
 * of its key fields.
 */
public interface IInternalPreparedGetByKeyQuery extends IPreparedGetByKeyQuery {

	/**
	 * @return The key fields dictionaries.
	 */
	IDictionaryProvider getKeyFieldsDictionaries();

}
