package com.ixdaro.database.internal.condition.visitor;

import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.internal.condition.IllegalConditionOperandException;
import com.ixdaro.database.internal.condition.tree.ConditionNode;
import com.ixdaro.database.internal.condition.tree.ConditionTree;
import com.ixdaro.database.internal.condition.tree.ConditionTreeUtils;
import com.ixdaro.database.internal.condition.tree.ConstantLeafNode;
import com.ixdaro.database.internal.condition.tree.LeafOperation;
import com.ixdaro.tech.chunks.api.types.IFieldType;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

/**
 * Class that checks that the type of the {@link ConstantLeafNode constant condition nodes} consistent with their
 * matching columns {@link IFieldType} ie converts the operand in the required Object form.
 */
public class TypeAlignmentVisitor extends AConditionTreeVisitor {

	/**
	 * List of operators that require a string operand.
	 */
	private static final Set<LeafOperation> OPERATOR_REQUIRING_STRING_OPERAND = Set.of(
			LeafOperation.LIKE,
			LeafOperation.CONTAINS_IGNORE_CASE);
	/** The database schema. */
	private final IDatabaseSchema schema;

	/**
	 * The base table name used to look up the fields of the conditions.
	 */
	private final String baseTableName;

	/**
	 * Default constructor.
	 *
	 * @param schema        the database schema to use
	 * @param baseTableName the base table to look for the field
	 */
	public TypeAlignmentVisitor(final IDatabaseSchema schema, final String baseTableName) {
		transformationMode = AConditionTreeVisitor.TransformationMode.IN_ONE_VISIT;
		graphVisitType = AConditionTreeVisitor.GraphVisitType.DFS;
		this.schema = schema;
		this.baseTableName = baseTableName;
	}

	@Override
	protected ConditionNode visitAndGetNewNode(final ConditionNode node, final ConditionTree context) {
		// Only leaves comparing a field to a constant are aligned; returning null leaves every
		// other node unchanged.
		if (!ConditionTreeUtils.isLeafWithConstantOperand(node)) {
			return null;
		}
		final var oldCondition = (ConstantLeafNode) node;

		// LIKE and CONTAINS_IGNORE_CASE operands are only checked to be a String or null, never
		// cast to the column type, so a pattern can target a non-string column.
		if (OPERATOR_REQUIRING_STRING_OPERAND.contains(oldCondition.getOperator())) {
			checkOperandIsString(oldCondition);
			return null;
		}

		// Type alignment
		final var reachableField = new ReachableField(
				this.baseTableName,
				oldCondition.getField());
		// The field is resolved from the base table, so a field unknown to the schema fails here,
		// before the try block wraps errors.
		final IFieldType fieldType = this.schema.getField(reachableField).getType();
		try {
			final var castedOperand = checkAndMaybeCastOperand(oldCondition.getOperand(), fieldType);
			return new ConstantLeafNode(
					oldCondition.getField(),
					oldCondition.getOperator(), castedOperand, oldCondition.getParent());
		} catch (final Exception e) {
			// The error can either be an illegal cast or an incompatible class.
			throw new IllegalConditionOperandException("Incompatible operand found for the condition " + oldCondition + " with field " + reachableField + ".", e);
		}

	}

	private Object checkAndMaybeCastOperand(final Object operand, final IFieldType fieldType) {
		// Array columns skip all checks and keep the operand as given.
		if (fieldType.isArray()) {
			return operand;
		}
		Object o;
		switch (fieldType.getContentType()) {
			case INTEGER: {
				o = checkAndCastToInt(operand);
				break;
			}
			case LONG: {
				o = checkAndCastToLong(operand);
				break;
			}
			case STRING: {
				o = checkString(operand);
				break;
			}
			case FLOAT: {
				o = checkAndCastToFloat(operand);
				break;
			}
			case DOUBLE: {
				o = checkAndCastToDouble(operand);
				break;
			}
			case OBJECT: {
				o = checkObject(operand);
				break;
			}
			// Content types without a case here pass the operand through unchanged.
			default: {
				o = operand;
			}
		}
		return o;
	}

