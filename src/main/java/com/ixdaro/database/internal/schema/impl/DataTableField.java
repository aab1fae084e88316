package com.ixdaro.database.internal.schema.impl;

import com.ixdaro.database.api.schema.IDataTableField;
import com.ixdaro.tech.chunks.api.types.IFieldType;

import lombok.NonNull;
import lombok.Value;

/**
 * A field of an in-memory {@link DataTable}: its name, its type and whether its values are read
 * through the dictionary of the field.
 */
@Value
public class DataTableField implements IDataTableField {

	/** The name of the field. */
	@NonNull String name;

	/** The type of the field. */
	@NonNull IFieldType type;

	/** Whether the values of the field are encoded by its dictionary when read dictionarized. */
	boolean dictionarized;

	/**
	 * Creates a field that is not dictionarized.
	 *
	 * @param name the name of the field
	 * @param type the type of the field
	 */
	public DataTableField(final String name, final IFieldType type) {
		// Delegates to the main constructor, so a null name or type is rejected there too.
		this(name, type, false);
	}

	/**
	 * Creates a field.
	 *
	 * @param name the name of the field
	 * @param type the type of the field
	 * @param dictionarized whether the field is dictionarized
	 */
	public DataTableField(@NonNull final String name, @NonNull final IFieldType type, final boolean dictionarized) {
		this.name = name;
		this.type = type;
		this.dictionarized = dictionarized;
	}

	/**
	 * @param newType the new type
	 * @return this field with another type
	 */
	public DataTableField withType(final IFieldType newType) {
		// Builds a new instance, since fields are final; a null newType fails the constructor's
		// null check.
		return new DataTableField(this.name, newType, this.dictionarized);
	}

	/**
	 * @return this field, dictionarized
	 */
	public DataTableField asDictionarized() {
		// Returns a new instance even when this field is already dictionarized.
		return new DataTableField(this.name, this.type, true);
	}
}
