package com.ixdaro.activepivot.sql.private_.calcite.rules;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.sql.internal.pivot.PivotUtils;
import com.ixdaro.activepivot.sql.private_.calcite.AtotiEngine;
import com.ixdaro.activepivot.sql.private_.calcite.AtotiTable;
import com.ixdaro.activepivot.sql.private_.calcite.AtotiToEnumerableConverter;
import com.ixdaro.activepivot.sql.private_.calcite.SqlLevelTypes;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.calcite.DataContext;
import org.apache.calcite.adapter.enumerable.EnumerableConvention;
import org.apache.calcite.adapter.enumerable.EnumerableRel;
import org.apache.calcite.adapter.enumerable.EnumerableRelImplementor;
import org.apache.calcite.adapter.enumerable.JavaRowFormat;
import org.apache.calcite.adapter.enumerable.PhysType;
import org.apache.calcite.adapter.enumerable.PhysTypeImpl;
import org.apache.calcite.linq4j.Enumerable;
import org.apache.calcite.linq4j.Linq4j;
import org.apache.calcite.linq4j.tree.BlockBuilder;
import org.apache.calcite.linq4j.tree.Expression;
import org.apache.calcite.linq4j.tree.Expressions;
import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.convert.ConverterRule;
import org.apache.calcite.rel.core.Sort;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexDynamicParam;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.util.BuiltInMethod;
import org.jspecify.annotations.Nullable;

/**
 * Converts a {@link Sort} into an enumerable sort that orders levels on their intrinsic members
 * order.
 */
public class CustomComparatorSortRule extends ConverterRule {

  public static final ConverterRule.Config DEFAULT =
      ConverterRule.Config.INSTANCE
          .withConversion(Sort.class, Convention.NONE, EnumerableConvention.INSTANCE, "AtotiSortRule")
          .withRuleFactory(CustomComparatorSortRule::new);

  /**
   * Called from the Config.
   *
   * @see ConverterRule.Config#withRuleFactory
   */
  protected CustomComparatorSortRule(Config config) {
    super(config);
  }

  @Override
  public RelNode convert(RelNode rel) {
    final Sort sort = (Sort) rel;
    // A sort with no keys is left to other rules; only OFFSET/FETCH would remain, and this rule
    // has no comparator to build.
    if (sort.getCollation().getFieldCollations().isEmpty()) {
      // No sort keys: not handled by this rule.
      return null;
    }
    // Convert the input to enumerable convention.
    final RelNode input = sort.getInput();
    // Both the input and the sort itself must move to the enumerable convention, or the planner
    // cannot connect this node to its child.
    final RelTraitSet inputTraitSet = input.getTraitSet().replace(EnumerableConvention.INSTANCE);
    final RelTraitSet sortTraitSet = sort.getTraitSet().replace(EnumerableConvention.INSTANCE);

    return new CustomComparatorSort(
        rel.getCluster(),
        sortTraitSet,
        convert(input, inputTraitSet),
        sort.getCollation(),
        sort.offset,
        sort.fetch);
  }

  /** Custom sort with a Comparator which uses the level members order for levels. */
  public static class CustomComparatorSort extends Sort implements EnumerableRel {

    public CustomComparatorSort(
        RelOptCluster cluster,
        RelTraitSet traitSet,
        RelNode input,
        RelCollation collation,
        @Nullable RexNode offset,
        @Nullable RexNode fetch) {
      super(cluster, traitSet, input, collation, offset, fetch);
      // The rule only ever creates this node in the enumerable convention, and implement() relies
      // on it.
      assert getConvention() == EnumerableConvention.INSTANCE;
    }

    @Override
    public CustomComparatorSort copy(
        RelTraitSet traitSet,
        RelNode newInput,
        RelCollation newCollation,
        @Nullable RexNode offset,
        @Nullable RexNode fetch) {
      return new CustomComparatorSort(
          getCluster(), traitSet, newInput, newCollation, offset, fetch);
    }

