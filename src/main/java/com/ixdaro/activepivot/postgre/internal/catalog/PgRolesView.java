/*
 * Exposes pg_roles with a single row: atoti_user and the oid OidManager gives that role. The role
 * name is public so other code can refer to the same role; PgNamespaceTable passes the identical
 * literal to getRoleOid for its owner column, so nspowner joins to this row's oid.
 */
package com.ixdaro.activepivot.postgre.internal.catalog;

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
 * Roles view.
 *
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class PgRolesView implements IPgTable {

  public static final PgRolesView INSTANCE = new PgRolesView();
  public static final String NAME = "pg_roles";

  /**
   * Public so code outside this class can use the same role name.
   */
  public static final String ATOTI_USER = "atoti_user";
  private static final String COL_ROLNAME = "rolname";
  private static final String COL_OID = "oid";

  /**
   * rolname comes before oid here, which is why the addRow call below passes the name first.
   */
  private static final List<PgColumn> COLUMNS =
      List.of(
          new PgColumn(COL_ROLNAME, NameType.INSTANCE),
          new PgColumn(COL_OID, OidType.INSTANCE));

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
      // Looks up this table by NAME in the case-sensitive pg_catalog subschema; the cast fails if
      // the table is not an InMemoryTable.
      final InMemoryTable pgRoles = (InMemoryTable)schema.getTable(NAME, true).getTable();

      // There is only one role for now: ATOTI_USER
      pgRoles.addRow(ATOTI_USER, getRoleOid(ATOTI_USER));
    };
  }
}