	private static Collection<?> checkAndMaybeCastCollection(
			final Collection<?> operand,
			final UnaryOperator<Object> checkOperandElement) {
		// Only List and Set are accepted so the collection kind is kept; a List stays ordered with
		// duplicates, a Set collapses elements that become equal after casting.
		if (operand instanceof List) {
			return operand.stream().map(checkOperandElement).collect(Collectors.toList());
		}
		if (operand instanceof Set) {
			return operand.stream().map(checkOperandElement).collect(Collectors.toSet());
		}
		// Any other collection, for instance a Queue, is rejected even if its elements would cast.
		throw new IllegalConditionOperandException("Illegal collection type: " + operand.getClass() + ".");
	}

	private static Object checkAndCastToInt(final Object operand) {
		if (operand == null) {
			return null;
		}
		if (operand instanceof Integer) {
			return operand;
		}
		// A Long is narrowed only when it fits in 32 bits; otherwise an ArithmeticException is thrown.
		if (operand instanceof Long longOperand) {
			return Math.toIntExact(longOperand);
		}
		// Each element is checked with this same method, so nested collections are aligned
		// recursively.
		if (operand instanceof Collection<?> collection) {
			return checkAndMaybeCastCollection(collection, TypeAlignmentVisitor::checkAndCastToInt);
		}
		throw onWrongType(operand, Integer.class);
	}

	private static Object checkAndCastToLong(final Object operand) {
		if (operand == null) {
			return null;
		}
		// Widening from Integer to Long is lossless.
		if (operand instanceof Integer integerOperand) {
			return integerOperand.longValue();
		}
		if (operand instanceof Long) {
			return operand;
		}
		if (operand instanceof Collection<?> collection) {
			return checkAndMaybeCastCollection(collection, TypeAlignmentVisitor::checkAndCastToLong);
		}
		throw onWrongType(operand, Long.class);
	}

	/**
	 * Cast to float.
	 *
	 * @param operand the operand to cast
	 *                @return the operand as {@link Float} value
	 */
	private static Object checkAndCastToFloat(final Object operand) {
		if (operand == null) {
			return null;
		}
		// Any Number is accepted; a double or long may lose precision, for example 16777217L
		// becomes 1.6777216E7f.
		if (operand instanceof Number numberOperand) {
			return numberOperand.floatValue();
		}
		if (operand instanceof Collection<?> collection) {
			return checkAndMaybeCastCollection(collection, TypeAlignmentVisitor::checkAndCastToFloat);
		}
		throw onWrongType(operand, Number.class);
	}

	/**
	 * Cast to double.
	 *
	 * @param operand the operand to cast
	 *                @return the operand as {@link Double} value
	 */
	private static Object checkAndCastToDouble(final Object operand) {
		if (operand == null) {
			return null;
		}
		// Any Number is accepted; longs above 2^53 may lose precision in the conversion.
		if (operand instanceof Number numberOperand) {
			return numberOperand.doubleValue();
		}
		if (operand instanceof Collection<?> collection) {
			return checkAndMaybeCastCollection(collection, TypeAlignmentVisitor::checkAndCastToDouble);
		}
		throw onWrongType(operand, Number.class);
	}

	/**
	 * Checks a string operand.
	 *
	 * @param operand the operand to check
	 *                @return the string operand
	 */
	private static Object checkString(final Object operand) {
		if (operand == null) {
			return null;
		}
		if (operand instanceof String) {
			return operand;
		}
		if (operand instanceof Collection<?> collection) {
			return checkAndMaybeCastCollection(collection, TypeAlignmentVisitor::checkString);
		}
		throw onWrongType(operand, String.class);
	}

	/**
	 * Checks an object operand. Currently, handles the case when a collection is given.
	 *
	 * @param operand the operand to check
	 *                @return the checked operand
	 */
	private static Object checkObject(final Object operand) {
		// Elements of any type are kept; only the collection kind is checked, recursively.
		if (operand instanceof Collection<?> collection) {
			return checkAndMaybeCastCollection(collection, TypeAlignmentVisitor::checkObject);
		}
		return operand;
	}

	private static void checkOperandIsString(final ConstantLeafNode condition) {
		final Object operand = condition.getOperand();
		// A null operand is accepted.
		if (operand != null && !(operand instanceof String)) {
			throw new IllegalConditionOperandException(
					"A "
							+ condition.getOperator().name()
							+ " condition should have an operand of type String, but found "
							+ operand.getClass()
							+ ".");
		}
	}

	private static RuntimeException onWrongType(final Object operand, final Class<?> fieldClass) {
		return new IllegalConditionOperandException(operand, fieldClass);
	}
}
