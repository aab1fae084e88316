/*
 * Declares the pg_enum catalog table with its name and four typed columns, and supplies a feeder
 * that adds no rows, so queries against it see the columns but get an empty result. The private
 * constructor leaves INSTANCE as the only object.
 */
package com.ixdaro.activepivot.postgre.internal.catalog;

import com.ixdaro.activepivot.postgre.internal.IPgTable;
import com.ixdaro.activepivot.postgre.internal.types.FloatType;
import com.ixdaro.activepivot.postgre.internal.types.NameType;
import com.ixdaro.activepivot.postgre.internal.types.OidType;
import com.ixdaro.activepivot.sql.internal.memory.DataFeeder;

import java.util.List;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * Enumeration types definition.
 *
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class PgEnumTable implements IPgTable {

  public static final PgEnumTable INSTANCE = new PgEnumTable();
  public static final String NAME = "pg_enum";

  private static final String COL_OID = "oid";
  private static final String COL_ENUMTYPID = "enumtypid";
  private static final String COL_ENUMSORTORDER = "enumsortorder";
  private static final String COL_ENUMLABEL = "enumlabel";

  /**
   * List.of makes this list immutable, so columns() hands every caller the same unchangeable list;
   * enumsortorder is typed as a float, not an integer.
   */
  private static final List<PgColumn> COLUMNS =
      List.of(
          new PgColumn(COL_OID, OidType.INSTANCE),
          new PgColumn(COL_ENUMTYPID, OidType.INSTANCE),
          new PgColumn(COL_ENUMSORTORDER, FloatType.INSTANCE),
          new PgColumn(COL_ENUMLABEL, NameType.INSTANCE)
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
    // Both lambda arguments are ignored, which leaves the table empty after feeding.
    return (schema, manager) -> {
      // There are no enums for now...
    };
  }
}
