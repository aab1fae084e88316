/*
 * Declares the pg_attrdef catalog table as a singleton with four columns, and supplies a feeder
 * that writes nothing, so the table always exists with its column layout but holds no rows.
 */
package com.ixdaro.activepivot.postgre.internal.catalog;

import com.ixdaro.activepivot.postgre.internal.IPgTable;
import com.ixdaro.activepivot.postgre.internal.types.NodeTreeType;
import com.ixdaro.activepivot.postgre.internal.types.OidType;
import com.ixdaro.activepivot.postgre.internal.types.SmallIntType;
import com.ixdaro.activepivot.sql.internal.memory.DataFeeder;

import java.util.List;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/** Implementation of the pg_attrdef table */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class PgAttrDefTable implements IPgTable {  public static final PgAttrDefTable INSTANCE = new PgAttrDefTable();

  public static final String NAME = "pg_attrdef";

  private static final String COL_OID = "oid";

  private static final String COL_ADRELID = "adrelid";

  private static final String COL_ADNUM = "adnum";

  private static final String COL_ADBIN = "adbin";

  /**
   * The declared order fixes the column layout: oid and adrelid as OIDs, adnum as a small integer
   * and adbin as a node tree.
   */
  private static final List<PgColumn> COLUMNS =
      List.of(
          new PgColumn(COL_OID, OidType.INSTANCE),
          new PgColumn(COL_ADRELID, OidType.INSTANCE),
          new PgColumn(COL_ADNUM, SmallIntType.INSTANCE),
          new PgColumn(COL_ADBIN, NodeTreeType.INSTANCE));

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
    // Both feeder arguments are ignored and no row is added, so any query on pg_attrdef returns an
    // empty result.
    return (schema, manager) -> {
      // do not add any values
    };
  }
}
