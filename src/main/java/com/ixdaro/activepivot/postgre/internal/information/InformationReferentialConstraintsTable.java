/*
 * Declares the referential_constraints catalog table with five name-typed columns and a feeder
 * that writes nothing. The table therefore exposes its column layout but never holds any rows. A
 * single INSTANCE is created and listed in InformationTables, which feeds it along with the other
 * information_schema tables.
 */
package com.ixdaro.activepivot.postgre.internal.information;

import com.ixdaro.activepivot.postgre.internal.IPgTable;
import com.ixdaro.activepivot.postgre.internal.catalog.PgColumn;
import com.ixdaro.activepivot.postgre.internal.types.NameType;
import com.ixdaro.activepivot.sql.internal.memory.DataFeeder;

import java.util.List;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/** {@code information_schema.referential_constraints} table. */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class InformationReferentialConstraintsTable implements IPgTable {

  public static final InformationReferentialConstraintsTable INSTANCE =
      new InformationReferentialConstraintsTable();

  /**
   * Private, so other classes obtain the name only through tableName().
   */
  private static final String NAME = "referential_constraints";

  private static final String CONSTRAINT_CATALOG = "constraint_catalog";
  private static final String CONSTRAINT_SCHEMA = "constraint_schema";
  private static final String CONSTRAINT_NAME = "constraint_name";
  private static final String UNIQUE_CONSTRAINT_SCHEMA = "unique_constraint_schema";
  private static final String UNIQUE_CONSTRAINT_NAME = "unique_constraint_name";

  /**
   * Column order below is the order clients see; every column uses the name type.
   */
  private static final List<PgColumn> COLUMNS =
      List.of(
          new PgColumn(CONSTRAINT_CATALOG, NameType.INSTANCE),
          new PgColumn(CONSTRAINT_SCHEMA, NameType.INSTANCE),
          new PgColumn(CONSTRAINT_NAME, NameType.INSTANCE),
          new PgColumn(UNIQUE_CONSTRAINT_SCHEMA, NameType.INSTANCE),
          new PgColumn(UNIQUE_CONSTRAINT_NAME, NameType.INSTANCE));

  @Override
  public String tableName() {
    return NAME;
  }

  @Override
  public List<PgColumn> columns() {
    return COLUMNS;
  }

  @Override
  public DataFeeder feeder() {
    // Both arguments are unused, so the result is the same empty table for any number of pivots.
    return (schema, apm) -> {
      // do nothing as it is always empty
    };
  }
}
