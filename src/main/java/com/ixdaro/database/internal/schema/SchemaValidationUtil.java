package com.ixdaro.database.internal.schema;

import com.ixdaro.database.api.schema.IDataTable;
import com.ixdaro.database.api.schema.IDataTableField;
import com.ixdaro.database.api.schema.ITableJoin;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.collections.impl.StreamUtil;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

/**
 * Utility class to validate the tables and joins of a database schema.
 */
public class SchemaValidationUtil {

	private SchemaValidationUtil() {
		// private constructor to prevent instance creation of a utility class.
	}

	/**
	 * Validates the given {@link IDataTable} collection:
	 * <ul>
	 *     <li>all tables must have unique names</li>
	 *     <li>all tables must not be empty</li>
	 *     <li>all tables must have unique field names</li>
	 *     <li>primary key fields must exist</li>
	 * </ul>.
	 *
	 * @param tables the collection of {@link IDataTable}
	 * @throws InvalidSchemaException if a table is not valid
	 * @see SchemaValidationUtil#validateTable(IDataTable)
	 */
	public static void validateTables(Collection<? extends IDataTable> tables) {
		// Names are checked first across all tables, so a duplicate name is reported before any
		// per-table error.
		validateTableNames(tables);
		tables.forEach(SchemaValidationUtil::validateTable);
	}

	/**
	 * Validates the given {@link IDataTable}:
	 * <ul>
	 *     <li>the table must not be empty</li>
	 *     <li>the table must have unique field names</li>
	 *     <li>primary key fields must exist and be unique</li>
	 * </ul>.
	 *
	 * @param table the {@link IDataTable}
	 * @throws InvalidSchemaException if a table is not valid
	 */
	public static void validateTable(IDataTable table) {
		// An empty table is rejected before field and key checks, which would otherwise pass
		// trivially.
		if (table.getFields().isEmpty()) {
			throw new InvalidSchemaException("Invalid table " + table.getName() + " has no fields.");
		}
		validateFieldNames(table);
		// Key checks rely on hasField, which assumes field names were already found unique.
		validateKeyFields(table);
	}

	/**
	 * Validates the given {@link ITableJoin List} and {@link IDataTable} collection:
	 * <ul>
	 *     <li>all joins must have unique names</li>
	 *     <li>all joins must be valid</li>
	 * </ul>.
	 *
	 * @param joins the {@link List} of joins.
	 * @param tables the collection of {@link IDataTable}
	 * @throws InvalidSchemaException if a join is not valid
	 * @see SchemaValidationUtil#validateJoin(ITableJoin, Collection)
	 */
	public static void validateJoins(
			List<? extends ITableJoin> joins,
			Collection<? extends IDataTable> tables) {
		validateJoinNames(joins);
		joins.forEach(join -> validateJoin(join, tables));
	}
	/**
	 * Validates the given {@link ITableJoin} against the {@link IDataTable} collection:
	 * <ul>
	 *     <li>the source and target tables of the join must exist</li>
	 *     <li>the mapping of the join must be valid</li>
	 * </ul>.
	 *
	 * @param join the {@link ITableJoin}.
	 * @param tables the collection of {@link IDataTable}
	 * @throws InvalidSchemaException if the join is not valid
	 * @see SchemaValidationUtil#validateJoinSourceTable(ITableJoin, java.util.Collection)
	 * @see SchemaValidationUtil#validateJoinTargetTable(ITableJoin, java.util.Collection)
	 * @see SchemaValidationUtil#validateJoinMappings(ITableJoin, IDataTable, IDataTable)
	 */
	public static void validateJoin(ITableJoin join, Collection<? extends IDataTable> tables) {
		// Source and target lookups also return the tables, so mapping fields are checked against
		// the right tables; the first table with a matching name is used.
		final var sourceTable = validateJoinSourceTable(join, tables);
		final var targetTable = validateJoinTargetTable(join, tables);
		validateJoinMappings(join, sourceTable, targetTable);
	}

	public static void validateTableNames(Collection<? extends IDataTable> tables) {
		Collection<String> duplicates = SchemaValidationUtil.getDuplicateNames(tables, IDataTable::getName);
		if (!duplicates.isEmpty()) {
			throw new InvalidSchemaException(
					"Invalid database schema: there are several tables with the same name. "
							+ "Duplicates names: " + duplicates
							+ '.');
		}
	}

	private static void validateFieldNames(IDataTable table) {
		Collection<String> duplicates = SchemaValidationUtil.getDuplicateNames(table.getFields(), IDataTableField::getName);
		if (!duplicates.isEmpty()) {
			throw new InvalidSchemaException(
					"Invalid table in schema: there are several fields with the same name in table "
							+ table.getName()
							+ ". Duplicates names: "
							+ duplicates
							+ '.');
		}
	}

