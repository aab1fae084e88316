package com.ixdaro.database.internal.impl;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.internal.condition.ConditionNormalizer;
import com.ixdaro.database.internal.condition.tree.ALeafNodeToEvaluate;
import com.ixdaro.database.internal.condition.tree.ConditionNode;
import com.ixdaro.database.internal.condition.tree.ConditionTreeUtils;
import com.ixdaro.database.internal.condition.tree.ConstantLeafNode;
import com.ixdaro.database.internal.condition.tree.DynamicLeafNode;
import com.ixdaro.database.internal.condition.tree.FalseLeafNode;
import com.ixdaro.database.internal.condition.tree.LeafOperation;
import com.ixdaro.database.internal.condition.tree.LogicalNode;
import com.ixdaro.database.internal.condition.tree.TrueLeafNode;
import com.ixdaro.database.internal.schema.impl.DatabaseSchema;
import com.ixdaro.tech.core.api.filtering.impl.LikeCondition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

/**
 * A condition of a query, compiled to be evaluated on the rows of its base table.
 *
 * <p>The condition is normalized (its operands converted to the types of the fields) with {@link
 * ConditionNormalizer}, then each of its leaves reads its field through the joins from the base
 * table. The operands of the dynamic leaves are given, by name, when the query runs.
 */
final class RowCondition {

	/** A compiled condition, bound to the values of the parameters. */
	@FunctionalInterface
	interface Test {
		/**
		 * @param row the reader, on the row to test
		 * @return whether the row satisfies the condition
		 */
		boolean test(RowReader row);
	}

	/** The root of the normalized condition. */
	private final ConditionNode root;

	/** The fields of the leaves. */
	private final Map<FieldPath, ResolvedField> fields;

	/** The names of the parameters of the dynamic leaves, in order of appearance. */
	final List<String> parameterNames;

	/**
	 * Compiles a condition.
	 *
	 * @param condition the condition
	 * @param schema the schema
	 * @param baseTable the base table
	 * @param resolver resolves the fields of the condition from the base table
	 */
	RowCondition(
			final ICondition condition,
			final DatabaseSchema schema,
			final String baseTable,
			final Function<FieldPath, ResolvedField> resolver) {
		final ICondition normalized = new ConditionNormalizer().normalizeCondition(condition, schema, baseTable);
		this.root = ConditionTreeUtils.createConditionTree(normalized).getRoot();
		// Each distinct field is resolved only once, even when several leaves read it, because
		// collect fills this map with computeIfAbsent.
		final Map<FieldPath, ResolvedField> resolved = new java.util.HashMap<>();
		// Insertion order keeps the parameters in order of first appearance; a name used by
		// several dynamic leaves is kept once.
		final Set<String> parameters = new LinkedHashSet<>();
		collect(this.root, resolved, parameters, resolver);
		this.fields = resolved;
		this.parameterNames = List.copyOf(parameters);
	}

	/**
	 * Walks the tree depth first, resolving the field of each leaf and recording the parameter
	 * names. Only leaves to evaluate, logical nodes and constant true or false nodes are accepted;
	 * any other node throws.
	 */
	private static void collect(
			final ConditionNode node,
			final Map<FieldPath, ResolvedField> fields,
			final Set<String> parameters,
			final Function<FieldPath, ResolvedField> resolver) {
		if (node instanceof ALeafNodeToEvaluate leaf) {
			fields.computeIfAbsent(leaf.getField(), resolver);
			if (leaf instanceof DynamicLeafNode dynamic) {
				parameters.add(dynamic.getParameterName());
			}
		} else if (node instanceof LogicalNode logical) {
			logical.getChildren().forEach(child -> collect(child, fields, parameters, resolver));
		} else if (!(node instanceof TrueLeafNode) && !(node instanceof FalseLeafNode)) {
			throw new UnsupportedOperationException(
					"Only the conditions of " + com.ixdaro.database.api.conditions.BaseConditions.class.getSimpleName()
							+ " can be evaluated by this database: " + node);
		}
	}

