package com.ixdaro.database.internal.schema;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.IDataTable;
import com.ixdaro.database.api.schema.IDataTableField;
import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.api.schema.ITableJoin;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.internal.impl.RecordFormat;

import java.util.List;

/**
 * Utility class for {@link IDatabaseSchema} and its element.
 *
 */
public class SchemaHelper {

	protected SchemaHelper() {
		super();
	}

	/**
	 * Returns a simple representation of the database schema. If the schema is aware of the database id, it is
	 * displayed.
	 *
	 * @param schema The schema to display.
	 * @return A simple {@link String} representing the provided schema.
	 */
	public static String toString(final IDatabaseSchema schema) {
		// Only schemas implementing ISchemaWithDatabaseId get the "@id" part, e.g. "Schema@3{2
		// tables, 1 joins}"; others print "Schema{2 tables, 1 joins}".
		return schema.getClass().getSimpleName() +
				(schema instanceof ISchemaWithDatabaseId
						? "@" + ((ISchemaWithDatabaseId) schema).getDatabaseId().getId()
						: "") +
				"{" +
				schema.getTables().size() +
				" tables, " +
				schema.getJoins().size() +
				" joins}";
	}

	/**
	 * Returns a simple representation of the table.
	 *
	 * @param table The table to display.
	 * @return A {@link String} representing the table.
	 */
	public static String toString(final IDataTable table) {
		return table.getClass().getSimpleName() + "{name=" + table.getName() + "}";
	}

	/**
	 * Returns a simple representation of the field.
	 *
	 * @param field The field to display.
	 * @return A {@link String} representing the provided field.
	 */
	public static String toString(final IDataTableField field) {
		return field.getClass().getSimpleName() + "{name=" + field.getName() + "}";
	}

	/**
	 * Returns a simple representation of the join.
	 *
	 * @param join The join to display.
	 * @return A {@link String} representing the join.
	 */
	public static String toString(final ITableJoin join) {
		return join.getClass().getSimpleName() + "{name=" + join.getName() + "}";
	}

	/**
	 * Returns the {@link IRecordFormat} of the data table containing the given aliased fields.
	 *
	 * @param selectionFields The fields to get current types/default values of.
	 * @param baseTableName The name of base table of the given {@link AliasedField aliased fields}.
	 * @param databaseSchema The database schema of the session.
	 * @return The {@link IRecordFormat} of the data table.
	 */
	public static IRecordFormat getPlainRecordFormat(
			final List<AliasedField> selectionFields,
			final String baseTableName,
			final IDatabaseSchema databaseSchema) {
		// Field types are resolved in selection order, so they line up by index with the aliases
		// computed next.
		final List<IFieldType> fieldTypes =
				getQueryFieldTypes(selectionFields, baseTableName, databaseSchema);
		final List<String> aliases =
				selectionFields.stream().map(AliasedField::getAlias).toList();
		// The record format uses aliases, not field names, so two selections of the same field
		// stay distinct columns.
		return getPlainRecordFormat(fieldTypes, aliases);
	}

	/**
	 * Returns the {@link IRecordFormat} of a data table with the given {@link IFieldType field types}
	 * and corresponding field aliases.
	 *
	 */
	public static IRecordFormat getPlainRecordFormat(List<IFieldType> fieldTypes, List<String> aliases) {
		// All three arrays are built from the same list in the same order, so index i in each
		// describes the same column; fieldTypes and aliases must have equal sizes.
		final Object[] defaultValues =
				fieldTypes.stream().map(IFieldType::getDefaultValue).toArray();
		final Class<?>[] contentClasses =
				fieldTypes.stream().map(IFieldType::getDataClass).toArray(Class[]::new);
		final int[] undictionarizedTypes =
				fieldTypes.stream().mapToInt(IFieldType::getUndictionarizedDataType).toArray();

		return new RecordFormat(
				aliases.toArray(new String[0]),
				defaultValues,
				contentClasses,
				undictionarizedTypes);
	}

	/**
	 * Each field path is resolved from the base table through its join path; the schema lookup
	 * decides what happens on an unknown field.
	 */
	public static List<IFieldType> getQueryFieldTypes(
			final List<AliasedField> selectionFields, final String baseTableName, final IDatabaseSchema databaseSchema) {
		return selectionFields.stream()
				.map(f -> new ReachableField(baseTableName, f.getFieldPath()))
				.map(databaseSchema::getField)
				.map(IDataTableField::getType)
				.toList();
	}
}
