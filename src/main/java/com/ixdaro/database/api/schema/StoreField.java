package com.ixdaro.database.api.schema;

import java.io.Serial;
import java.io.Serializable;

import lombok.NonNull;
import lombok.Value;

/**
 * A field of a table (a store), named by the table's name and its own.
 */
@Value
public class StoreField implements Serializable {

	@Serial
	private static final long serialVersionUID = 600_00L;

	/** Name of the table. */
	@NonNull String store;

	/** Name of the field in the table. */
	@NonNull String name;

	@Override
	public String toString() {
		// Shows store then field with a dot, e.g. orders.price, where FieldPath uses "/".
		return this.store + "." + this.name;
	}
}
