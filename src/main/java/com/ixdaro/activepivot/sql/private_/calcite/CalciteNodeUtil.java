package com.ixdaro.activepivot.sql.private_.calcite;

import com.ixdaro.activepivot.sql.internal.memory.InMemoryTable;

import java.util.List;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.apache.calcite.adapter.enumerable.EnumerableTableScan;
import org.apache.calcite.plan.volcano.RelSubset;
import org.apache.calcite.rel.RelNode;

/** Utility class for code that interacts with Calcite nodes. */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class CalciteNodeUtil {

	/**
	 * Unwraps a {@link RelSubset} to get its best implementation, or original if best is null.
	 * Otherwise, returns the input unchanged.
	 */
	public static RelNode toActualInput(final RelNode input) {
		// Inside the Volcano planner, inputs are RelSubset placeholders; the best plan is
		// preferred, falling back to the original node before any plan has been costed.
		if (input instanceof RelSubset relSubset) {
			return relSubset.getBest() != null ? relSubset.getBest() : relSubset.getOriginal();
		}
		return input;
	}

	/**
	 * Finds the first direct input of the given type. Unwraps RelSubsets automatically.
	 *
	 * @param node the node to find inputs from
	 * @param inputType the type of input to find
	 * @return the first matching input, if any
	 */
	@SuppressWarnings("unchecked")
	public static <T extends RelNode> Optional<T> findDirectInputOfType(
			final RelNode node, final Class<T> inputType) {
		return node.getInputs().stream()
				.map(CalciteNodeUtil::toActualInput)
				.filter(inputType::isInstance)
				.map(inputType::cast)
				.findFirst();
	}

	/**
	 * Walks up the hierarchy from the given node searching for the first ancestor of the given type.
	 * Unwraps RelSubsets automatically.
	 *
	 * @return the first matching ancestor, if any
	 */
	public static <T extends RelNode> Optional<T> findAncestorOfType(
			final RelNode startNode, final Class<T> ancestorType) {
		RelNode current = toActualInput(startNode);
		while (current != null) {
			if (ancestorType.isInstance(current)) {
				@SuppressWarnings("unchecked")
				final T result = ancestorType.cast(current);
				return Optional.of(result);
			}
			final List<RelNode> inputs = current.getInputs();
			// The walk only follows single-input chains; at a join, or any other node with zero or
			// several inputs, the search stops and returns empty.
			current = (inputs.size() == 1) ? toActualInput(inputs.get(0)) : null;
		}
		return Optional.empty();
	}

	/**
	 * Checks if the subtree rooted at the given node touches an in-memory table marked as
	 * user-dependent
	 *
	 * @param node the relational expression to inspect
	 * @return true if any table scan targets a user-dependent in-memory table
	 */
	public static boolean touchesUserDependentTable(final RelNode node) {
		// A scan is a leaf, so its answer is final; a scan of a table that is not an InMemoryTable
		// counts as not user-dependent.
		if (node instanceof EnumerableTableScan scan) {
			final InMemoryTable inMemoryTable = scan.getTable().unwrap(InMemoryTable.class);
			return inMemoryTable != null && inMemoryTable.isUserDependent();
		}
		return node.getInputs().stream()
				.map(CalciteNodeUtil::toActualInput)
				.anyMatch(CalciteNodeUtil::touchesUserDependentTable);
	}

	/**
	 * Checks if the subtree rooted at the given node includes only catalog tables and does not
	 * include any AtotiEngine or AtotiToEnumerableConverter node.
	 *
	 * @param node the relational expression to inspect
	 * @return true if every leaf corresponds to a catalog table scan and no AtotiEngine is present
	 */
	public static boolean isCatalogOnlyPlan(final RelNode node) {
		// Any Atoti node anywhere in the subtree disqualifies the whole plan.
		if (node instanceof AtotiEngine || node instanceof AtotiToEnumerableConverter) {
			return false;
		}
		final java.util.List<RelNode> inputs = node.getInputs();
		// A leaf qualifies only if it is a scan of an InMemoryTable; other leaves, such as VALUES,
		// make the plan non-catalog-only.
		if (inputs.isEmpty()) {
			if (node instanceof EnumerableTableScan scan) {
				return scan.getTable().unwrap(InMemoryTable.class) != null;
			}
			return false;
		}
		return inputs.stream()
				.map(CalciteNodeUtil::toActualInput)
				.allMatch(CalciteNodeUtil::isCatalogOnlyPlan);
	}
}
