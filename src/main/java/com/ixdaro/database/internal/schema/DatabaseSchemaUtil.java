package com.ixdaro.database.internal.schema;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.api.schema.ITableJoin;
import com.ixdaro.database.api.schema.JoinPath;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.tech.core.internal.collections.impl.StreamUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Utility methods on the database schema.
 */
public class DatabaseSchemaUtil {

	private DatabaseSchemaUtil() {
		
	}

	/**
	 * Returns the list of all possible {@link AliasedField}s reachable from the given starting
	 * table, aliases are unique.
	 * <p>
	 * The result might contain several equivalent selections when several join paths lead to the
	 * same table.
	 *
	 * @param databaseSchema The database schema
	 * @param baseStore The name of the starting store
	 * @return the list of all possible selections
	 */
	public static List<AliasedField> getAllReachableFields(final IDatabaseSchema databaseSchema, final String baseStore) {
		// LinkedList keeps discovery order: a table's own fields come before the fields reached
		// through its joins, and that order decides which duplicate alias gets the numeric suffix.
		final List<FieldPath> allFieldPaths = new LinkedList<>();
		addAllReachableFields(databaseSchema, baseStore, JoinPath.empty(), allFieldPaths, new HashSet<>());
		return toAliasedFields(allFieldPaths);
	}

	/**
	 * Depth-first walk over joins leaving tableName. A join back to a table already on the current
	 * path is not followed, so cycles end; a table reachable by two paths is listed once per path.
	 */
	private static void addAllReachableFields(final IDatabaseSchema databaseSchema,
			final String tableName,
			final JoinPath joinPath,
			final List<FieldPath> target,
			final Set<String> tablesOnPath) {

		for (final String fieldName : databaseSchema.getTable(tableName).getFieldNames()) {
			target.add(new FieldPath(joinPath, fieldName));
		}
		tablesOnPath.add(tableName);
		// Each outgoing join extends the current path by its name, so the path records the join
		// names from the base table, not the table names.
		databaseSchema.getJoins().stream()
				.filter(join -> join.getSourceTableName().equals(tableName))
				.filter(join -> !tablesOnPath.contains(join.getTargetTableName()))
				.forEach(join -> {
					addAllReachableFields(databaseSchema,
							join.getTargetTableName(),
							joinPath.append(join.getName()),
							target,
							tablesOnPath);
				});
		tablesOnPath.remove(tableName);
	}

	private static List<AliasedField> toAliasedFields(final List<FieldPath> fieldPaths) {
		final List<AliasedField> aliasedFields = new ArrayList<>();
		final Set<String> aliases = new HashSet<>();
		for (final var fieldPath : fieldPaths) {
			// Alias is the join names and the field joined by "/", e.g. joins ["a","b"] and field
			// "x" give "a/b/x"; a field of the base table keeps its bare name.
			final String pathExpression = Stream.concat(fieldPath.getPath().asList().stream(), Stream.of(fieldPath.getField()))
					.collect(Collectors.joining("/"));
			String alias = pathExpression;
			// Suffix the alias with an increasing id until it is unique
			for (int id = 2; aliases.contains(alias); alias = pathExpression + "_" + id++) {
			}
			// The first occurrence keeps the plain expression; later ones get "_2", "_3" and so
			// on, e.g. a second "a/x" becomes "a/x_2".
			aliases.add(alias);
			aliasedFields.add(AliasedField.create(alias, fieldPath));
		}
		return aliasedFields;
	}

	/**
	 * Extracts all reachable fields from a table and the associated java type in a map.
	 *
	 * @param databaseSchema the database schema
	 * @param baseStore the table from which to extract all reachable fields
	 * @return a map (field name, java type name)
	 */
	public static Map<String, String> getAllReachableFieldsAndTypes(final IDatabaseSchema databaseSchema, final String baseStore) {
		// Keys are the unique aliases, so toUnmodifiableMap cannot meet a duplicate key here. The
		// value is the simple class name of the field's data type, resolved from baseStore.
		return DatabaseSchemaUtil.getAllReachableFields(databaseSchema, baseStore).stream()
				.collect(Collectors.toUnmodifiableMap(
						AliasedField::getAlias,
						aliasedField -> databaseSchema.getField(new ReachableField(baseStore, aliasedField.getFieldPath()))
								.getType().getDataClass().getSimpleName()));
	}

