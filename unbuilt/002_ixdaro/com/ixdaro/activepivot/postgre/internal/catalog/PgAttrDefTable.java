/*
 * Declares the four columns of pg_attrdef and supplies a feeder that adds no rows. The table
 * therefore exists in the catalog schema and always reads as empty.
 */
package com.ixdaro.activepivot.postgre.internal.catalog;

import com.ixdaro.activepivot.postgre.internal.IPgTable;
import com.ixdaro.activepivot.postgre.internal.types.NodeTreeType;
import com.ixdaro.activepivot.postgre.internal.types.OidType;
import com.ixdaro.activepivot.postgre.internal.types.SmallIntType;
import com.ixdaro.activepivot.sql.internal.IAtotiSqlExecutor;
import com.ixdaro.activepivot.sql.internal.memory.DataFeeder;

import java.util.List;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/** Table {@code pg_attrdef}. */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class PgAttrDefTable implements IPgTable {
  public static final PgAttrDefTable INSTANCE = new PgAttrDefTable();

  public static final String NAME = "pg_attrdef";

  private static final String COL_OID = "oid";
  private static final String COL_ADRELID = "adrelid";
  private static final String COL_ADNUM = "adnum";
  private static final String COL_ADBIN = "adbin";

  /**
   * The list order sets the attnum that PgClassTable gives each column in pg_attribute, counting
   * from 1 (oid is 1, adbin is 4). Reordering it renumbers those attributes.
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
  public DataFeeder feeder(final IAtotiSqlExecutor.LevelNameMode levelNameMode) {
    // Returned on every call, even though it does nothing, because PgCatalog invokes every table's
    // feeder in turn.
    return (schema, activePivotManager) -> {
      // Nothing to be done, pg_attrdef is empty
    };
  }
}
