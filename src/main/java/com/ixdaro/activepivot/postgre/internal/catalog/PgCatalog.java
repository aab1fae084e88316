/*
 * Assembles the pg_catalog schema as an AdditionalSchema. Its description lists the description of
 * every table returned by PgTables.allTables(). Its feeder runs each of those tables' own feeders
 * one after another, in list order.
 */
package com.ixdaro.activepivot.postgre.internal.catalog;

import com.ixdaro.activepivot.postgre.internal.IPgTable;
import com.ixdaro.activepivot.sql.internal.memory.AdditionalSchema;
import com.ixdaro.activepivot.sql.internal.memory.DataFeeder;
import com.ixdaro.activepivot.sql.internal.memory.InMemorySchemaDescription;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/** Main class of the pg_catalog schema. */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class PgCatalog {

  public static final String CATALOG = "pg_catalog";

  /**
   * Builds the pg_catalog schema.
   *
   * @return the pg_catalog {@link AdditionalSchema}
   */
  public static AdditionalSchema buildSchema() {
    return new AdditionalSchema(schemaDescription(), dataFeeder());
  }

  private static InMemorySchemaDescription schemaDescription() {
    // The table set is read here, when the schema is built.
    return new InMemorySchemaDescription(
        CATALOG, PgTables.allTables().stream().map(IPgTable::description).toList());
  }

  private static DataFeeder dataFeeder() {
    // The table list is read again when feeding runs. Some feeders write into other tables:
    // PgClassTable fills pg_attribute and pg_description. Those tables therefore receive rows
    // whatever their own position in the list.
    return (sqlBridgeSchema, activePivotManager) ->
        PgTables.allTables().forEach(table -> table.feeder().feed(sqlBridgeSchema, activePivotManager));
  }
}
