package com.ixdaro.database.internal.query.resolution;

import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.chunks.api.types.StandardTypes;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.internal.impl.RecordFormat;

import java.util.ArrayList;
import java.util.List;

public class ModelUtil {

	private ModelUtil() {
		super();
	}

	/**
	 * Converts a query selection to a record format based on the underlying value types, <b>with no
	 * mapping applied</b>.
	 *
	 * @param selectionFields Resolved selection fields.
	 * @param <S> Selection field type.
	 * @return The non-dictionarized format.
	 */
	public static <S extends IResolvedSelectionField>
			IRecordFormat convertSelectionFieldsToPlainRecordFormat(List<S> selectionFields) {

		final List<String> fieldNames = new ArrayList<>();
		final List<IFieldType> fieldTypes = new ArrayList<>();

		selectionFields.forEach(
				field -> {
					fieldNames.add(field.getFieldAlias());
					fieldTypes.add(field.getType());
				});

		return buildRecordFormat(fieldNames, fieldTypes);
	}

	/**
	 * Converts a query selection to a record format where every field is an integer, <b>holding
	 * dictionarized ids</b>.
	 *
	 * @param selectionFields Resolved selection fields.
	 * @param <S> Selection field type.
	 * @return The result's format.
	 */
	public static <S extends IResolvedSelectionField>
			IRecordFormat convertToDictionarizedRecordFormat(List<S> selectionFields) {

		final List<String> fieldNames = new ArrayList<>();
		final List<IFieldType> fieldTypes = new ArrayList<>();
		selectionFields.forEach(
				field -> {
					// Keep the original field names.
					fieldNames.add(field.getFieldAlias());
					// Every field becomes an INTEGER because the values are dictionary ids, not
					// raw values; the aliases are kept so names still line up.
					fieldTypes.add(StandardTypes.INTEGER);
				});

		return buildRecordFormat(fieldNames, fieldTypes);
	}

	private static IRecordFormat buildRecordFormat(
			List<String> fieldNames, List<IFieldType> fieldTypes) {
		// Uses each type's undictionarized data type, so for the INTEGER fields above the format
		// stores plain ints.
		final int[] intFieldTypes =
				fieldTypes.stream().mapToInt(IFieldType::getUndictionarizedDataType).toArray();
		return new RecordFormat(fieldNames.toArray(new String[0]), intFieldTypes);
	}
}