    @Override
    public EnumerableRel.Result implement(EnumerableRelImplementor implementor, EnumerableRel.Prefer pref) {
      final BlockBuilder builder = new BlockBuilder();
      final EnumerableRel child = (EnumerableRel) getInput();
      final EnumerableRel.Result result = implementor.visitChild(this, 0, child, pref);

      final PhysType physType =
          PhysTypeImpl.of(
              implementor.getTypeFactory(),
              getRowType(),
              pref.prefer(JavaRowFormat.ARRAY),
              false);

      final Expression childExp = builder.append("child", result.block);

      // The table is needed to look up level metadata for each sort key; findAtotiTable throws if
      // the plan below holds no Atoti engine.
      final AtotiTable atotiTable = findAtotiTable(getInput());
      final Comparator<Object[]> comparator = buildRowComparator(atotiTable);
      // The comparator is a runtime object, so it is stashed and passed to the generated code
      // rather than rebuilt as an expression.
      final Expression comparatorExp = implementor.stash(comparator, Comparator.class);

      // When no OFFSET is given, 0 keeps the first row; sortAndReturn only slices when offset > 0.
      final Expression offsetExp =
          offset != null
              ? getExpression(offset) // dynamic param or literal
              : Expressions.constant(0); // no OFFSET imposed
      // When no FETCH is given, -1 means no limit; sortAndReturn treats any negative fetch as
      // "take all rows".
      final Expression fetchExp =
          fetch != null
              ? getExpression(fetch) // dynamic param or literal
              : Expressions.constant(-1); // no FETCH imposed

      final Expression sortedExp =
          builder.append(
              "sorted",
              Expressions.call(
                  CustomComparatorSort.class,
                  "sortAndReturn",
                  childExp,
                  comparatorExp,
                  offsetExp,
                  fetchExp));

      builder.add(Expressions.return_(null, sortedExp));
      return implementor.result(physType, builder.toBlock());
    }

    /**
     * Keys are chained in collation order, so the first key decides and later keys only break
     * ties.
     */
    private Comparator<Object[]> buildRowComparator(AtotiTable atotiTable) {
      Comparator<Object[]> result = null;

      for (RelFieldCollation fieldCollation : collation.getFieldCollations()) {
        final int fieldIndex = fieldCollation.getFieldIndex();
        final String fieldName = getRowType().getFieldList().get(fieldIndex).getName();

        Comparator<Object> fieldComparator = null;

        // only apply comparison on level members order if level do exist in the table
        final @Nullable ILevelInfo levelInfo = atotiTable.retrieveLevelInfo(fieldName);
        // Level keys follow the members' own order; null placement is left to the level
        // comparator, as nullDirection is not applied on this path.
        if (levelInfo != null) {
          fieldComparator =
              SqlLevelTypes.sqlValueComparator(
                  levelInfo, () -> PivotUtils.retrieveLevelMembers(levelInfo, atotiTable.getPivot().getHead()));

          // is descending ?
          if (fieldComparator != null && fieldCollation.direction.isDescending()) {
            fieldComparator = fieldComparator.reversed();
          }
        }
        // Build alternate comparator without custom level members ordering if levelInfo
        // not found or
        // member type not supporting custom comparator (SqlLevelTypes.sqlValueComparator returns
        // null)
        if (fieldComparator == null) {
          // use natural ascending order in case level members order not defined
          fieldComparator = CustomComparatorSort::compareNatural;

          // is descending ?
          if (fieldCollation.direction.isDescending()) {
            // The sort order is reversed before null handling is wrapped around it, so null
            // placement follows nullDirection alone and is not flipped by the descending order.
            fieldComparator = fieldComparator.reversed();
          }
          // add nulls placements
          fieldComparator =
              applyNullOrdering(
                  fieldComparator,
                  fieldCollation.nullDirection,
                  fieldCollation.direction.isDescending());
        }

        // define row comparator
        final int idx = fieldIndex;
        // The lambda needs effectively final copies of the index and comparator.
        final Comparator<Object> fc = fieldComparator;
        final Comparator<Object[]> rowComparator =
            (Object[] r1, Object[] r2) -> fc.compare(r1[idx], r2[idx]);

        // define resulting row comparator associating previous field comparator(s)
        result = (result == null) ? rowComparator : result.thenComparing(rowComparator);
      }

      // An empty collation cannot reach here through the rule, but the fallback keeps every row
      // equal instead of returning null.
      return (result != null) ? result : (o1, o2) -> 0;
    }

