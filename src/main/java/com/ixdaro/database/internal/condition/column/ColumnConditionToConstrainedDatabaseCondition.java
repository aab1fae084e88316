/*
 * Translates an internal column condition tree into a database condition whose leaf field paths
 * all lie in a given set, and wraps the result in an Optional. Each node is first built by the
 * wrapped ColumnConditionToDatabaseCondition. An equal or in leaf whose path is not in the set is
 * rebuilt on an equivalent path, searched from the base table in the schema graph, and the call
 * yields empty when no such path is available. And, Or and Not nodes recurse through the same
 * method, so one unusable leaf anywhere empties the whole result.
 */
package com.ixdaro.database.internal.condition.column;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.internal.refresh.condition.AndColumnConditionInternal;
import com.ixdaro.database.internal.refresh.condition.EqualColumnConditionInternal;
import com.ixdaro.database.internal.refresh.condition.FalseColumnConditionInternal;
import com.ixdaro.database.internal.refresh.condition.IColumnConditionInternal;
import com.ixdaro.database.internal.refresh.condition.InColumnConditionInternal;
import com.ixdaro.database.internal.refresh.condition.NotColumnConditionInternal;
import com.ixdaro.database.internal.refresh.condition.OrColumnConditionInternal;
import com.ixdaro.database.internal.refresh.condition.TrueColumnConditionInternal;
import com.ixdaro.database.internal.schema.SchemaUtil;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.ToString;

/**
 * Converts column conditions to database conditions restricted to the available field paths,
 * falling back to equivalent paths in the schema graph.
 */
@AllArgsConstructor
@ToString
public class ColumnConditionToConstrainedDatabaseCondition {

	/**
	 * Builds the unconstrained condition for every node type; its join path decides the first
	 * field path tried for equal and in leaves.
	 */
	private final ColumnConditionToDatabaseCondition defaultTransformer;

	private final IDatabaseSchema databaseSchema;

	private final String baseTable;

	/**
	 * Paths the produced condition may use; every equal or in leaf of a non-empty result refers to
	 * one of these.
	 */
	private final Set<FieldPath> availableFieldPaths;

	/**
	 * Returns empty when some equal or in leaf has neither its own path nor an equivalent one in
	 * availableFieldPaths; True and False leaves have no path and always convert.
	 */
	public Optional<ICondition> toDatabaseCondition(final IColumnConditionInternal columnCondition) {
		if (columnCondition instanceof final TrueColumnConditionInternal trueCondition) {
			return Optional.of(defaultTransformer.toDatabaseCondition(trueCondition));
		} else if (columnCondition instanceof final FalseColumnConditionInternal falseCondition) {
			return Optional.of(defaultTransformer.toDatabaseCondition(falseCondition));
		} else if (columnCondition instanceof final EqualColumnConditionInternal condition) {
			final ICondition equalCondition = defaultTransformer.toDatabaseCondition(columnCondition);
			// The equal condition built by the default transformer carries a single field path,
			// read here to test availability.
			final FieldPath equalFieldPath = equalCondition.getFieldPaths().get(0);

			if (availableFieldPaths.contains(equalFieldPath)) {
				return Optional.of(equalCondition);
			} else {
				// For example, with path P1 absent but equivalent to an available P2, the result
				// is equal(P2, value); with no available equivalent the map leaves the Optional
				// empty.
				final Optional<FieldPath> matchingPath = findAvailablePath(equalFieldPath);
				return matchingPath.map(fieldPath -> BaseConditions.equal(
						fieldPath,
						condition.getValue()));
			}
		} else if (columnCondition instanceof final InColumnConditionInternal condition) {
			final ICondition inCondition = defaultTransformer.toDatabaseCondition(columnCondition);
			final FieldPath equalFieldPath = inCondition.getFieldPaths().get(0);

			if (availableFieldPaths.contains(equalFieldPath)) {
				return Optional.of(inCondition);
			} else {
				// Same fallback as the equal branch: the value collection is kept and only the
				// path is swapped.
				final Optional<FieldPath> matchingPath = findAvailablePath(equalFieldPath);
				return matchingPath.map(fieldPath -> BaseConditions.in(
						fieldPath,
						condition.getValues()));
			}
		}
		// No else joins this chain to the one above, but every earlier branch returns, so leaf
		// types never reach it.
		if (columnCondition instanceof final AndColumnConditionInternal condition) {
			final List<ICondition> databaseConditions = new ArrayList<>();
			for (final IColumnConditionInternal subCondition : condition.getSubConditions()) {
				final Optional<ICondition> databaseCondition = toDatabaseCondition(subCondition);
				// A conjunction cannot be kept in part, so the first unconvertible sub-condition
				// stops the loop and empties the whole result; sub-conditions after it are not
				// converted.
				if (databaseCondition.isEmpty()) {
					return Optional.empty();
				} else {
					databaseConditions.add(databaseCondition.get());
				}
			}
			return Optional.of(BaseConditions.and(databaseConditions));
		} else if (columnCondition instanceof final OrColumnConditionInternal condition) {
			final List<ICondition> databaseConditions = new ArrayList<>();
			for (final IColumnConditionInternal subCondition : condition.getSubConditions()) {
				final Optional<ICondition> databaseCondition = toDatabaseCondition(subCondition);
				// Same rule for a disjunction: one missing branch empties the result.
				if (databaseCondition.isEmpty()) {
					return Optional.empty();
				} else {
					databaseConditions.add(databaseCondition.get());
				}
			}
			return Optional.of(BaseConditions.or(databaseConditions));
		} else if (columnCondition instanceof final NotColumnConditionInternal condition) {
			final Optional<ICondition> databaseCondition = toDatabaseCondition(condition.getSubCondition());

			// An empty sub-result stays empty; otherwise it is negated.
			return databaseCondition.map(BaseConditions::not);
		} else {
			// Any other implementation of IColumnConditionInternal is rejected.
			throw new IxdaRoRuntimeException("Unexpected type " + columnCondition.getClass() + ".");
		}
	}

	/**
	 * Collects the fields that the schema graph holds as equivalent to the given path reached from
	 * baseTable, and returns the first one that is available; when several are, the pick follows
	 * the iteration order of the returned set.
	 */
	private Optional<FieldPath> findAvailablePath(final FieldPath equalFieldPath) {
		final Set<FieldPath> possiblePaths =
				SchemaUtil.findEquivalentFieldsInGraph(
						databaseSchema,
						new ReachableField(this.baseTable, equalFieldPath));

		return possiblePaths.stream().filter(availableFieldPaths::contains).findFirst();
	}
}
