/*
 * Gathers the DistinctQuery, InternalListQuery, AggregateQuery and GetByKeyQuery forms into one
 * immutable value. The private constructor is reached through the from factories and the Lombok
 * builder. It copies list inputs, turns null lists into empty ones, and compiles the condition
 * tree by replacing each dynamic leaf with a constant condition that carries the supplied operand
 * value. resolveQueryTables then collects the field paths used by selections, group-bys, the
 * condition and aggregations, and links their tables into a tree of left outer joins rooted at the
 * base table.
 */
package com.ixdaro.database.internal.query.resolution;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.api.schema.JoinPath;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.internal.condition.ConstantCondition;
import com.ixdaro.database.internal.condition.IConstantCondition;
import com.ixdaro.database.internal.condition.IDynamicCondition;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.query.InternalListQuery;
import com.ixdaro.database.internal.schema.DeprecatedDatabaseApi;
import com.ixdaro.tech.aggregation.internal.element.IAggregatedElement;

import jakarta.annotation.Nullable;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.NonFinal;

/** Contains query information from the different query APIs, in a single form. */
@Value
@NonFinal
public class UnifiedApiQuery {

  String baseTableName;
  List<AliasedField> selectionFields;
  List<? extends IAggregatedElement> aggregations;
  List<AliasedField> groupByFields;
  ICondition condition;
  /**
   * The aggregate conversion passes 0 and the key lookup passes 1, while the other conversions
   * pass the source query's limit.
   */
  int resultsLimit;
  boolean distinct;
  Map<String, String> tags;
  /**
   * May be null, and the key-lookup conversion always passes null.
   */
  @Nullable Duration timeout;

  /** Constructor used by Lombok to build the instance, using the builder. */
  @Builder(toBuilder = true)
  private UnifiedApiQuery(
      String baseTableName,
      @Nullable List<AliasedField> selectionFields,
      @Nullable List<? extends IAggregatedElement> aggregations,
      @Nullable List<AliasedField> groupByFields,
      ICondition condition,
      @Builder.ObtainVia(method = "defaultOperands") Map<String, Object> conditionOperands,
      int resultsLimit,
      boolean distinct,
      Map<String, String> tags,
      @Nullable Duration timeout) {
    this.baseTableName = baseTableName;
    // List.copyOf gives immutable snapshots, so later changes to the caller's lists are not seen,
    // and it rejects null elements.
    this.selectionFields = selectionFields == null ? List.of() : List.copyOf(selectionFields);
    this.aggregations = aggregations == null ? List.of() : List.copyOf(aggregations);
    this.groupByFields = groupByFields == null ? List.of() : List.copyOf(groupByFields);
    // When a copy is made through toBuilder, the operands come from defaultOperands, because the
    // stored condition has already been compiled.
    this.condition = compileDynamicConditions(condition, conditionOperands);
    this.resultsLimit = resultsLimit;
    this.distinct = distinct;
    this.tags = tags;
    this.timeout = timeout;
  }

  private ICondition compileDynamicConditions(
      ICondition condition, Map<String, Object> conditionOperands) {
    // A dynamic leaf takes its operand from the map by parameter name and keeps no sub-conditions.
    if (condition instanceof IDynamicCondition dynamicCondition) {
      return new ConstantCondition(
          condition.getFieldPaths(),
          List.of(),
          conditionOperands.get(dynamicCondition.getParameterName()),
          dynamicCondition.getImplementationCode());
    } else if (condition instanceof IConstantCondition constantCondition) {
      // Recursing through constant nodes replaces dynamic leaves at any depth. For example, AND(x
      // = :p, y = 3) with operands {p: 5} becomes constant conditions AND(x = 5, y = 3).
      List<ICondition> subConditions =
          constantCondition.getSubConditions().stream()
              .map(c -> compileDynamicConditions(c, conditionOperands))
              .toList();
      return new ConstantCondition(
          condition.getFieldPaths(),
          subConditions,
          constantCondition.getOperand(),
          constantCondition.getImplementationCode());
    } else {
      // Any other ICondition implementation is rejected.
      throw new IllegalArgumentException(
          "Condition should be either IConstantCondition or IDynamicCondition, but found "
              + condition.getClass());
    }
  }

  public List<IAggregatedElement> getAggregations() {
    // Returns a new copy typed as List<IAggregatedElement>, narrowing the wildcard type of the
    // field.
    return List.copyOf(aggregations);
  }

  /**
   * Returns the condition operands used when rebuilding the query.
   *
   * @return An empty map.
   */
  private Map<String, Object> defaultOperands() {
    // Referenced by @Builder.ObtainVia, so toBuilder starts with no operands.
    return Map.of();
  }

  /**
   * Creates a UnifiedApiQuery from a DistinctQuery.
   *
   * @param query the {@link DistinctQuery} to convert.
   * @param conditionOperands the values for the condition operands
   * @param timeout the timeout duration for the query
   * @return a UnifiedApiQuery representing the DistinctQuery.
   */
  public static UnifiedApiQuery from(
      DistinctQuery query, Map<String, Object> conditionOperands, @Nullable Duration timeout) {
    // A distinct query selects its fields with no aggregations or grouping and sets distinct to
    // true.
    return new UnifiedApiQuery(
        query.getBaseTable(),
        query.getFields(),
        Collections.emptyList(),
        Collections.emptyList(),
        query.getCondition(),
        conditionOperands,
        query.getLimit(),
        true,
        query.getQueryTags(),
        timeout);
  }

