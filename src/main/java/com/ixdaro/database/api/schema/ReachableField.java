package com.ixdaro.database.api.schema;

import java.io.Serial;
import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * Represents a field in the scope of a base store.
 */
@Value
@AllArgsConstructor
public class ReachableField implements Serializable {

	@Serial
	private static final long serialVersionUID = 600_00L;

	/**
	 * Name of the store the join path starts from.
	 */
	String baseStore;
	JoinPath joinPath;
	String fieldName;

	/**
	 * @param baseStore The base store
	 * @param fieldPath The field path of the field in the base store
	 */
	public ReachableField(final String baseStore, final FieldPath fieldPath) {
		// Splits the field path into its join path and field name so both constructors produce
		// equal values.
		this(baseStore, fieldPath.getPath(), fieldPath.getField());
	}

	/**
	 * Returns a {@link FieldPath} from this {@link ReachableField}.
	 *
	 * @return the field path
	 */
	public FieldPath toFieldPath() {
		return new FieldPath(joinPath, fieldName);
	}
}
