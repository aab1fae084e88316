/*
 * Identifies one table reachable from a base table by naming that base table and the ordered chain
 * of joins that leads to it. Equality and hashing use only the base table name and join path, so
 * two instances reached by the same path compare equal even when their join lists are different
 * objects. fromSchema resolves a join path against the schema one step at a time, and
 * getAllReachableTables enumerates paths breadth-first. getPreviousTable and getPreviousJoin step
 * back one join toward the base, which lets callers rebuild a join tree starting from its leaves.
 */
package com.ixdaro.database.internal.query.resolution;

import com.ixdaro.database.api.schema.IDataTable;
import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.api.schema.ITableJoin;
import com.ixdaro.database.api.schema.JoinPath;
import com.ixdaro.database.api.schema.ReachableField;

import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.Value;

/** A pointer to a table in the database. It can be either the base table, or a table in the join tree. */
@Value
public class ReferencedTable {
  /**
   * Element i is the join that matches segment i of joinPath, and an empty list means the base
   * table itself.
   */
  @EqualsAndHashCode.Exclude @ToString.Exclude List<? extends ITableJoin> joins;
  String baseStore;
  JoinPath joinPath;

  public static ReferencedTable wrapSingleTable(IDataTable table) {
    return new ReferencedTable(List.of(), table.getName(), JoinPath.empty());
  }

  public static ReferencedTable fromSchema(
      IDatabaseSchema schema, String baseStore, JoinPath joinPath) {
    List<ITableJoin> relationShips = new ArrayList<>();
    var currentStore = baseStore;
    // Each join must start at the table where the previous one ended. For path [a, b] from table
    // T, join a is looked up with source T and some target U, then join b is looked up with source
    // U; only the first match is used, and a missing match throws.
    for (String joinName : joinPath.asList()) {
      // Copied into an effectively final local so the filter lambda can capture it.
      var currentStoreName = currentStore;
      var relation =
          schema.getJoins().stream()
              .filter(r -> r.getName().equals(joinName))
              .filter(r -> r.getSourceTableName().equals(currentStoreName))
              .findFirst()
              .orElseThrow(
                  () ->
                      new IllegalArgumentException(
                          "No join with name " + joinName + " starting from table " + currentStoreName));
      relationShips.add(relation);
      currentStore = relation.getTargetTableName();
    }
    return new ReferencedTable(relationShips, baseStore, joinPath);
  }

  public static List<ReferencedTable> getAllReachableTables(IDatabaseSchema schema, String baseTable) {
    List<ReferencedTable> reachableTables = new ArrayList<>();
    // pop takes from the head and add appends at the tail, so tables are visited in order of
    // increasing depth.
    Deque<ReferencedTable> tablesToVisit = new LinkedList<>();
    var baseReferencedTable = ReferencedTable.fromSchema(schema, baseTable, JoinPath.empty());
    reachableTables.add(baseReferencedTable);
    tablesToVisit.add(baseReferencedTable);
    while(!tablesToVisit.isEmpty()) {
      ReferencedTable currentTable = tablesToVisit.pop();
      // Extends the path from the table it currently ends at, not from the base table.
      for(ITableJoin join : getJoinsStartingFrom(schema, currentTable.getActualTableName())) {
        List<ITableJoin> newRelations = new ArrayList<>(currentTable.getJoins());
        newRelations.add(join);
        var newPath = currentTable.getJoinPath().append(join.getName());
        ReferencedTable newTable = new ReferencedTable(newRelations, baseTable, newPath);
        reachableTables.add(newTable);
        tablesToVisit.add(newTable);
      }
    }
    return reachableTables;
  }

  public String getActualTableName() {
    // A base T with joins [T->U, U->V] resolves to V; with no joins it resolves to T.
    return joins.isEmpty() ? baseStore : joins.get(joins.size() - 1).getTargetTableName();
  }

  public int getDepth() {
    return joins.size();
  }

  public ReferencedTable getPreviousTable() {
    // Returns null at depth 0, which callers use as the signal to stop walking back.
    if(joins.isEmpty()) {
      return null;
    }
    int previousSize = joins.size() - 1;
    var joinsWithoutLast = joins.subList(0, previousSize);
    // Pairs the shortened join list with the parent path so that the two stay aligned.
    return new ReferencedTable(joinsWithoutLast, baseStore, joinPath.getParent());
  }

  public ITableJoin getPreviousJoin() {
    if(joins.isEmpty()) {
      return null;
    }
    return joins.get(joins.size() - 1);
  }

  /**
   * The field is addressed by base table plus join path, not by the actual table name.
   */
  public ReachableField getField(String name) {
    return new ReachableField(baseStore, joinPath, name);
  }

  /**
   * Returns the joins whose source is tableName, in the order the schema lists them.
   */
  private static List<? extends ITableJoin> getJoinsStartingFrom(IDatabaseSchema schema, String tableName) {
    return schema.getJoins()
        .stream()
        .filter(join -> join.getSourceTableName().equals(tableName))
        .toList();
  }
}
