package com.ixdaro.database.api.query;

import com.ixdaro.database.api.schema.FieldPath;

import java.io.Serial;
import java.io.Serializable;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.Value;

/**
 * A field selected by a query: its {@link FieldPath path} from the base table, and the name (the
 * alias) it has in the result.
 */
@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class AliasedField implements Serializable {

	@Serial
	private static final long serialVersionUID = 600_00L;

	/** Name of the field in the result. */
	@NonNull String alias;

	/** Path of the field from the base table. */
	@NonNull FieldPath fieldPath;

	/**
	 * Creates an aliased field.
	 *
	 * @param alias the name of the field in the result
	 * @param fieldPath the path of the field from the base table
	 * @return the aliased field
	 */
	public static AliasedField create(final String alias, final FieldPath fieldPath) {
		// Lombok's NonNull makes the private constructor throw NullPointerException on a null
		// alias or path.
		return new AliasedField(alias, fieldPath);
	}

	/**
	 * Creates the aliased field of a field of the base table, whose alias is the name of the field.
	 *
	 * @param fieldName the name of the field in the base table
	 * @return the aliased field
	 */
	public static AliasedField fromFieldName(final String fieldName) {
		// The alias equals the field name and the path has no joins, e.g. "price" gives alias
		// price and path price.
		return new AliasedField(fieldName, FieldPath.of(fieldName));
	}

	@Override
	public String toString() {
		// Shows alias then path, e.g. total=join1/price.
		return this.alias + "=" + this.fieldPath;
	}
}