  /**
   * Creates a UnifiedApiQuery from an InternalListQuery.
   *
   * @param query the {@link InternalListQuery} to convert.
   * @param conditionOperands the values for the condition operands
   * @param timeout the timeout duration for the query
   * @return a UnifiedApiQuery representing the InternalListQuery.
   */
  public static UnifiedApiQuery from(
      InternalListQuery query, Map<String, Object> conditionOperands, @Nullable Duration timeout) {
    // Same shape as the distinct conversion, but distinct is false.
    return new UnifiedApiQuery(
        query.getBaseTable(),
        query.getFields(),
        Collections.emptyList(),
        Collections.emptyList(),
        query.getCondition(),
        conditionOperands,
        query.getLimit(),
        false,
        query.getQueryTags(),
        timeout);
  }

  /**
   * Creates a UnifiedApiQuery from an AggregateQuery.
   *
   * @param query the {@link AggregateQuery} to convert.
   * @param conditionOperands the values for the condition operands
   * @param timeout the timeout duration for the query
   * @return a UnifiedApiQuery representing the AggregateQuery.
   */
  public static UnifiedApiQuery from(
      AggregateQuery query, Map<String, Object> conditionOperands, @Nullable Duration timeout) {
    // The group-by fields also serve as the selected fields, so each result row shows its grouping
    // keys next to the aggregations.
    return new UnifiedApiQuery(
        query.getBaseTable(),
        query.getGroupByFields(),
        query.getAggregations(),
        query.getGroupByFields(),
        query.getCondition(),
        conditionOperands,
        0,
        false,
        query.getQueryTags(),
        timeout);
  }

  public static UnifiedApiQuery from(GetByKeyQuery query, IConstantCondition condition) {
    // The condition is already constant, so an empty operand map is enough; the limit is fixed at
    // 1 and there is no timeout.
    return new UnifiedApiQuery(
        query.getBaseTable(),
        query.getFields(),
        Collections.emptyList(),
        Collections.emptyList(),
        condition,
        Map.of(),
        1,
        false,
        query.getQueryTags(),
        null);
  }

  public JoinTreeNode resolveQueryTables(IDatabaseSchema databaseSchema) {
    // Built separately so that the root node can be looked up at the end; it equals any depth-0
    // table that has the same base name.
    ReferencedTable baseTable =
        ReferencedTable.fromSchema(databaseSchema, getBaseTableName(), JoinPath.empty());

    // Paths that lead to the same table collapse under distinct. For example, fields j.a and j.b
    // both become the table reached through join j.
    List<ReferencedTable> requiredTables =
        collectRequiredPaths().stream()
            .map(
                path -> {
                  var reachableField = new ReachableField(getBaseTableName(), path);
                  return ReferencedTable.fromSchema(
                      databaseSchema, reachableField.getBaseStore(), reachableField.getJoinPath());
                })
            .distinct()
            .toList();

    Map<ReferencedTable, JoinTreeNode> resolvedTables = new HashMap<>();

    for (var requiredTable : requiredTables) {
      var currentTargetTable = requiredTable;
      // Walks from each required table back toward the base, creating nodes and linking each
      // parent to its child. For path j1.j2 this creates nodes at depths 2, 1 and 0, with edges
      // 0->1 through j1 and 1->2 through j2. computeIfAbsent reuses nodes, so tables that share a
      // prefix share the same parent nodes.
      while (currentTargetTable != null) {
        var targetQueryTable =
            resolvedTables.computeIfAbsent(currentTargetTable, JoinTreeNode::new);
        var join = currentTargetTable.getPreviousJoin();
        if (join == null) {
          break;
        }
        var previousTable = currentTargetTable.getPreviousTable();
        var sourceQueryTable = resolvedTables.computeIfAbsent(previousTable, JoinTreeNode::new);
        sourceQueryTable.addJoinTarget(targetQueryTable, join, JoinType.LEFT_OUTER);
        currentTargetTable = previousTable;
      }
    }

    // With no required paths the map stays empty and this returns null.
    return resolvedTables.get(baseTable);
  }

  private List<FieldPath> collectRequiredPaths() {
    // LinkedHashSet drops a path that is repeated across sources and keeps first-seen order, which
    // fixes the order in which tables are resolved.
    Set<FieldPath> paths = new LinkedHashSet<>();
    getSelectionFields().stream().map(AliasedField::getFieldPath).forEach(paths::add);
    getGroupByFields().stream().map(AliasedField::getFieldPath).forEach(paths::add);
    paths.addAll(getCondition().getFieldPaths());
    // Aggregations expose plain field names, which are converted to paths through
    // DeprecatedDatabaseApi.toPath.
    getAggregations().stream()
        .flatMap(m -> m.getFieldNames().stream())
        .map(DeprecatedDatabaseApi::toPath)
        .forEach(paths::add);
    return paths.stream().toList();
  }
}
