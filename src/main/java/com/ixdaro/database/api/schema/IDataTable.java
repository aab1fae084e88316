package com.ixdaro.database.api.schema;

import com.ixdaro.tech.core.api.exceptions.service.NotFoundException;
import com.ixdaro.tech.core.api.exceptions.service.NotImplementedException;

import java.util.List;

/**
 * This interfaces represents a table used in a {@link IBaseStoreSchema base store schema}.
 *
 */
public interface IDataTable {

	/**
	 * Returns the table's name.
	 *
	 * @return The name of the table
	 */
	String getName();

	/**
	 * Returns the names of the fields that makes the primary key of the table.
	 *
	 * @return The set of key field names
	 */
	List<String> getKeyFieldNames();

	/**
	 * Returns the table's fields.
	 *
	 * @return The list of fields
	 */
	List<? extends IDataTableField> getFields();

	/**
	 * Returns the table's field names.
	 *
	 * @return The list of field names
	 */
	default List<String> getFieldNames() {
		// Keeps the order of getFields, so a position in this list is the field's index in the
		// table.
		return getFields().stream().map(IDataTableField::getName).toList();
	}

	/**
	 * Gets the field associated with the specified name.
	 *
	 * @param fieldName the name of the field to get
	 *
	 * @return the field
	 *
	 * @throws NotFoundException if the field is not found
	 */
	default IDataTableField getField(String fieldName) {
		// Only the first field with a matching name is returned; the exception message lists the
		// available fields to help spot a misspelled name.
		return getFields()
				.stream()
				.filter(f -> f.getName().equals(fieldName))
				.findFirst()
				.orElseThrow(
						() -> new NotFoundException(
								"No field "
									+ fieldName
									+ " in table "
									+ getName()
									+ ", available fields: "
									+ getFieldNames()
									+ "."));
	}

	/**
	 * Returns the index of the specified field inside of the table, -1 if not found
	 *
	 * @param fieldName the name of the field
	 *
	 * @return the field's index
	 */
	default int getFieldIndex(String fieldName) {
		// Returns -1 when the name is absent, unlike getField which throws.
		return getFieldNames().indexOf(fieldName);
	}

	/**
	 * Indicates if a field is part of the table.
	 *
	 * @param fieldName the name of the field
	 *
	 * @return {@code true} if the field is part of the table, {@code false} otherwise
	 */
	default boolean hasField(String fieldName) {
		return getFields().stream().map(IDataTableField::getName).anyMatch(fieldName::equals);
	}

	/**
	 * Enumerates the different types of storage for data tables.
	 */
	enum Storage {
		/**
		 * Data that is stored in memory, usually as vectors. This is the default and standard type of
		 * storage.
		 */
		IN_MEMORY,
		/**
		 * Data that is NOT stored in memory. This is an atypical type of storage, connecting to a
		 * database/url for example.
		 */
		EXTERNAL
	}

	/**
	 * Returns the type of storage of the data table.
	 *
	 * @return the type of storage of the data table
	 */
	default Storage getStorageType() {
		// Implementations must override this; the default throws NotImplementedException for every
		// table.
		throw new NotImplementedException("Default implementation not available.");
	}
}
