package com.ixdaro.database.internal.query.resolution;

import java.util.HashSet;
import java.util.Set;

public class QueryResolutionUtil {
	private QueryResolutionUtil() {
		super();
	}

	/**
	 * Finds in the tree all the referenced tables whose name matches the provided search.
	 *
	 * @param joinTreeNode The current node in the tree.
	 * @param searchedTableName The table name being searched.
	 * @return The matched {@link ReferencedTable referenced tables}, possibly empty.
	 */
	public static Set<ReferencedTable> findTable(
			JoinTreeNode joinTreeNode, final String searchedTableName) {
		// A Set, so a table object reached through several branches (a diamond) is counted once;
		// distinct objects that share a name all stay.
		Set<ReferencedTable> found = new HashSet<>();
		recursivelyFindTable(joinTreeNode, searchedTableName, found);
		return found;
	}

	/**
	 * Finds in the tree the single referenced table with the given name. If no match or more than one
	 * match is found, an {@link IllegalStateException} is thrown.
	 */
	public static ReferencedTable findMultiRowVectorTable(
			JoinTreeNode joinTreeNode, final String searchedTableName) {
		Set<ReferencedTable> allVectorTableReferences = findTable(joinTreeNode, searchedTableName);
		// More than one match means the name is reached through different referenced tables, which
		// this lookup cannot choose between.
		if (allVectorTableReferences.size() > 1) {
			throw new IllegalStateException(
					"Cannot handle a diamond is the schema and a multi row vector table " + searchedTableName);
		}
		if (allVectorTableReferences.isEmpty()) {
			throw new IllegalStateException("No multi row vector table with name " + searchedTableName);
		}
		return allVectorTableReferences.iterator().next();
	}

	private static void recursivelyFindTable(
			JoinTreeNode joinTreeNode, String searchedTableName, final Set<ReferencedTable> found) {

		if (joinTreeNode.getTable().getActualTableName().equals(searchedTableName)) {
			found.add(joinTreeNode.getTable());
		}
		// Depth-first over every branch, with no stop after the first match and no cycle guard.
		joinTreeNode.getJoinTargets().stream()
				.map(JoinTreeEdge::getTargetTable)
				.forEach(target -> recursivelyFindTable(target, searchedTableName, found));
	}
}
