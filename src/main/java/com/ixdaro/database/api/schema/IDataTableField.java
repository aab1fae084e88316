package com.ixdaro.database.api.schema;

import com.ixdaro.tech.chunks.api.types.IFieldType;

/**
 * Interface representing a field within a {@link IDataTable table}.
 *
 */
public interface IDataTableField {

	/**
	 * Returns the field's name.
	 *
	 * @return The field's name
	 */
	String getName();

	/**
	 * Returns the field's data type.
	 *
	 * @return The field's type
	 */
	IFieldType getType();

	/**
	 * Returns {@code true} if the values of this table field must be dictionarized.
	 *
	 * @return {@code true} if the values of this table field must be dictionarized, {@code false}
	 * otherwise
	 */
	boolean isDictionarized();

}
