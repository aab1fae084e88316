package com.ixdaro.database.internal.query.resolution;

import lombok.NonNull;
import lombok.Value;

/** Alias of a table referenced in a query, sanitized to be JDBC-safe. */
@Value
public class SanitizedTableIdentifier implements ISanitizedIdentifier {

	/** The alias, e.g. {@code T0}. */
	@NonNull String identifier;

	@Override
	public String toString() {
		// Yields only the alias, so string concatenation inserts it as is.
		return this.identifier;
	}
}
