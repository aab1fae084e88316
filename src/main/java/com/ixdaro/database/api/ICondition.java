package com.ixdaro.database.api;

import com.ixdaro.database.api.schema.FieldPath;

import java.util.List;

/**
 * A condition on the rows of a table, used to filter the rows a query reads.
 *
 * <p>Conditions are built with {@link com.ixdaro.database.api.conditions.BaseConditions}. They are
 * compared with {@link Object#equals(Object)} and their {@link Object#toString()} is meant for
 * humans.
 */
public interface ICondition {

	/**
	 * Returns the paths of the fields this condition reads, relative to the base table of the query.
	 *
	 * @return the field paths (for a combination of conditions: those of all its sub-conditions)
	 */
	List<FieldPath> getFieldPaths();
}
