package com.ixdaro.database.api.schema;

import java.io.Serial;
import java.io.Serializable;

import lombok.NonNull;
import lombok.Value;

/**
 * The identifier of a database, unique among the databases of an application. It tags the metrics
 * and messages about the database.
 */
@Value
public class DatabaseId implements Serializable {

	@Serial
	private static final long serialVersionUID = 600_00L;

	/** The identifier. */
	@NonNull String id;

	@Override
	public String toString() {
		// Only the bare id, with no class name, so it reads as is in metric tags and messages.
		return this.id;
	}
}
