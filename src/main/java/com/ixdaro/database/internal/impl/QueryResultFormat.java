package com.ixdaro.database.internal.impl;

import com.ixdaro.database.api.query.IQueryResultFormat;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.records.api.IRecordFormat;

import java.util.Map;
import java.util.Optional;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * The format of the results of a query: its fields as plain values, the same with the dictionarized
 * fields as positions in their dictionaries, and these dictionaries.
 */
@RequiredArgsConstructor
final class QueryResultFormat implements IQueryResultFormat {

	/** The format of the plain results. */
	@Getter
	private final IRecordFormat plainRecordFormat;

	/** The format of the dictionarized results. */
	@Getter
	private final IRecordFormat dictionarizedRecordFormat;

	/** The dictionary of each dictionarized field, by alias. */
	private final Map<String, IDictionary<Object>> dictionaries;

	@Override
	public Optional<IDictionary<Object>> getDictionary(final String fieldName) {
		// Keys are aliases, not field names. An alias that is not selected, or whose column is not
		// dictionarized, gives an empty Optional.
		return Optional.ofNullable(this.dictionaries.get(fieldName));
	}
}