	/**
	 * Rewrites the field path starting at baseTable so that it starts at newBaseTable.
	 *
	 * @param databaseSchema The {@link IDatabaseSchema}
	 * @param baseTable The existing first table of the path that needs to be rewritten
	 * @param path The field path that will be rewritten
	 * @param newBaseTable The table that will become the first table in the rewritten field path.
	 * @return The rewritten field path that starts at newBaseTable.
	 *
	 * @throws IllegalArgumentException If newBaseTable is not found in the field path.
	 */
	public static FieldPath rewritePath(
			final IDatabaseSchema databaseSchema,
			final String baseTable,
			final FieldPath path,
			final String newBaseTable) throws IllegalArgumentException {
		// Same table means the path is already relative to it and is returned unchanged.
		if (baseTable.equals(newBaseTable)) {
			return path;
		}
		final Iterator<String> it = path.getPath().iterator();
		String currentTable = baseTable;
		while (it.hasNext()) {
			final String joinName = it.next();
			// Each join is looked up from the table the previous join led to, so the path must be
			// valid from baseTable onward.
			final ITableJoin join = databaseSchema.getJoin(currentTable, joinName);
			currentTable = join.getTargetTableName();
			// Stops at the first match: if newBaseTable appears several times along the path, the
			// earliest one is used and the joins after it form the new path.
			if (currentTable.equals(newBaseTable)) {
				// The iterator is already past the matching join, so only the joins after it are
				// kept.
				final List<String> remainingJoins = StreamUtil.toStream(it).collect(Collectors.toList());
				return new FieldPath(JoinPath.of(remainingJoins), path.getField());
			}
		}
		// Also reached when the path is empty, since no join was followed.
		throw new IllegalArgumentException("Cannot find the table " + newBaseTable + " in the path " + path);
	}

	/**
	 * Extracts the key fields from the initial tuples.
	 * The key fields are the fields that compose the table primary key.
	 * The order of the initial tuples is kept.
	 * This method does not deduplicate the tuples.
	 *
	 * @param databaseSchema The {@link IDatabaseSchema}.
	 * @param storeName The name of the store.
	 * @param tuples The tuples that come from a datastore.
	 * @return The same number of tuples but that only contains the key fields.
	 */
	public static List<Object[]> extractKeyFields(
			final IDatabaseSchema databaseSchema,
			final String storeName,
			final Collection<Object[]> tuples) {

		final int[] keyFieldIndexes = getKeyFieldIndexes(databaseSchema, storeName);
		final int numKeyFields = keyFieldIndexes.length;
		final List<Object[]> resultTuples = new ArrayList<>();
		for (final var tuple : tuples) {
			// Each output tuple is a new array in key-field order; input tuples are read by index
			// and must be at least as long as the largest key index.
			final Object[] resultTuple = new Object[numKeyFields];
			for (int j = 0; j < resultTuple.length; j++) {
				resultTuple[j] = tuple[keyFieldIndexes[j]];
			}
			resultTuples.add(resultTuple);
		}
		return resultTuples;
	}

	/**
	 * @return The indexes of the key fields in the given table.
	 */
	private static int[] getKeyFieldIndexes(final IDatabaseSchema databaseSchema, final String storeName) {
		final List<String> fieldNames = databaseSchema.getTable(storeName).getFieldNames();
		final List<String> keyFieldNames = databaseSchema.getTable(storeName).getKeyFieldNames();

		final int keyFieldsSize = keyFieldNames.size();
		final int[] keyFieldIndexes = new int[keyFieldsSize];
		int i = 0;
		// Indexes come out in table field order, not key declaration order. The loop stops early
		// once every key has been found.
		for (int fieldIndex = 0; i < keyFieldsSize && fieldIndex < fieldNames.size(); fieldIndex++) {
			if (keyFieldNames.contains(fieldNames.get(fieldIndex))) {
				keyFieldIndexes[i++] = fieldIndex;
			}
		}

		// A key name missing from the field list leaves i short and is reported here instead of
		// returning a zero-padded array.
		if (i != keyFieldsSize) {
			throw new IllegalStateException("There is at least one key field "
					+ keyFieldNames
					+ " that is not part of the table fields "
					+ fieldNames
					+ ".");
		}

		return keyFieldIndexes;
	}
}
