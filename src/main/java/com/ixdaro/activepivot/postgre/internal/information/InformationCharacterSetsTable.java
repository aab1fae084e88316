/*
 * Describes a one-column catalog table of character set names and feeds it a single fixed row. The
 * feeder looks this table up by NAME inside the information_schema sub-schema, so the table must
 * already be registered there before feeding. It then casts the result to InMemoryTable and
 * appends its one row.
 */
package com.ixdaro.activepivot.postgre.internal.information;

import com.ixdaro.activepivot.postgre.internal.IPgTable;
import com.ixdaro.activepivot.postgre.internal.catalog.PgColumn;
import com.ixdaro.activepivot.postgre.internal.types.VarCharType;
import com.ixdaro.activepivot.sql.internal.memory.DataFeeder;
import com.ixdaro.activepivot.sql.internal.memory.InMemoryTable;

import java.util.List;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.apache.calcite.jdbc.CalciteSchema;

/** {@code information_schema.character_sets} table. */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class InformationCharacterSetsTable implements IPgTable {

  public static final InformationCharacterSetsTable INSTANCE = new InformationCharacterSetsTable();
  public static final String NAME = "character_sets";

  private static final String COL_CHARACTER_SET_NAME = "character_set_name";

  /**
   * A single column; each row array written by the feeder must have exactly one element in this
   * position.
   */
  private static final List<PgColumn> COLUMNS =
      List.of(new PgColumn(COL_CHARACTER_SET_NAME, VarCharType.INSTANCE));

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
    return (schema, apm) -> {
      CalciteSchema information =
          schema.underlying().getSubSchema(InformationSchema.INFORMATION, true);
      InMemoryTable table = (InMemoryTable) information.getTable(NAME, true).getTable();
      // The only row written; neither the pivot manager nor any cube affects what this table
      // reports.
      table.addRow(new Object[] {"UTF8"});
    };
  }
}
