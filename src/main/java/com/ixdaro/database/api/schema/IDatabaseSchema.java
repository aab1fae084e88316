package com.ixdaro.database.api.schema;

import com.ixdaro.tech.core.api.annotations.InternalApi;
import com.ixdaro.tech.core.api.exceptions.service.NotFoundException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * This interface represents the data structure of a database.
 *
 */
public interface IDatabaseSchema {

	/**
	 * Returns the tables of this schema.
	 *
	 * @return The set of tables
	 */
	Collection<? extends IDataTable> getTables();

	/**
	 * Returns the joins of this schema.
	 *
	 * @return The set of joins
	 */
	Collection<? extends ITableJoin> getJoins();

	/**
	 * @return the ID of the underlying database
	 * @deprecated Scheduled for removal.
	 *
	 * @hidden
	 */
	@Deprecated(since = "6.1.16", forRemoval = true)
	@InternalApi(since = "6.1.16")
	DatabaseId getDatabaseId();

	/**
	 * Indicates if this schema has at least one table with an external storage.
	 *
	 * @return {@code true} if this schema has at least one table with an external storage, {@code
	 * false} otherwise
	 *
	 * @see IDataTable.Storage
	 */
	boolean hasExternalTable();

	/**
	 * Returns the names of the tables of this schema.
	 *
	 * @return The set of table names
	 */
	default Collection<String> getTableNames() {
		// Collected into an unmodifiable set, so duplicate names collapse and no ordering is kept.
		return getTables().stream().map(IDataTable::getName).collect(Collectors.toUnmodifiableSet());
	}

	/**
	 * Indicates if a table with the specified name is part of this schema.
	 *
	 * @param name the name of the table
	 *
	 * @return {@code true} if the table is part of this schema, {@code false} otherwise
	 */
	default boolean hasTable(final String name) {
		return getTableNames().contains(name);
	}

	/**
	 * Get the table associated to the given name, if present.
	 *
	 * @param name the name of the table whose name we want to get
	 *
	 * @return the table associated with the given name if present, otherwise, an exception
	 *
	 * @throws NotFoundException no table is found for the given name
	 */
	default IDataTable getTable(final String name) throws NotFoundException {
		// Only the first table with the name is returned; the error message lists every known
		// table name.
		return getTables().stream()
			.filter(table -> table.getName().equals(name))
			.findFirst()
			.orElseThrow(
				() -> new NotFoundException(
					String.format("%s was not found in %s.", name, getTableNames())
				)
			);
	}

	/**
	 * Get the table associated to the given base table and join path, if present.
	 *
	 * @param baseTable the base table name
	 * @param path path from the base table to the final table
	 *
	 * @return the table associated with given base table and join path, if present, otherwise, an
	 * exception
	 *
	 * @throws NotFoundException table is not found
	 */
	default IDataTable getTable(String baseTable, JoinPath path) throws NotFoundException {
		// Walks the path one join at a time: each join is looked up from the current table, and
		// the next table is its target, so an empty path returns the base table itself.
		IDataTable table = getTable(baseTable);
		for (String joinName : path.asList()) {
			final ITableJoin tableJoin = getJoin(table.getName(), joinName);
			table = getTable(tableJoin.getTargetTableName());
		}
		return table;
	}

	/**
	 * Get the join with the given name starting from the given table.
	 *
	 * @param sourceTableName the table we start the join from
	 * @param joinName the name of the join we want to get
	 *
	 * @return the join with the given name starting from the given table, if present, otherwise an
	 * exception
	 *
	 * @throws NotFoundException no join with the given name (and source table name) exists
	 */
	default ITableJoin getJoin(String sourceTableName, String joinName) throws NotFoundException {
		// The join name is only matched among joins leaving the given table, so two tables may
		// each own a join with the same name.
		return getJoinsStartingFrom(sourceTableName)
			.stream()
			.filter(j -> j.getName().equals(joinName))
			.findFirst()
			.orElseThrow(
				() -> new NotFoundException(
					"No join with name "
						+ joinName
						+ " starting from table "
						+ sourceTableName
						+ "."
				)
			);
	}

	/**
	 * Get the field associated to the store field description, if present.
	 *
	 * @param field a base store field
	 *
	 * @return the field associated to the store field description
	 *
	 * @throws NotFoundException no table or field is found for the given description
	 */
	default IDataTableField getField(StoreField field) throws NotFoundException {
		IDataTable targetTable = getTable(field.getStore());
		return targetTable.getField(field.getName());
	}

	/**
	 * Get the field associated to the given description using a path, if present.
	 *
	 * @param field a reachable field
	 *
	 * @return the field associated to the given description
	 *
	 * @throws NotFoundException no field, table or join is found for the given description
	 */
	default IDataTableField getField(final ReachableField field) throws NotFoundException {
		IDataTable targetTable = getTable(field.getBaseStore(), field.getJoinPath());
		return targetTable.getField(field.getFieldName());
	}

	/**
	 * Get all reachable fields from the given base table using the given prefix path.
	 *
	 * @param baseTable the base table we start from
	 * @param prefix the path prefix we use to reach the fields
	 *
	 * @return the field paths of all fields reachable using prefix from the given base table
	 *
	 * @throws NotFoundException a join or table is not found
	 */
	default Collection<FieldPath> getAllReachableFields(
		final String baseTable,
		final JoinPath prefix
	) throws NotFoundException {
		final List<FieldPath> reachableFields = new ArrayList<>();

		// Paths are added at the tail and popped from the head, so tables are visited
		// breadth-first, nearest joins first.
		final Deque<JoinPath> pathsToVisit = new LinkedList<>();
		pathsToVisit.add(prefix);
		final Deque<Set<String>> tablesOnPaths = new LinkedList<>();
		tablesOnPaths.add(new HashSet<>());

		// Every join path is followed, so a table reached by two routes is listed twice; a join
		// back to a table already on the current path is not followed, so cycles end.
		while (!pathsToVisit.isEmpty()) {
			final JoinPath currentPath = pathsToVisit.pop();
			final Set<String> tablesOnPath = new HashSet<>(tablesOnPaths.pop());
			// The table is resolved again from the base for every path, which throws
			// NotFoundException as soon as a join or table in the prefix is missing.
			final IDataTable table = getTable(baseTable, currentPath);

			reachableFields.addAll(getTableFieldsWithPath(table, currentPath));
			tablesOnPath.add(table.getName());

			for (ITableJoin join : getJoinsStartingFrom(table.getName())) {
				if (!tablesOnPath.contains(join.getTargetTableName())) {
					pathsToVisit.add(currentPath.append(join.getName()));
					tablesOnPaths.add(tablesOnPath);
				}
			}
		}

		return reachableFields;
	}

	/**
	 * Matches on source table name only; joins are filtered again on every call since nothing is
	 * cached.
	 */
	private List<? extends ITableJoin> getJoinsStartingFrom(String tableName) {
		return getJoins().stream().filter(join -> join.getSourceTableName().equals(tableName)).toList();
	}

	private static List<FieldPath> getTableFieldsWithPath(
			final IDataTable table,
			final JoinPath path
	) {
		// Each field is paired with the path used to reach its table, e.g. path [a, b] and field x
		// gives FieldPath([a, b], x).
		return table.getFields().stream().map(field -> new FieldPath(path, field.getName())).toList();
	}
}
