package com.ixdaro.activepivot.sql.internal.memory;

import java.util.List;

/**
 * Contains definition of an in-memory schema.
 *
 * @param schemaName name of the schema
 * @param tableDescriptions list of tables in the schema
 */
public record InMemorySchemaDescription(
    String schemaName, List<SqlTableDescription> tableDescriptions) {}
