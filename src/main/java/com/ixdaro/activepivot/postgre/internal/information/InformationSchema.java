package com.ixdaro.activepivot.postgre.internal.information;

import static lombok.AccessLevel.PRIVATE;

import com.ixdaro.activepivot.postgre.internal.IPgTable;
import com.ixdaro.activepivot.sql.internal.memory.AdditionalSchema;
import com.ixdaro.activepivot.sql.internal.memory.DataFeeder;
import com.ixdaro.activepivot.sql.internal.memory.InMemorySchemaDescription;

import lombok.NoArgsConstructor;

/**
 * Implementation of the PostgreSQL {@code information_schema}, which contains:
 *
 * <ul>
 *   <li>The tables, including one table per {@code atoti} pivot/cube.
 *   <li>The columns of these tables, with the levels and measures of each pivot/cube.
 *   <li>Constraints on the tables.
 * </ul>
 */
@NoArgsConstructor(access = PRIVATE)
public class InformationSchema {

  public static final String INFORMATION = "information_schema";

  /**
   * The description and the feeder both read the same table list, so every declared table also
   * gets its feeder run.
   */
  public static AdditionalSchema buildSchema() {
    return new AdditionalSchema(schemaDescription(), dataFeeder());
  }

  private static InMemorySchemaDescription schemaDescription() {
    return new InMemorySchemaDescription(
        INFORMATION, InformationTables.allTables().stream().map(IPgTable::description).toList());
  }

  private static DataFeeder dataFeeder() {
    // Feeds tables in the order of InformationTables.allTables(); each feeder looks up its own
    // table by name, so the order does not affect content.
    return (schema, apm) ->
        InformationTables.allTables().forEach(table -> table.feeder().feed(schema, apm));
  }
}
