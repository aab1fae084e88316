/*
 * Translates an internal column condition tree into database conditions through BaseConditions.
 * Every equal or in leaf gets the field path formed by the stored join path and that leaf's column
 * identifier. And, Or and Not nodes recurse through the same method, True and False map to the
 * matching constants, and any other type throws. No path is checked against a set of available
 * paths, so every supported tree converts.
 */
package com.ixdaro.database.internal.condition.column;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.JoinPath;
import com.ixdaro.database.internal.refresh.condition.AndColumnConditionInternal;
import com.ixdaro.database.internal.refresh.condition.EqualColumnConditionInternal;
import com.ixdaro.database.internal.refresh.condition.FalseColumnConditionInternal;
import com.ixdaro.database.internal.refresh.condition.IColumnConditionInternal;
import com.ixdaro.database.internal.refresh.condition.InColumnConditionInternal;
import com.ixdaro.database.internal.refresh.condition.NotColumnConditionInternal;
import com.ixdaro.database.internal.refresh.condition.OrColumnConditionInternal;
import com.ixdaro.database.internal.refresh.condition.TrueColumnConditionInternal;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.ToString;

/**
 * Converts column conditions to regular transactional conditions, without checking field paths.
 */
@AllArgsConstructor
@ToString
public class ColumnConditionToDatabaseCondition {

	/** Base join path for the current path. */
	private final JoinPath joinPath;

	/**
	 * Always returns a condition or throws; sub-conditions keep their order in the resulting And
	 * or Or list.
	 */
	public ICondition toDatabaseCondition(final IColumnConditionInternal columnCondition) {
		if (columnCondition instanceof TrueColumnConditionInternal) {
			return BaseConditions.TRUE;
		} else if (columnCondition instanceof FalseColumnConditionInternal) {
			return BaseConditions.FALSE;
		} else if (columnCondition instanceof final EqualColumnConditionInternal condition) {
			// Every leaf uses the same joinPath, so all columns of one tree are read through the
			// same join.
			return BaseConditions.equal(
					new FieldPath(joinPath, condition.getColumnIdentifier()),
					condition.getValue());
		} else if (columnCondition instanceof final InColumnConditionInternal condition) {
			return BaseConditions.in(
					new FieldPath(joinPath, condition.getColumnIdentifier()),
					condition.getValues());
		}
		if (columnCondition instanceof final AndColumnConditionInternal condition) {
			// An exception thrown for any nested sub-condition propagates and aborts the whole
			// conversion.
			final List<ICondition> databaseConditions = condition.getSubConditions()
					.stream()
					.map(this::toDatabaseCondition)
					.collect(Collectors.toList());
			return BaseConditions.and(databaseConditions);
		} else if (columnCondition instanceof final OrColumnConditionInternal condition) {
			final List<ICondition> databaseConditions = condition.getSubConditions()
					.stream()
					.map(this::toDatabaseCondition)
					.collect(Collectors.toList());
			return BaseConditions.or(databaseConditions);
		} else if (columnCondition instanceof final NotColumnConditionInternal condition) {
			// The child is converted first and then negated, so a nested tree is rebuilt bottom
			// up.
			return BaseConditions.not(
					toDatabaseCondition(condition.getSubCondition()));
		} else {
			// Reached by any implementation of IColumnConditionInternal other than the seven
			// handled types.
			throw new IxdaRoRuntimeException("Unexpected type " + columnCondition.getClass() + ".");
		}
	}
}
