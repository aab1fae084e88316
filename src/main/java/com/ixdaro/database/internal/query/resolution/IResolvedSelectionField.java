package com.ixdaro.database.internal.query.resolution;

import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;

/** Selection field resolved from an arbitrary query ({@link AggregateQuery} or legacy DTP). */
public interface IResolvedSelectionField {

	/**
	 * @return The alias of the selection field (for instance "customerId").
	 */
	String getFieldAlias();

	/**
	 * @return The type of the field.
	 */
	IFieldType getType();

	/**
	 * @return The dictionary used to recover the values of the vector.
	 */
	IWritableDictionary<Object> getDictionary();
}
