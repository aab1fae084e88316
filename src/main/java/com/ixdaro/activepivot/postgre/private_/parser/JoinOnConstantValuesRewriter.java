package com.ixdaro.activepivot.postgre.private_.parser;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.apache.calcite.sql.JoinType;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlJoin;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSelect;
import org.apache.calcite.sql.SqlSetOperator;
import org.apache.calcite.sql.SqlUtil;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.sql.util.SqlShuttle;

/**
 * Rewrites {@code SELECT agg FROM k JOIN ((v1) UNION ALL (v2) UNION ALL (...)) AS vt(k0, k1, ...)
 * ON k.k0 = vt.k0 AND ...} into {@code SELECT agg FROM k WHERE <condition on k.k0> AND <condition
 * on k.k1> ...}.
 *
 * <p>Each key column independently collects its distinct constant values across all rows. When a
 * column has exactly one distinct value, an equality condition is emitted. When it has several and
 * those values form a consecutive integer range, a range condition ({@code >= min AND <= max}) is
 * emitted instead. Otherwise the query is left unchanged.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
final class JoinOnConstantValuesRewriter {

  /**
   * Visits every SqlCall in the tree; each SELECT is offered to the rewrite before its children
   * are visited, so nested SELECTs are rewritten too.
   */
  static SqlNode rewrite(final SqlNode sqlNode) {
    return sqlNode.accept(
        new SqlShuttle() {
          @Override
          public SqlNode visit(SqlCall call) {
            if (call instanceof SqlSelect select) {
              // The rewrite returns the same SELECT when it does not apply, so the cast back to
              // SqlCall always holds.
              call = (SqlCall) tryRewriteFromUnionAll(select);
            }
            return super.visit(call);
          }
        });
  }

  private static SqlNode tryRewriteFromUnionAll(SqlSelect select) {
    // Only an INNER join is rewritten, because turning an outer join into a WHERE filter would
    // change which rows are kept.
    if (!(select.getFrom() instanceof SqlJoin join) || join.getJoinType() != JoinType.INNER) {
      return select;
    }

    final SqlNode right = join.getRight();
    // The right side must be an aliased UNION, for example (VALUES-like selects) AS vt(k0, k1).
    if (!(right instanceof SqlCall asCall
        && asCall.getKind() == SqlKind.AS
        && asCall.operand(0).getKind() == SqlKind.UNION)) {
      return select;
    }

    // A null result means some branch is not a constant-only SELECT or is a plain UNION rather
    // than UNION ALL.
    List<List<SqlLiteral>> rows = extractLiteralRows(asCall.operand(0));
    if (rows == null) {
      return select;
    }

    SqlParserPos pos = select.getParserPosition();
    List<SqlNode> conditions = tryBuildWhereConditions(join, asCall, rows, pos);
    if (conditions == null || referencesInnerColumns(select, asCall)) {
      return select;
    }

    // New conditions are ANDed after any existing WHERE, so the original filter is kept.
    SqlNode newWhere = select.getWhere();
    for (SqlNode cond : conditions) {
      newWhere =
          newWhere == null
              ? cond
              : SqlStdOperatorTable.AND.createCall(pos, newWhere, cond);
    }

    // Operand 2 of a SqlSelect is FROM and operand 3 is WHERE; the join is replaced by its left
    // side alone.
    List<SqlNode> operands = new ArrayList<>(select.getOperandList());
    operands.set(2, join.getLeft());
    operands.set(3, newWhere);
    return select.getOperator().createCall(pos, operands);
  }

  private static List<SqlNode> tryBuildWhereConditions(
      SqlJoin join, SqlCall asCall, List<List<SqlLiteral>> rows, SqlParserPos pos) {

    Map<String, Integer> aliasToColIdx = buildAliasMap(asCall);
    if (aliasToColIdx == null) {
      return null;
    }

    // The first rules in buildAliasMap already passed, so operand 1 of AS is taken to be the table
    // alias identifier.
    String tableAlias = ((SqlIdentifier) asCall.operand(1)).getSimple();

    List<SqlCall> equalities = new ArrayList<>();
    if (!flattenAnd(join.getCondition(), equalities)) {
      return null;
    }

    // Map each inner column index to its outer-side expression.
    Map<Integer, SqlNode> colIdxToOuterRef =
        mapEqualitiesToOuterRefs(equalities, aliasToColIdx, tableAlias);
    // Every inner column must be joined exactly once; a column left out of the ON clause would
    // leave the join restricting rows in a way the filter cannot express.
    if (colIdxToOuterRef == null || colIdxToOuterRef.size() != aliasToColIdx.size()) {
      return null;
    }

    List<TreeSet<BigDecimal>> colValues = collectDistinctColValues(rows, aliasToColIdx.size());
    // The rows must be distinct and cover every combination of the column values, because the
    // per-column filters admit exactly those combinations, each once.
    if (colValues == null || !isDistinctCrossProduct(rows, colValues)) {
      return null;
    }

    List<SqlNode> conditions = new ArrayList<>(aliasToColIdx.size());
    // Conditions are built in the order the equalities appear in the ON clause, because the map
    // keeps insertion order.
    for (Map.Entry<Integer, SqlNode> entry : colIdxToOuterRef.entrySet()) {
      SqlNode cond =
          buildColumnCondition(pos, entry.getValue(), colValues.get(entry.getKey()));
      if (cond == null) {
        return null;
      }
      conditions.add(cond);
    }
    return conditions;
  }

  private static Map<Integer, SqlNode> mapEqualitiesToOuterRefs(
      List<SqlCall> equalities, Map<String, Integer> aliasToColIdx, String tableAlias) {
    Map<Integer, SqlNode> colIdxToOuterRef = new LinkedHashMap<>();
    for (SqlCall eq : equalities) {
      if (eq.getKind() != SqlKind.EQUALS) {
        return null;
      }
      SqlNode lhs = eq.operand(0);
      SqlNode rhs = eq.operand(1);
      String lhsCol = aliasColumn(lhs, tableAlias);
      String rhsCol = aliasColumn(rhs, tableAlias);
      if (lhsCol != null) {
        Integer idx = aliasToColIdx.get(lhsCol);
        // A second equality on the same inner column makes put return the earlier value, and the
        // rewrite is abandoned.
        if (idx == null || colIdxToOuterRef.put(idx, rhs) != null) {
          return null;
        }
      } else if (rhsCol != null) {
        Integer idx = aliasToColIdx.get(rhsCol);
        if (idx == null || colIdxToOuterRef.put(idx, lhs) != null) {
          return null;
        }
      } else {
        // An equality with no vt.column side at all, for example k.a = k.b, cannot be turned into
        // a constant filter.
        return null;
      }
    }
    return colIdxToOuterRef;
  }

  private static boolean isDistinctCrossProduct(
      List<List<SqlLiteral>> rows, List<TreeSet<BigDecimal>> colValues) {
    long combinations = 1;
    for (TreeSet<BigDecimal> values : colValues) {
      combinations *= values.size();
      if (combinations > rows.size()) {
        return false;
      }
    }
    Set<List<BigDecimal>> distinct = new HashSet<>();
    for (List<SqlLiteral> row : rows) {
      List<BigDecimal> key = new ArrayList<>();
      for (int i = 0; i < colValues.size(); i++) {
        key.add(((BigDecimal) row.get(i).getValue()).stripTrailingZeros());
      }
      distinct.add(key);
    }
    return distinct.size() == rows.size() && rows.size() == combinations;
  }

  /** Returns true if any part of the SELECT other than FROM names the inner table or columns. */
  private static boolean referencesInnerColumns(SqlSelect select, SqlCall asCall) {
    String tableAlias = ((SqlIdentifier) asCall.operand(1)).getSimple();
    Map<String, Integer> aliasToColIdx = buildAliasMap(asCall);
    boolean[] found = {false};
    SqlShuttle finder =
        new SqlShuttle() {
          @Override
          public SqlNode visit(SqlIdentifier id) {
            found[0] |=
                id.names.size() > 1
                    ? id.names.getFirst().equalsIgnoreCase(tableAlias)
                    : aliasToColIdx.containsKey(id.names.getFirst().toLowerCase(Locale.ROOT));
            return id;
          }
        };
    List<SqlNode> operands = select.getOperandList();
    for (int i = 0; i < operands.size(); i++) {
      if (i != 2 && operands.get(i) != null) {
        operands.get(i).accept(finder);
      }
    }
    return found[0];
  }

  private static List<TreeSet<BigDecimal>> collectDistinctColValues(
      List<List<SqlLiteral>> rows, int colCount) {
    List<TreeSet<BigDecimal>> colValues = new ArrayList<>(colCount);
    for (int i = 0; i < colCount; i++) {
      colValues.add(new TreeSet<>());
    }
    for (List<SqlLiteral> row : rows) {
      for (int i = 0; i < colCount; i++) {
        // Only exact numeric literals are accepted; strings, booleans and NULL make the rewrite
        // give up. A row shorter than colCount would throw here.
        if (!(row.get(i).getValue() instanceof BigDecimal bd)) {
          return null;
        }
        colValues.get(i).add(bd);
      }
    }
    return colValues;
  }

  /**
   * Walks a {@code UNION ALL} chain collecting literal values from each branch. Returns {@code
   * null} if any branch contains non-literal expressions.
   */
  private static List<List<SqlLiteral>> extractLiteralRows(SqlNode chain) {
    List<List<SqlLiteral>> rows = new ArrayList<>();
    Deque<SqlNode> pending = new ArrayDeque<>();
    // Operand 0 is pushed last so it is popped first, which keeps the rows in left-to-right order.
    pending.push(chain);
    while (!pending.isEmpty()) {
      SqlNode current = pending.pop();
      if (current instanceof SqlCall call
          && call.getKind() == SqlKind.UNION
          && call.getOperator() instanceof SqlSetOperator op
          && op.isAll()) {
        pending.push(call.operand(1));
        pending.push(call.operand(0));
      } else if (current instanceof SqlSelect select) {
        // A branch must be a bare SELECT of constants; anything that could filter or multiply rows
        // makes the rewrite give up.
        if (select.getFrom() != null
            || select.getWhere() != null
            || select.getGroup() != null
            || select.getHaving() != null
            || select.getOrderList() != null
            || !select.getWindowList().isEmpty()) {
          return null;
        }
        List<SqlLiteral> row = new ArrayList<>();
        for (SqlNode item : select.getSelectList()) {
          SqlNode stripped = SqlUtil.stripAs(item);
          if (stripped instanceof SqlLiteral lit) {
            row.add(lit);
          } else {
            return null;
          }
        }
        rows.add(row);
      } else {
        return null;
      }
    }
    return rows;
  }

  /** Returns the column aliases of the leftmost SELECT in a UNION ALL chain. */
  private static List<SqlNode> extractFirstSelectAliases(SqlNode node) {
    SqlNode current = node;
    // Walks left through the chain to reach the first SELECT, whose AS names give the column names
    // when the AS call lists none.
    while (current instanceof SqlCall call && call.getKind() == SqlKind.UNION) {
      current = call.operand(0);
    }
    if (current instanceof SqlSelect firstSelect) {
      List<SqlNode> aliases = new ArrayList<>();
      for (SqlNode item : firstSelect.getSelectList()) {
        if (item instanceof SqlCall call && call.getKind() == SqlKind.AS) {
          aliases.add(call.operand(1));
        } else {
          return List.of();
        }
      }
      return aliases;
    }
    return List.of();
  }

  private static Map<String, Integer> buildAliasMap(SqlCall asCall) {
    List<SqlNode> aliasSources;
    // Operands from index 2 onward are the explicit column list, for example vt(k0, k1).
    if (asCall.operandCount() >= 3) {
      aliasSources = asCall.getOperandList().subList(2, asCall.operandCount());
    } else {
      aliasSources = extractFirstSelectAliases(asCall.operand(0));
      if (aliasSources.isEmpty()) {
        return null;
      }
    }

    Map<String, Integer> map = new LinkedHashMap<>();
    for (int i = 0; i < aliasSources.size(); i++) {
      if (!(aliasSources.get(i) instanceof SqlIdentifier id)) {
        return null;
      }
      // Lowercased so that column lookups are case-insensitive
      map.put(id.getSimple().toLowerCase(Locale.ROOT), i);
    }
    return map;
  }

  /** Flattens a tree of {@code AND} calls into a flat list of leaf conditions. */
  private static boolean flattenAnd(SqlNode node, List<SqlCall> out) {
    Deque<SqlNode> pending = new ArrayDeque<>();
    pending.push(node);
    while (!pending.isEmpty()) {
      SqlNode current = pending.pop();
      if (current instanceof SqlCall call) {
        if (call.getKind() == SqlKind.AND) {
          List<SqlNode> operands = call.getOperandList();
          // Operands are pushed in reverse so they are popped in source order.
          for (int i = operands.size() - 1; i >= 0; i--) {
            pending.push(operands.get(i));
          }
        } else {
          out.add(call);
        }
      } else {
        // A non-call leaf, such as a bare identifier or literal, is not an equality, so the whole
        // condition is rejected.
        return false;
      }
    }
    return true;
  }

  /** Returns the column portion of a {@code tableAlias.column} identifier, or {@code null}. */
  private static String aliasColumn(SqlNode node, String tableAlias) {
    // Only two-part names such as vt.k0 match; an unqualified k0 is never taken as an inner
    // column.
    if (node instanceof SqlIdentifier id && id.names.size() == 2) {
      return id.names.getFirst().equalsIgnoreCase(tableAlias)
          ? id.names.get(1).toLowerCase(Locale.ROOT)
          : null;
    }
    return null;
  }

  /**
   * Builds a WHERE condition for a single column given its distinct constant values.
   *
   * <ul>
   *   <li>1 distinct value → {@code outerRef = value}
   *   <li>Several consecutive integers → {@code outerRef >= min AND outerRef <= max}
   *   <li>Otherwise → {@code null} (caller must abort)
   * </ul>
   */
  private static SqlNode buildColumnCondition(
      SqlParserPos pos, SqlNode outerRef, TreeSet<BigDecimal> distinctValues) {
    if (distinctValues.size() == 1) {
      BigDecimal value = distinctValues.first();
      String literal;
      try {
        // Integral values are printed without a scale, so 5.00 becomes 5. Non-integral values fall
        // back to the plain decimal form, for example 2.50 becomes 2.5.
        literal = String.valueOf(value.longValueExact());
      } catch (ArithmeticException e) {
        literal = value.stripTrailingZeros().toPlainString();
      }
      return SqlStdOperatorTable.EQUALS.createCall(
          pos, outerRef, SqlLiteral.createExactNumeric(literal, pos));
    }
    if (!isConsecutiveIntRange(distinctValues)) {
      return null;
    }

    try {
      long min = distinctValues.first().longValueExact();
      long max = distinctValues.last().longValueExact();
      return SqlStdOperatorTable.AND.createCall(
          pos,
          SqlStdOperatorTable.GREATER_THAN_OR_EQUAL.createCall(
              pos, outerRef, SqlLiteral.createExactNumeric(String.valueOf(min), pos)),
          SqlStdOperatorTable.LESS_THAN_OR_EQUAL.createCall(
              pos, outerRef, SqlLiteral.createExactNumeric(String.valueOf(max), pos)));
    } catch (ArithmeticException e) {
      return null;
    }
  }

  /** Returns {@code true} iff all values are integers forming a contiguous range with no gaps. */
  private static boolean isConsecutiveIntRange(TreeSet<BigDecimal> values) {
    try {
      // The values are distinct and sorted, so they have no gaps exactly when max equals min plus
      // count minus 1. For example {3,4,5} gives 5 == 3 + 3 - 1, while {3,5} gives 5 != 4. A
      // fractional or out-of-range value throws and yields false.
      return values.last().longValueExact()
          == values.first().longValueExact() + values.size() - 1L;
    } catch (ArithmeticException e) {
      return false;
    }
  }
}
