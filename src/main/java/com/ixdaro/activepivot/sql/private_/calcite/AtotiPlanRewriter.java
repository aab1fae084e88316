package com.ixdaro.activepivot.sql.private_.calcite;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.apache.calcite.adapter.enumerable.EnumerableRel;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelCollations;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Sort;
import org.apache.calcite.rel.logical.LogicalProject;
import org.apache.calcite.rel.logical.LogicalSort;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexUtil;
import org.jspecify.annotations.Nullable;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class AtotiPlanRewriter {

	private static final int INPUT_ORDINAL = 0;

	/**
	 * Adds implicit Atoti ordering (ascending on all Atoti levels not yet sorted) to the logical plan.
	 *
	 * @param logicalPlan the logical plan starting only with logical nodes
	 * @param atotiTable  the Atoti table in the query
	 * @return a logical plan with either an unchanged sorting stage or a completed one
	 */
	public static RelNode addAtotiOrdering(final RelNode logicalPlan, final AtotiTable atotiTable) {
		// A Sort hidden behind an identity project is found too; a Sort buried deeper is not, and
		// a new one is added on top.
		final Sort existingSort = extractSort(logicalPlan);
		final RelNode sortInput = existingSort != null ? existingSort.getInput() : logicalPlan;
		final RelCollation existingCollation = existingSort != null ? existingSort.getCollation() : RelCollations.EMPTY;

		final List<RelFieldCollation> existingFieldCollations = existingCollation.getFieldCollations();

		// Field counts are compared, not indices, so each collated field is taken as distinct.
		if (existingFieldCollations.size() == logicalPlan.getRowType().getFieldCount()) {
			// If we are already sorting on every field, no need to change anything
			return logicalPlan;
		}

		// Add ascending sorts on the level fields that are not sorted yet.

		final Set<Integer> alreadySorted = existingFieldCollations.stream().map(RelFieldCollation::getFieldIndex).collect(Collectors.toSet());

		final List<RelDataTypeField> outputFields = sortInput.getRowType().getFieldList();
		final List<RelFieldCollation> implicitCollations = new ArrayList<>();

		for (int i = 0; i < outputFields.size(); i++) {
			// Example: fields [a, m, b], where a and b are levels and a is already sorted, give an
			// added ascending sort on index 2 only.
			if (!alreadySorted.contains(i) && atotiTable.retrieveLevelInfo(outputFields.get(i).getName()) != null) {
				implicitCollations.add(new RelFieldCollation(i, RelFieldCollation.Direction.ASCENDING));
			}
		}

		if (implicitCollations.isEmpty()) {
			// If there are no Atoti levels, no need to change anything
			return logicalPlan;
		}

		final List<RelFieldCollation> allCollations = new ArrayList<>(existingFieldCollations);
		allCollations.addAll(implicitCollations);

		// Existing OFFSET and FETCH are carried over so that paging still applies after the added
		// sort keys.
		return LogicalSort.create(sortInput, RelCollations.of(allCollations),
				existingSort != null ? existingSort.offset : null, existingSort != null ? existingSort.fetch : null);
	}

	/**
	 * Merges all nodes that have been converted to the {@link AtotiRel#CONVENTION convention} into a single
	 * {@link AtotiEngine} node. This node is then connected to the top-level enumerable node.
	 *
	 * @param root the root node
	 * @return the new root node
	 */
	public static EnumerableRel mergeAtotiNodes(final RelNode root) {
		// Only the first converter found is replaced; the descent follows input 0 only.
		if (root instanceof AtotiToEnumerableConverter atotiToEnumerableConverter) {
			final AtotiRel originalInput = (AtotiRel) root.getInput(INPUT_ORDINAL);
			final AtotiEngine atotiEngineNode = new AtotiEngine(
					originalInput.getCluster(),
					originalInput.getTraitSet(),
					originalInput
			);
			return replaceInput(atotiToEnumerableConverter, atotiEngineNode);
		}
		if (!root.getInputs().isEmpty()) {
			final RelNode input = root.getInput(INPUT_ORDINAL);
			final RelNode rewrittenInput = mergeAtotiNodes(input);
			// Parents are rebuilt only when something below changed, which keeps node identity
			// otherwise.
			if (rewrittenInput != input) {
				return replaceInput(root, rewrittenInput);
			}
		}
		// Assumes every node above the converter is already enumerable; any other node fails this
		// cast.
		return (EnumerableRel) root;
	}

	private static @Nullable Sort extractSort(final RelNode plan) {
		if (plan instanceof final Sort s) {
			return s;
		}
		if (plan instanceof final LogicalProject project
				&& project.getInput() instanceof final Sort s
				&& RexUtil.isIdentity(project.getProjects(), s.getRowType())) {
			// Accept that the sort input might be a project containing only
			// InputRef.
			return s;
		}
		return null;
	}

	/**
	 * Replaces the input of the specified {@code parent} node with the
	 * {@code newInput} node.
	 *
	 * @param parent   specified parent node
	 * @param newInput newInput node the new input of the parent node
	 * @return the new {@code parent} instance with its new input
	 */
	private static EnumerableRel replaceInput(final RelNode parent, final RelNode newInput) {
		return (EnumerableRel) RelOptUtil.replaceInput(parent, INPUT_ORDINAL, newInput);
	}

}
