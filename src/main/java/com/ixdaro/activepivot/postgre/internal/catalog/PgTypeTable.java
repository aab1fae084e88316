/*
 * Fills pg_type with one row per entry in PgDataTypes.ALL_TYPES, taking the oid, name, category
 * code and receive function from each type and setting every other column to a constant.
 * typnamespace holds getNamespaceOid("pg_catalog") and typreceive holds getProcOid of the
 * receive-function name, the same calls PgNamespaceTable and PgProcTable use for their own oids,
 * so joins across the three tables line up. The feeder looks up its own table by NAME in the
 * pg_catalog subschema, so that table must be registered first.
 */
package com.ixdaro.activepivot.postgre.internal.catalog;

import static com.ixdaro.activepivot.postgre.internal.catalog.OidManager.getNamespaceOid;
import static com.ixdaro.activepivot.postgre.internal.catalog.OidManager.getProcOid;

import com.ixdaro.activepivot.postgre.internal.IPgTable;
import com.ixdaro.activepivot.postgre.internal.types.BooleanType;
import com.ixdaro.activepivot.postgre.internal.types.CharType;
import com.ixdaro.activepivot.postgre.internal.types.IPgDataType;
import com.ixdaro.activepivot.postgre.internal.types.IntegerType;
import com.ixdaro.activepivot.postgre.internal.types.NameType;
import com.ixdaro.activepivot.postgre.internal.types.OidType;
import com.ixdaro.activepivot.postgre.internal.types.PgDataTypes;
import com.ixdaro.activepivot.sql.internal.memory.DataFeeder;
import com.ixdaro.activepivot.sql.internal.memory.InMemoryTable;

import java.util.List;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.apache.calcite.jdbc.CalciteSchema;

/**
 * Catalog entry for data types.
 *
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class PgTypeTable implements IPgTable {

  public static final PgTypeTable INSTANCE = new PgTypeTable();
  public static final String NAME = "pg_type";

  private static final String COL_OID = "oid";
  private static final String COL_TYPNAME = "typname";
  private static final String COL_TYPNAMESPACE = "typnamespace";
  /**
   * Written as the same character for every row by the feeder below.
   */
  private static final String COL_TYPTYPE = "typtype";
  /**
   * Filled from each type's category code, so it varies per row, unlike typtype.
   */
  private static final String COL_TYPCATEGORY = "typcategory";
  // Not used (row identifier if a composite type), always 0
  private static final String COL_TYPRELID = "typrelid";
  // Not used (later it should define arrays types), always 0
  private static final String COL_TYPELEM = "typelem";
  /**
   * Holds the oid of the matching pg_proc row, not the function name.
   */
  private static final String COL_TYPRECEIVE = "typreceive";
  // Not implemented
  private static final String COL_TYPNOTNULL = "typnotnull";
  // Not implemented
  private static final String COL_TYPBASETYPE = "typbasetype";
  // Not implemented
  private static final String COL_TYPTYPMOD = "typtypmod";

  /**
   * There are eleven columns, and the addRow call in the feeder passes eleven values in this same
   * order, so adding, removing or moving a column here needs the same change there.
   */
  private static final List<PgColumn> COLUMNS =
      List.of(
          new PgColumn(COL_OID, OidType.INSTANCE),
          new PgColumn(COL_TYPNAME, NameType.INSTANCE),
          new PgColumn(COL_TYPNAMESPACE, OidType.INSTANCE),
          new PgColumn(COL_TYPTYPE, CharType.INSTANCE),
          new PgColumn(COL_TYPCATEGORY, CharType.INSTANCE),
          new PgColumn(COL_TYPRELID, OidType.INSTANCE),
          new PgColumn(COL_TYPELEM, OidType.INSTANCE),
          new PgColumn(COL_TYPRECEIVE, OidType.INSTANCE),
          new PgColumn(COL_TYPNOTNULL, BooleanType.INSTANCE),
          new PgColumn(COL_TYPBASETYPE, OidType.INSTANCE),
          new PgColumn(COL_TYPTYPMOD, IntegerType.INSTANCE));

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
    return (sqlBridgeSchema, manager) -> {
      final CalciteSchema schema = sqlBridgeSchema.underlying().getSubSchema("pg_catalog", true);
      // The cast requires an InMemoryTable; a missing table throws a NullPointerException on
      // getTable().
      final InMemoryTable pgType = (InMemoryTable)schema.getTable(NAME, true).getTable();

      // One row is added per data type in ALL_TYPES iteration order, with no check for repeated
      // oids.
      for (IPgDataType pgDataType : PgDataTypes.ALL_TYPES) {
        // The values map by position to COLUMNS: type oid, type name, pg_catalog oid, 'b',
        // category code, typrelid 0, typelem 0, receive-proc oid, typnotnull true, typbasetype 0,
        // typtypmod -1. For each type, only the oid, name, category and receive oid vary; the
        // other seven are the same in every row.
        pgType.addRow(
            pgDataType.getOid(),
            pgDataType.getTypeName(),
            getNamespaceOid("pg_catalog"),
            'b',
            pgDataType.getTypeCategory().getCode(),
            0,
            0,
            getProcOid(pgDataType.getReceiveProc()),
            true,
            0,
            -1);
      }
    };
  }
}
