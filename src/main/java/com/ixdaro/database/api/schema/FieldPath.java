package com.ixdaro.database.api.schema;

import java.io.Serial;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import lombok.NonNull;
import lombok.Value;

/**
 * The path to a field from a base table: the {@link JoinPath joins} to follow from the base table,
 * then the name of the field in the table they lead to. Is immutable.
 */
@Value
public class FieldPath implements Serializable {

	@Serial
	private static final long serialVersionUID = 600_00L;

	/** The joins to follow from the base table. */
	@NonNull JoinPath path;

	/** The name of the field in the table the joins lead to. */
	@NonNull String field;

	/**
	 * Creates a field path.
	 *
	 * @param elements the names of the joins to follow, then the name of the field, last
	 * @return the field path
	 * @throws IllegalArgumentException if no element is given
	 */
	public static FieldPath of(final String... elements) {
		if (elements.length == 0) {
			throw new IllegalArgumentException("A field path needs at least the name of the field.");
		}
		// All elements but the last are join names, e.g. (a, b, x) gives joins [a, b] and field x.
		final List<String> joins = Arrays.asList(elements).subList(0, elements.length - 1);
		// A single element gives the shared empty join path.
		return new FieldPath(joins.isEmpty() ? JoinPath.empty() : JoinPath.of(joins), elements[elements.length - 1]);
	}

	/**
	 * Creates the path to the same field from a table the given joins start from.
	 *
	 * @param prefix the joins that lead to the current base table
	 * @return the path made of the prefix joins, then this path
	 */
	public FieldPath prepend(final JoinPath prefix) {
		// An empty prefix changes nothing, so this same instance is returned.
		if (prefix.isEmpty()) {
			return this;
		}
		JoinPath joins = prefix;
		// The joins of this path go after the prefix, e.g. prefix [p] and path a/x give p/a/x.
		for (final String join : this.path) {
			joins = joins.append(join);
		}
		return new FieldPath(joins, this.field);
	}

	/**
	 * Shows the joins then the field, separated by "/", e.g. {@code join1/join2/field}.
	 */
	@Override
	public String toString() {
		return this.path.isEmpty() ? this.field : String.join("/", this.path.asList()) + "/" + this.field;
	}
}
