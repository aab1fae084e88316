/*
 * Declares the pg_index catalog table with five typed columns and a feeder that writes nothing.
 * Any query that reads index or primary-key information through this table therefore returns no
 * rows. INSTANCE is the single object, because the constructor is private.
 */
package com.ixdaro.activepivot.postgre.internal.catalog;

import com.ixdaro.activepivot.postgre.internal.IPgTable;
import com.ixdaro.activepivot.postgre.internal.types.ArraySmallIntType;
import com.ixdaro.activepivot.postgre.internal.types.BooleanType;
import com.ixdaro.activepivot.postgre.internal.types.OidType;
import com.ixdaro.activepivot.postgre.internal.types.SmallIntType;
import com.ixdaro.activepivot.sql.internal.memory.DataFeeder;

import java.util.List;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * Information about the index defined on the table.
 *
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class PgIndexTable implements IPgTable {

  public static final PgIndexTable INSTANCE = new PgIndexTable();
  public static final String NAME = "pg_index";

  private static final String COL_INDEXRELID = "indexrelid";
  private static final String COL_INDRELID = "indrelid";
  private static final String COL_INDNKEYATTS = "indnkeyatts";
  private static final String COL_INDISPRIMARY = "indisprimary";
  private static final String COL_INDKEY = "indkey";

  /**
   * The position of each column here fixes where its value would go in a row; indkey is the only
   * array-typed column and holds small integers, while indnkeyatts is a single small integer.
   */
  private static final List<PgColumn> COLUMNS =
      List.of(
          new PgColumn(COL_INDEXRELID, OidType.INSTANCE),
          new PgColumn(COL_INDRELID, OidType.INSTANCE),
          new PgColumn(COL_INDNKEYATTS, SmallIntType.INSTANCE),
          new PgColumn(COL_INDISPRIMARY, BooleanType.INSTANCE),
          new PgColumn(COL_INDKEY, ArraySmallIntType.INSTANCE)
      );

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
    // The lambda ignores the schema and the manager, so the table exists with its columns but
    // stays empty.
    return (schema, manager) -> {
      // We do not support user defined indices on the tables for now.
    };
  }
}
