package com.ixdaro.database.internal.query;

import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.records.internal.impl.RecordFormat;

import java.io.Serial;
import java.util.List;

/**
 * Format of the points of an {@link IAggregateQueryResult}: one field per group-by field, named by
 * its alias, with the plain type and default value of the field. A point holds, for each field, the
 * position of its value in the dictionary of the field ({@link
 * IAggregateQueryResult#getDictionary(String)}), which decodes it into a value of this format.
 */
public class CoordinatesFormat extends RecordFormat implements ICoordinatesFormat {

	/**
	 * Changing this value makes formats serialized with the old value fail to deserialize.
	 */
	@Serial
	private static final long serialVersionUID = 600_00L;

	/**
	 * Constructor used during deserialization.
	 */
	public CoordinatesFormat() {
		// Leaves the fields for deserialization to fill.
		super();
	}

	/**
	 * Creates the format of the coordinates of the given fields.
	 *
	 * @param fieldNames the aliases of the group-by fields
	 * @param fieldTypes the types of these fields, in the same order
	 */
	public CoordinatesFormat(final List<String> fieldNames, final List<? extends IFieldType> fieldTypes) {
		// The four arrays come from the two lists in the same order, so entry i of each describes
		// field i. Both lists must have the same length.
		super(
				fieldNames.toArray(new String[0]),
				fieldTypes.stream().map(IFieldType::getDefaultValue).toArray(),
				fieldTypes.stream().map(IFieldType::getDataClass).toArray(Class<?>[]::new),
				fieldTypes.stream().mapToInt(IFieldType::getUndictionarizedDataType).toArray());
	}
}
