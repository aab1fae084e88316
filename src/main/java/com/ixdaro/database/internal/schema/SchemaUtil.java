package com.ixdaro.database.internal.schema;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.api.schema.ITableJoin;
import com.ixdaro.database.api.schema.JoinPath;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.tech.core.api.exceptions.service.NotFoundException;
import com.ixdaro.tech.core.internal.util.ListUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Utility class on database schema.
 *
 */
public final class SchemaUtil {

	private SchemaUtil() {
		// private constructor for a utility class
	}

	/**
	 * Recursively follows the links of the graph defined by the joins to find equivalent fields. We consider
	 * that two fields are equivalent when their value is definitely the same for a given row.
	 * <p>
	 * For example the fields `TableA.txID`, `InvoiceTable.InvoiceID` and `TransactionTable.TxTxID` are all equivalent
	 * when the fields are related with joins:
	 *
	 *      TableA.txID -> InvoiceTable.InvoiceID -> TransactionTable.TxTxID
	 *
	 * Going through incoming joins does not make sense. Given these tables and joins:
	 *
	 *     TableA <- InvoiceTable <- TransactionTable
	 *
	 * These fields are not considered as equivalent:
	 *
	 *     TableA.txID
	 *     InvoiceTable.InvoiceID
	 *     TransactionTable.TxTxID
	 *
	 *
	 * @param schema the database schema
	 * @param reachableField the field to find equivalent paths to
	 * @return a {@link Set} of the different {@link FieldPath} toward the given {@link ReachableField}.
	 */
	public static Set<FieldPath> findEquivalentFieldsInGraph(
			IDatabaseSchema schema,
			ReachableField reachableField) {
		// A set, so a path reached both by simplification and by following outgoing joins is kept
		// once.
		final var equivalentPaths = new HashSet<FieldPath>();

		// The initial field is always one possible equivalent path
		equivalentPaths.add(reachableField.toFieldPath());

		// First walk back toward the base table, then fan out forward from there, so fields
		// reachable from any prefix of the path are found.
		final var highestEquivalentField =
				findMostLeftEquivalentField(schema, reachableField);

		// The "farest" field reachable by incoming joins is always one equivalent field
		equivalentPaths.add(highestEquivalentField.toFieldPath());

		findEquivalentFieldsThroughOutgoingJoin(
				schema,
				highestEquivalentField,
				equivalentPaths
		);

		return equivalentPaths;
	}

	/**
	 * Tries to reduce the join path of the given {@link ReachableField} as much as possible going through
	 * "lookup fields" of the join paths.
	 *
	 * @param schema the database schema
	 * @param reachableField the field to find equivalent paths to
	 * @return the result of the simplification as another {@link ReachableField}.
	 */
	private static ReachableField findMostLeftEquivalentField(IDatabaseSchema schema, ReachableField reachableField) {
		final var table = schema.getTable(
				reachableField.getBaseStore(),
				reachableField.getJoinPath());

		// Walks the join path from its last join backward; at each step the current field must be
		// a target of that join's mapping to move to its source field.
		String currentTable = table.getName();
		String currentTargetField = reachableField.getFieldName();
		final var currentPath = new ArrayList<String>(reachableField.getJoinPath().asList());
		// Removing through the reverse iterator trims the last join, so currentPath always holds
		// the joins still needed to reach currentTargetField.
		final var currentPathReverseIt = ListUtil.reverseIterator(currentPath);

		while (currentPathReverseIt.hasNext()) {
			final var joinName = currentPathReverseIt.next();
			// Throws NotFoundException if the named join does not end at the current table.
			final var join = getIncomingJoin(schema, currentTable, joinName);

			// Find the base field used in the join for the current field
			final var targetFieldSnapshot = currentTargetField;
			final var targetFieldMapping =
					join.getFieldMappings()
							.stream()
							.filter(m -> m.getTargetField().equals(targetFieldSnapshot))
							.findFirst();

			// Stops at the first join that does not map the field; earlier joins are kept even if
			// they would map it.
			if (targetFieldMapping.isEmpty()) {
				// The current field is not part of the mapping of any join, we cannot simplify it further
				break;
			}

			// The current field is part of the mapping so we keep simplifying
			currentPathReverseIt.remove();

			currentTable = join.getSourceTableName();
			currentTargetField = targetFieldMapping.get().getSourceField();
		}

		return new ReachableField(
				reachableField.getBaseStore(),
				JoinPath.of(currentPath),
				currentTargetField
		);
	}

