/*
 * Fills pg_namespace with exactly two rows, pg_catalog and atoti, each owned by the role oid that
 * OidManager gives atoti_user. Other catalog rows store getNamespaceOid("pg_catalog") as well, so
 * their namespace oids match the oid written here for the same name. The feeder looks up the
 * pg_catalog subschema and this table by name, so both must be registered before it runs.
 */
package com.ixdaro.activepivot.postgre.internal.catalog;

import static com.ixdaro.activepivot.postgre.internal.catalog.OidManager.getNamespaceOid;
import static com.ixdaro.activepivot.postgre.internal.catalog.OidManager.getRoleOid;

import com.ixdaro.activepivot.postgre.internal.IPgTable;
import com.ixdaro.activepivot.postgre.internal.types.NameType;
import com.ixdaro.activepivot.postgre.internal.types.OidType;
import com.ixdaro.activepivot.sql.internal.memory.DataFeeder;
import com.ixdaro.activepivot.sql.internal.memory.InMemoryTable;

import java.util.List;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.apache.calcite.jdbc.CalciteSchema;

/**
 * Catalog entry for a namespace (e.g. 'atoti', usually called "schema" by DB clients).
 *
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class PgNamespaceTable implements IPgTable {

  public static final PgNamespaceTable INSTANCE = new PgNamespaceTable();

  public static final String NAME = "pg_namespace";

  private static final String COL_OID = "oid";
  private static final String COL_NSPNAME = "nspname";
  private static final String COL_NSPOWNER = "nspowner";

  private static final List<PgColumn> COLUMNS =
      List.of(
          new PgColumn(COL_OID, OidType.INSTANCE),
          new PgColumn(COL_NSPNAME, NameType.INSTANCE),
          new PgColumn(COL_NSPOWNER, OidType.INSTANCE));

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
      // The second argument makes the lookup case-sensitive; if no pg_catalog subschema exists,
      // the result is null and the next line throws a NullPointerException.
      final CalciteSchema schema = sqlBridgeSchema.underlying().getSubSchema("pg_catalog", true);
      // The cast requires the registered table to be an InMemoryTable; any other Table
      // implementation fails with a ClassCastException.
      final InMemoryTable table = (InMemoryTable)schema.getTable(NAME, true).getTable();

      // The values follow the COLUMNS order: namespace oid, namespace name, owner role oid.
      table.addRow(getNamespaceOid("pg_catalog"), "pg_catalog", getRoleOid("atoti_user"));
      // The owner literal is the same string as PgRolesView.ATOTI_USER, so nspowner matches the
      // oid of the single pg_roles row.
      table.addRow(getNamespaceOid("atoti"), "atoti", getRoleOid("atoti_user"));
    };
  }
}
