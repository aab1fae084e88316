package com.ixdaro.activepivot.sql.internal.memory;

import com.ixdaro.activepivot.sql.internal.FieldDescription;

import java.util.List;

/**
 * Contains definition of an in-memory table.
 *
 * @param tableName name of the table
 * @param columnDescriptions list of table columns
 */
public record SqlTableDescription(String tableName, List<FieldDescription> columnDescriptions) {}
