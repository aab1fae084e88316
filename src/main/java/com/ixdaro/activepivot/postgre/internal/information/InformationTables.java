/*
 * Holds the fixed list of information_schema table singletons that both the schema description and
 * the schema feeder iterate. List order sets the order in which table feeders run and the order in
 * which the tables table lists them.
 */
package com.ixdaro.activepivot.postgre.internal.information;

import static lombok.AccessLevel.PRIVATE;

import com.ixdaro.activepivot.postgre.internal.IPgTable;

import java.util.List;

import lombok.NoArgsConstructor;

@NoArgsConstructor(access = PRIVATE)
public class InformationTables {

  /** List of all {@code information_schema} tables. */
  private static final List<IPgTable> TABLES =
      List.of(
          InformationTablesTable.INSTANCE,
          InformationCharacterSetsTable.INSTANCE,
          InformationColumnsTable.INSTANCE,
          InformationReferentialConstraintsTable.INSTANCE,
          InformationKeyColumnUsageTable.INSTANCE,
          InformationTableConstraintsTable.INSTANCE);

  /**
   * Returns the same immutable list on every call, so callers cannot add or remove tables through
   * it.
   */
  public static List<IPgTable> allTables() {
    return TABLES;
  }
}
