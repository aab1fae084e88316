/*
 * Collects the INSTANCE singleton of each pg_catalog table class into one fixed list of fifteen
 * entries, so that code setting up or feeding the catalog can walk every table through a single
 * call.
 */
package com.ixdaro.activepivot.postgre.internal.catalog;

import com.ixdaro.activepivot.postgre.internal.IPgTable;

import java.util.List;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * Utility class to get a list of all PgCatalog tables.
 *
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class PgTables {

  /** List of all tables in the 'pg_catalog' schema. */
  private static final List<IPgTable> TABLES =
      List.of(
          PgDatabaseTable.INSTANCE,
          PgProcTable.INSTANCE,
          PgNamespaceTable.INSTANCE,
          PgTypeTable.INSTANCE,
          PgShDescriptionTable.INSTANCE,
          PgRolesView.INSTANCE,
          PgEnumTable.INSTANCE,
          PgIndexTable.INSTANCE,
          PgClassTable.INSTANCE,
          PgAttributeTable.INSTANCE,
          PgAttrDefTable.INSTANCE,
          PgDescriptionTable.INSTANCE,
          PgDependTable.INSTANCE,
          PgSettingsView.INSTANCE,
          PgRangeTable.INSTANCE
      );

  /**
   * Returns the same List.of instance on every call, so callers cannot add or remove tables
   * through it, and iteration follows the listed order; first use of this class initialises every
   * listed table class.
   */
  public static List<IPgTable> allTables() {
    return TABLES;
  }
}