	/**
	 * Every key field must exist first; duplicates are then reported, e.g. keys [id, id] fail the
	 * second check.
	 */
	private static void validateKeyFields(IDataTable table) {
		List<String> keyFields = table.getKeyFieldNames();
		for (String keyField : keyFields) {
			if (!table.hasField(keyField)) {
				throw new InvalidSchemaException(
						"Invalid table in schema: the key field " +
								keyField +
								" is not a field of the table " +
								table.getName() +
								". Fields are " +
								table.getFieldNames());
			}
		}

		Collection<String> duplicates = SchemaValidationUtil.getDuplicateNames(keyFields, Function.identity());
		if (!duplicates.isEmpty()) {
			throw new InvalidSchemaException(
					"Invalid table in schema: there are several key fields with the same name in table "
							+ table.getName()
							+ ". Duplicates names: "
							+ duplicates + '.');
		}
	}

	private static void validateJoinNames(Collection<? extends ITableJoin> joins) {
		Collection<String> duplicates = SchemaValidationUtil.getDuplicateNames(joins, ITableJoin::getName);
		if (!duplicates.isEmpty()) {
			throw new InvalidSchemaException(
					"Invalid database schema: there are several joins with the same name. "
							+ "Duplicates names: "
							+ duplicates
							+ '.');
		}
	}
	private static IDataTable validateJoinSourceTable(
			ITableJoin join, Collection<? extends IDataTable> tables) {
		final Optional<? extends IDataTable> sourceTable =
				tables.stream().filter(table -> table.getName().equals(join.getSourceTableName())).findFirst();
		if (sourceTable.isEmpty()) {
			throw new InvalidSchemaException(
					"Invalid source table in the join " + join.getName() + " : " + join.getSourceTableName() + '.');
		}
		return sourceTable.get();
	}

	private static IDataTable validateJoinTargetTable(
			ITableJoin join, Collection<? extends IDataTable> tables) {
		final Optional<? extends IDataTable> targetTable =
				tables.stream().filter(table -> table.getName().equals(join.getTargetTableName())).findFirst();
		if (targetTable.isEmpty()) {
			throw new InvalidSchemaException(
					"Invalid target table in the join " + join.getName() + " : " + join.getTargetTableName() + '.');
		}
		return targetTable.get();
	}

	private static void validateJoinMappings(ITableJoin join, IDataTable sourceTable, IDataTable targetTable) {
		String name = join.getName();
		Set<ITableJoin.FieldMapping> mappings = join.getFieldMappings();

		// A join with a null or empty mapping is rejected, since it would link no fields.
		if (mappings == null || mappings.isEmpty()) {
			throw new InvalidSchemaException("Invalid the join " + name + ": the mapping is empty.");
		}
		join.getFieldMappings().forEach(m -> validateJoinMapping(name, m, sourceTable, targetTable));
	}

	private static void validateJoinMapping(
			String joinName, ITableJoin.FieldMapping mapping, IDataTable sourceTable, IDataTable targetTable) {
		final var sourceField = sourceTable.hasField(mapping.getSourceField());
		if (!sourceField) {
			throw new InvalidSchemaException(
					"Invalid mapping in the join "
							+ joinName
							+ ": the source field "
							+ mapping.getSourceField()
							+ " does not belong to table "
							+ sourceTable.getName()
							+ ". Available fields: "
							+ sourceTable.getFieldNames()
							+ '.');
		}

		final var targetField = targetTable.hasField(mapping.getTargetField());
		if (!targetField) {
			throw new InvalidSchemaException(
					"Invalid mapping in the join "
							+ joinName
							+ ": the target field "
							+ mapping.getTargetField()
							+ " does not belong to table "
							+ targetTable.getName()
							+ ". Available fields: "
							+ targetTable.getFieldNames()
							+ '.');
		}
	}

	/**
	 * Return the names that appear several times in a collection of {@code T}.
	 *
	 * @param <T>     The type of the object from which the names should be extracted.
	 * @param objects The objects to check.
	 * @param mapper  The function converting objects in {@link String} containing the name.
	 * @return The duplicate names, <code>empty</code> if none.
	 */
	public static <T> Collection<String> getDuplicateNames(Collection<T> objects, Function<T, String> mapper) {
		// Each repeated name is reported through StreamUtil's duplicates collector; an empty
		// result means all names are distinct.
		return objects
				.stream()
				.map(mapper)
				.collect(StreamUtil.toDuplicatesCollector());
	}


	/**
	 * Exception used for invalid database schema definition.
	 */
	public static class InvalidSchemaException extends IxdaRoRuntimeException {

		/**
		 * Constructor.
		 *
		 * @param message The message.
		 */
		public InvalidSchemaException(String message) {
			super(message);
		}
	}
}