    private static int compareNatural(Object a, Object b) {
      // Unchecked cast: a non-Comparable value, or values of two different types, throws
      // ClassCastException at sort time.
      return ((Comparable<Object>) a).compareTo(b);
    }

    private static Comparator<Object> applyNullOrdering(
        Comparator<Object> comparator,
        RelFieldCollation.NullDirection nullDirection,
        boolean isDescending) {
      return switch (nullDirection) {
        case FIRST -> Comparator.nullsFirst(comparator);
        case LAST -> Comparator.nullsLast(comparator);
        // The unspecified direction places nulls as if they were the largest values: last for
        // ascending order, first for descending order.
        default ->
            // unspecified nulls placement: last when ascending, first when descending
            isDescending ? Comparator.nullsFirst(comparator) : Comparator.nullsLast(comparator);
      };
    }

    private static Expression getExpression(RexNode rexNode) {
      if (rexNode instanceof RexDynamicParam param) {
        // Read the dynamic parameter value from the data context.
        return Expressions.unbox(
            Expressions.convert_(
                Expressions.call(
                    DataContext.ROOT,
                    BuiltInMethod.DATA_CONTEXT_GET.method,
                    Expressions.constant("?" + param.getIndex())),
                Integer.class));
      } else {
        // Anything other than a dynamic parameter must be an integer literal here;
        // RexLiteral.intValue fails on other nodes.
        return Expressions.constant(RexLiteral.intValue(rexNode));
      }
    }

    /**
     * Method to find {@link AtotiTable} from {@link RelNode} plan.
     *
     * @param node Calcite plan node
     * @return the AtotiTable of the {@link AtotiEngine} below an {@link AtotiToEnumerableConverter}
     */
    private static AtotiTable findAtotiTable(RelNode node) {
      // Only an Atoti engine sitting directly under the converter counts; otherwise the search
      // moves depth-first into the inputs, and the first table found wins.
      if (node instanceof AtotiToEnumerableConverter) {
        final RelNode converterInput = ((AtotiToEnumerableConverter) node).getInput();
        if (converterInput instanceof AtotiEngine) {
          return ((AtotiEngine) converterInput)
              .getTable()
              .unwrap(AtotiTable.class);
        }
      }
      for (final RelNode input : node.getInputs()) {
        final AtotiTable table;
        try {
          table = findAtotiTable(input);
        } catch (IllegalStateException e) {
          // no table below this input: try the next one
          continue;
        }
        if (table != null) {
          return table;
        }
      }
      // Every input was searched without finding a table, so the search fails here.
      throw new IllegalStateException("Did not find a table matching for " + node);
    }

    public static Enumerable<Object[]> sortAndReturn(
        final Enumerable<?> input,
        final Comparator<Object[]> comparator,
        final int offset,
        final int fetch) {
      // gather input data and sort
      final List<Object[]> list = new ArrayList<>();
      for (Object row : input) {
        // Single-column rows may arrive as bare values; wrapping them keeps the comparator's
        // index-based access valid (index 0).
        list.add(row instanceof Object[] ? (Object[]) row : new Object[] {row});
      }
      // The whole input is buffered in memory before sorting; offset and fetch are applied only
      // afterwards.
      list.sort(comparator);

      // Or handle output to limit sort in case offset > 0 or fetch set
      if (offset > 0 || fetch >= 0) {
        // manage sublist bounds in case offset/fetch > list size
        final int start = Math.min(offset, list.size());
        // Example: 10 rows, offset 8, fetch 5 gives start 8 and end min(13, 10) = 10, so 2 rows.
        // An offset past the end gives an empty list.
        final int end = fetch >= 0 ? Math.min(start + fetch, list.size()) : list.size();
        return Linq4j.asEnumerable(list.subList(start, end));
      }

      return Linq4j.asEnumerable(list);
    }
  }
}
