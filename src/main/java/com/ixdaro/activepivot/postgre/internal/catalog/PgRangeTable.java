/*
 * Declares the pg_range catalog table with two oid columns and a feeder that adds no rows, so the
 * table is always queryable but empty. Its column-name constants are public, so other code can
 * refer to these names.
 */
package com.ixdaro.activepivot.postgre.internal.catalog;

import com.ixdaro.activepivot.postgre.internal.IPgTable;
import com.ixdaro.activepivot.postgre.internal.types.OidType;
import com.ixdaro.activepivot.sql.internal.memory.DataFeeder;

import java.util.List;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * Pg range table.
 *
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class PgRangeTable implements IPgTable {

  public static final PgRangeTable INSTANCE = new PgRangeTable();
  public static final String NAME = "pg_range";

  public static final String COL_RNGTYPID = "rngtypid";
  //Not implemented
  public static final String COL_RNGSUBTYPE = "rngsubtype";

  /**
   * Both columns are oids; rngtypid comes first, and any row would follow this order.
   */
  private static final List<PgColumn> COLUMNS =
      List.of(
          new PgColumn(COL_RNGTYPID, OidType.INSTANCE),
          new PgColumn(COL_RNGSUBTYPE, OidType.INSTANCE));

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
    // The lambda ignores its arguments, so nothing is written.
    return (schema, manager) -> {
      // No range types defined
    };
  }
}
