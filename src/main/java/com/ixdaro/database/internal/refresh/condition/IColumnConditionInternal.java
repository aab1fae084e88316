package com.ixdaro.database.internal.refresh.condition;

/**
 * A condition on the columns of a table, telling which rows a refresh changes. The implementations
 * are values (true, false, equal, in, and, or, not, unknown), turned into database conditions by
 * {@link com.ixdaro.database.internal.condition.column.ColumnConditionToDatabaseCondition}.
 */
public interface IColumnConditionInternal {}