	/**
	 * Binds the condition to the values of its parameters.
	 *
	 * @param parameters the value of each parameter, by name
	 * @return the test of the rows
	 */
	Test bind(final Map<String, Object> parameters) {
		// Every parameter is checked before the tests are built, so a missing value fails here
		// rather than on the first row. A name mapped to null passes this check.
		for (final String name : this.parameterNames) {
			if (!parameters.containsKey(name)) {
				throw new IllegalArgumentException(
						"No value given for the parameter " + name + " of the condition. Given: " + parameters.keySet());
			}
		}
		return bind(this.root, parameters);
	}

	/**
	 * Builds the tests once per binding. The operands and value tests are fixed here, so testing a
	 * row only reads fields and compares.
	 */
	private Test bind(final ConditionNode node, final Map<String, Object> parameters) {
		if (node instanceof TrueLeafNode) {
			return row -> true;
		} else if (node instanceof FalseLeafNode) {
			return row -> false;
		} else if (node instanceof LogicalNode logical) {
			final List<Test> children = new ArrayList<>();
			for (final ConditionNode child : logical.getChildren()) {
				children.add(bind(child, parameters));
			}
			return switch (logical.getOperator()) {
				// allMatch and anyMatch stop at the first deciding child. With no children, AND is
				// true and OR is false; NOT reads only its first child.
				case AND -> row -> children.stream().allMatch(t -> t.test(row));
				case OR -> row -> children.stream().anyMatch(t -> t.test(row));
				case NOT -> row -> !children.get(0).test(row);
			};
		} else {
			final ALeafNodeToEvaluate leaf = (ALeafNodeToEvaluate) node;
			// A leaf that is not constant is read as dynamic, and its value comes from the bound
			// parameters.
			final Object operand = leaf instanceof ConstantLeafNode constant
					? constant.getOperand()
					: parameters.get(((DynamicLeafNode) leaf).getParameterName());
			// Present for every leaf, since collect resolved each leaf's field at construction.
			final ResolvedField field = this.fields.get(leaf.getField());
			final ValueTest valueTest = valueTest(leaf.getOperator(), operand);
			return row -> valueTest.test(row.read(field));
		}
	}

	/** A test of the value of a field. */
	@FunctionalInterface
	private interface ValueTest {
		boolean test(Object value);
	}

	private static ValueTest valueTest(final LeafOperation operator, final Object operand) {
		return switch (operator) {
			case EQUAL -> value -> same(value, operand);
			case IN -> {
				// The operand of IN must be a Collection; a value matches if it is the same as any
				// element.
				final Collection<?> values = (Collection<?>) operand;
				yield value -> values.stream().anyMatch(v -> same(value, v));
			}
			// A null field value fails every ordering test, whatever the operand.
			case GREATER -> value -> value != null && compare(value, operand) > 0;
			case GREATER_OR_EQUAL -> value -> value != null && compare(value, operand) >= 0;
			case LESS -> value -> value != null && compare(value, operand) < 0;
			case LESS_OR_EQUAL -> value -> value != null && compare(value, operand) <= 0;
			case LIKE -> {
				final LikeCondition like = new LikeCondition(operand);
				yield like::evaluate;
			}
			case CONTAINS_IGNORE_CASE -> {
				// The operand is lowercased once, at bind time; Locale.ROOT keeps the match
				// independent of the default locale.
				final String searched = String.valueOf(operand).toLowerCase(Locale.ROOT);
				yield value -> value != null && value.toString().toLowerCase(Locale.ROOT).contains(searched);
			}
			case TRUE -> value -> true;
			case FALSE -> value -> false;
		};
	}

	/**
	 * Equality of values, numbers of different classes being compared by value (the operands of
	 * dynamic leaves are not converted to the type of their field).
	 */
	private static boolean same(final Object value, final Object operand) {
		// For example, Integer 3 and Long 3L are not equal by equals, but 3.0 == 3.0, so they
		// match. Values of the same class fall through to equals.
		if (value instanceof Number a && operand instanceof Number b && a.getClass() != b.getClass()) {
			return Double.compare(a.doubleValue(), b.doubleValue()) == 0;
		}
		return Objects.equals(value, operand);
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static int compare(final Object value, final Object operand) {
		// Mixed number classes are ordered by their double values: Integer 5 against Double 4.5
		// gives a positive result.
		if (value instanceof Number a && operand instanceof Number b && a.getClass() != b.getClass()) {
			return Double.compare(a.doubleValue(), b.doubleValue());
		}
		return ((Comparable) value).compareTo(operand);
	}
}
