/*
 * Fills pg_proc with one row per type in PgDataTypes.ALL_TYPES: the type's receive function name,
 * the oid that OidManager gives that name, and the pg_catalog namespace oid. PgTypeTable stores
 * getProcOid of the same name in typreceive, so joining pg_type.typreceive to pg_proc.oid finds
 * these rows. The feeder needs the pg_catalog subschema and this table registered first, because
 * it looks both up by name.
 */
package com.ixdaro.activepivot.postgre.internal.catalog;

import static com.ixdaro.activepivot.postgre.internal.catalog.OidManager.getNamespaceOid;
import static com.ixdaro.activepivot.postgre.internal.catalog.OidManager.getProcOid;

import com.ixdaro.activepivot.postgre.internal.IPgTable;
import com.ixdaro.activepivot.postgre.internal.types.IPgDataType;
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
 * Catalog entry for functions defined in the system schema.
 *
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class PgProcTable implements IPgTable {

  public static final PgProcTable INSTANCE = new PgProcTable();
  public static final String NAME = "pg_proc";

  private static final String COL_OID = "oid";
  private static final String COL_PRONAME = "proname";
  private static final String COL_PRONAMESPACE = "pronamespace";

  private static final List<PgColumn> COLUMNS =
      List.of(
          new PgColumn(COL_OID, OidType.INSTANCE),
          new PgColumn(COL_PRONAME, NameType.INSTANCE),
          new PgColumn(COL_PRONAMESPACE, OidType.INSTANCE));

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
      // The lookup uses this class's NAME; a missing table gives a NullPointerException on
      // getTable(), and a table other than an InMemoryTable gives a ClassCastException.
      final InMemoryTable pgType = (InMemoryTable)schema.getTable(PgProcTable.NAME, true).getTable();

      // Rows are added in ALL_TYPES iteration order; if two types name the same receive function,
      // this loop adds two rows with the same name and oid, because nothing here removes
      // duplicates.
      for (IPgDataType pgDataType : PgDataTypes.ALL_TYPES) {
        // The arguments follow COLUMNS: oid from getProcOid(name), proname as the plain name,
        // pronamespace as the pg_catalog oid.
        pgType.addRow(
            getProcOid(pgDataType.getReceiveProc()),
            pgDataType.getReceiveProc(),
            getNamespaceOid("pg_catalog"));
      }
    };
  }
}
