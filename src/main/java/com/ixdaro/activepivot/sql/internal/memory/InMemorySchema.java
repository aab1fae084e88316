/*
 * A Calcite schema that holds one InMemoryTable per table description, keyed by table name.
 * addInMemorySchema registers the schema under its schema name in the parent, then adds each table
 * to the returned child entry.
 */
package com.ixdaro.activepivot.sql.internal.memory;

import java.util.Map;
import java.util.stream.Collectors;

import lombok.Getter;

import org.apache.calcite.jdbc.CalciteSchema;
import org.apache.calcite.schema.Table;
import org.apache.calcite.schema.impl.AbstractSchema;

/** A Calcite schema where all tables contain their data in memory. */
public class InMemorySchema extends AbstractSchema {

  private final InMemorySchemaDescription schemaDescription;
  @Getter private final Map<String, Table> tableMap;

  /** Constructor. */
  private InMemorySchema(InMemorySchemaDescription schemaDescription) {
    this.schemaDescription = schemaDescription;
    // toUnmodifiableMap throws IllegalStateException on duplicate table names, so two descriptions
    // with the same name make construction fail.
    this.tableMap =
        this.schemaDescription.tableDescriptions().stream()
            .collect(
                Collectors.toUnmodifiableMap(SqlTableDescription::tableName, InMemoryTable::new));
  }

  /** Add an {@link InMemorySchema} to the given parent schema. */
  public static CalciteSchema addInMemorySchema(
      CalciteSchema parentSchema, InMemorySchemaDescription schemaDescription) {
    final var inMemorySchema = new InMemorySchema(schemaDescription);
    final var schema = parentSchema.add(schemaDescription.schemaName(), inMemorySchema);

    inMemorySchema.getTableMap().forEach(schema::add);
    return schema;
  }
}