	private static void findEquivalentFieldsThroughOutgoingJoin(
			IDatabaseSchema schema,
			ReachableField reachableField,
			Set<FieldPath> equivalentPaths) {
		final var currentFieldName = reachableField.getFieldName();
		final var currentJoinPath = reachableField.getJoinPath();
		// Recursion follows outgoing joins from the table the given field belongs to; nothing guards
		// against join cycles, so a cyclic mapping chain would not terminate.
		final var table = schema.getTable(reachableField.getBaseStore(), currentJoinPath);
		final var joins = findOutgoingJoin(schema, table.getName());

		final var selectedJoins = joins.stream()
				.filter(join ->
						join.getFieldMappings().stream()
								.anyMatch(fieldMapping -> fieldMapping.getSourceField().equals(currentFieldName)))
				.collect(Collectors.toUnmodifiableList());

		// Check for field by following outgoing joins
		for (final var join : selectedJoins) {
			// Each outgoing join whose mapping uses the field as source yields the same value one
			// join further, e.g. path [a] field x becomes [a, j] field y.
			final var newPath = currentJoinPath.append(join.getName());

			// Both paths to this field are always equivalent
			final var mapping =
					join.getFieldMappings()
							.stream()
							.filter(fieldMapping -> fieldMapping.getSourceField().equals(currentFieldName))
							.findFirst()
							.orElseThrow();

			// Only the first mapping with this source field is followed, even if the join maps it
			// to several targets.
			final var fieldPath = new FieldPath(newPath, mapping.getTargetField());
			equivalentPaths.add(fieldPath);

			// Now let's see if it keeps propagating by following this join as well
			findEquivalentFieldsThroughOutgoingJoin(
					schema,
					new ReachableField(reachableField.getBaseStore(), fieldPath),
					equivalentPaths
			);
		}
	}

	/**
	 * Recursively follows links of the given database {@link IDatabaseSchema schema} to find all paths
	 * between the given source and target tables.
	 *
	 * @param schema               The database schema
	 * @param sourceTableName      Name of the table we search all joins from
	 * @param targetTableName      Name of the table we search all joins to
	 *
	 * @return a {@link List} of {@link JoinPath}.
	 */
	public static List<JoinPath> findPathBetween(
			IDatabaseSchema schema, final String sourceTableName, final String targetTableName) {
		// Returns an empty list when no path exists; paths are in discovery order.
		final var validPaths = new ArrayList<JoinPath>();
		findPathBetween(schema, sourceTableName, targetTableName, JoinPath.empty(), validPaths);

		return validPaths;
	}

	private static void findPathBetween(
			IDatabaseSchema schema,
			final String sourceTableName,
			final String targetTableName,
			final JoinPath currentPath,
			final List<JoinPath> validPaths) {
		// findOutgoingJoin returns a fresh mutable list, which is why joins can be removed from it
		// here.
		final var directedJoins = findOutgoingJoin(schema, sourceTableName);
		final var iterator = directedJoins.iterator();

		while (iterator.hasNext()) {
			final var join = iterator.next();
			if (targetTableName.equals(join.getTargetTableName())) {
				final var validPath = currentPath.append(join.getName());
				validPaths.add(validPath);
				// The join reaches the target, so it is not explored any further
				iterator.remove();
			}
		}

		// Only joins that did not reach the target are explored, so no path continues past the
		// target table; cycles in the join graph are not guarded.
		directedJoins.forEach(join -> {
			final var newPath = currentPath.append(join.getName());
			findPathBetween(
					schema,
					join.getTargetTableName(),
					targetTableName,
					newPath,
					validPaths
			);
		});
	}

	/**
	 * Finds the incoming join the given table name following a join path.
	 * @param schema the database schema
	 * @param targetTable the table of interest
	 * @param joinName  to use to go towards target tables.
	 *
	 * @return A {@link ITableJoin} if found, an error is thrown otherwise.
	 */
	private static ITableJoin getIncomingJoin(
			IDatabaseSchema schema,
			final String targetTable,
			final String joinName) {
		return findIncomingJoin(schema, targetTable).stream()
				.filter(j -> j.getName().equals(joinName))
				.findFirst()
				.orElseThrow(() ->
						new NotFoundException("No join with name " + joinName + " starting from table " + targetTable));
	}

	/**
	 * Finds the joins starting a specific record source.
	 *
	 * @param sourceTableName  Table name
	 *
	 * @return A {@link List} of all {@link ITableJoin} starting from the given table.
	 */
	private static List<ITableJoin> findOutgoingJoin(IDatabaseSchema schema, final String sourceTableName) {
		// Collectors.toList result is mutated by findPathBetween, so it must stay a modifiable
		// list.
		return schema.getJoins()
				.stream()
				.filter(join -> join.getSourceTableName().equals(sourceTableName))
				.collect(Collectors.toList());
	}

	/**
	 * Finds the joins ending at a specific record source.
	 *
	 * @param targetTableName  Table name
	 *
	 * @return A {@link List} of all {@link ITableJoin} ending at the given table.
	 */
	private static List<ITableJoin> findIncomingJoin(IDatabaseSchema schema, final String targetTableName) {
		return schema.getJoins()
				.stream()
				.filter(join -> join.getTargetTableName().equals(targetTableName))
				.collect(Collectors.toList());
	}
}
