/*
 * Converter rules that move Calcite logical filters, projections, aggregates and sorts from
 * Convention.NONE into AtotiRel.CONVENTION by building the matching Atoti node. Each convert call
 * swaps the rule's target trait out into the node's trait set and asks for the input in the target
 * convention through ConverterRule.convert, so conversion propagates down the tree. RULES groups
 * the filter, projection and aggregate rules; the limit rule is exposed separately through its
 * public DEFAULT.
 */
package com.ixdaro.activepivot.sql.private_.calcite.rules;

import com.ixdaro.activepivot.sql.private_.calcite.AtotiAggregate;
import com.ixdaro.activepivot.sql.private_.calcite.AtotiFilter;
import com.ixdaro.activepivot.sql.private_.calcite.AtotiLimit;
import com.ixdaro.activepivot.sql.private_.calcite.AtotiProject;
import com.ixdaro.activepivot.sql.private_.calcite.AtotiRel;

import java.util.List;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.InvalidRelException;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.convert.ConverterRule;
import org.apache.calcite.rel.logical.LogicalAggregate;
import org.apache.calcite.rel.logical.LogicalFilter;
import org.apache.calcite.rel.logical.LogicalProject;
import org.apache.calcite.rel.logical.LogicalSort;
import org.apache.calcite.rex.RexInputRef;
import org.checkerframework.checker.nullness.qual.Nullable;

/** Converters that map Calcite logical nodes to {@link AtotiRel} nodes. */
public final class AtotiRules {

  /**
   * Holds only constants and nested rule classes, so it is never instantiated.
   */
  private AtotiRules() {}

  /** Converter rules for filters, projections and aggregations to {@link AtotiRel}. */
  public static final List<RelOptRule> RULES =
      List.of(
          AtotiFilterRule.DEFAULT.toRule(),
          AtotiProjectRule.DEFAULT.toRule(),
          AtotiAggregateRule.DEFAULT.toRule());

  /**
   * Common base type for the converter rules here; it adds nothing to ConverterRule.
   */
  abstract static class AtotiConverterRule extends ConverterRule {

    protected AtotiConverterRule(Config config) {
      super(config);
    }
  }

  private static class AtotiFilterRule extends AtotiConverterRule {

    /**
     * Matches LogicalFilter nodes in Convention.NONE and targets AtotiRel.CONVENTION; the rule
     * factory builds an AtotiFilterRule from this config.
     */
    private static final Config DEFAULT =
        Config.INSTANCE
            .withConversion(
                LogicalFilter.class, Convention.NONE, AtotiRel.CONVENTION, "AtotiFilterRule")
            .withRuleFactory(AtotiFilterRule::new);

    protected AtotiFilterRule(Config config) {
      super(config);
    }

    @Override
    public RelNode convert(RelNode relNode) {
      LogicalFilter filter = (LogicalFilter) relNode;
      RelTraitSet traitSet = filter.getTraitSet().replace(out);
      // The condition is reused as is; only the input is converted.
      return new AtotiFilter(
          relNode.getCluster(), traitSet, convert(filter.getInput(), out), filter.getCondition());
    }
  }

  private static class AtotiAggregateRule extends AtotiConverterRule {

    private static final Config DEFAULT =
        Config.INSTANCE
            .withConversion(
                LogicalAggregate.class, Convention.NONE, AtotiRel.CONVENTION, "AtotiAggregateRule")
            .withRuleFactory(AtotiAggregateRule::new);

    protected AtotiAggregateRule(Config config) {
      super(config);
    }

    @Override
    public @Nullable RelNode convert(RelNode rel) {
      LogicalAggregate agg = (LogicalAggregate) rel;
      RelTraitSet traitSet = agg.getTraitSet().replace(out);
      try {
        // Group set, grouping sets and aggregate calls pass through unchanged, while the input is
        // requested with the simplified form of the output trait set.
        return new AtotiAggregate(
            rel.getCluster(),
            traitSet,
            convert(agg.getInput(), traitSet.simplify()),
            agg.getGroupSet(),
            agg.getGroupSets(),
            agg.getAggCallList());
      } catch (InvalidRelException e) {
        // Returning null makes ConverterRule skip the transformation, so an aggregate the Atoti
        // node rejects stays logical.
        return null;
      }
    }
  }

  private static class AtotiProjectRule extends AtotiConverterRule {

    private static final Config DEFAULT =
        Config.INSTANCE
            .withConversion(
                LogicalProject.class, Convention.NONE, AtotiRel.CONVENTION, "AtotiProjectRule")
            .withRuleFactory(AtotiProjectRule::new);

    protected AtotiProjectRule(Config config) {
      super(config);
    }

    @Override
    public boolean matches(RelOptRuleCall call) {
      LogicalProject project = (LogicalProject) call.rel(0);
      // Only projections made entirely of bare column references are converted; any computed
      // expression makes this rule decline the node.
      return project.getProjects().stream().allMatch(RexInputRef.class::isInstance);
    }

    @Override
    public RelNode convert(RelNode relNode) {
      LogicalProject project = (LogicalProject) relNode;
      RelTraitSet traitSet = project.getTraitSet().replace(out);
      // Hints and the original row type are carried over, so parent nodes see the same field names
      // and types.
      return new AtotiProject(
          project.getCluster(),
          traitSet,
          project.getHints(),
          convert(project.getInput(), out),
          project.getProjects(),
          project.getRowType());
    }
  }

  /** A rule to convert the logical sort into an {@link AtotiLimit}. */
  public static class AtotiLimitRule extends AtotiConverterRule {

    /**
     * Public and not part of RULES, so it has to be registered separately by whoever uses it.
     */
    public static final Config DEFAULT =
        Config.INSTANCE
            .withConversion(
                LogicalSort.class, Convention.NONE, AtotiRel.CONVENTION, "AtotiLimitRule")
            .withRuleFactory(AtotiLimitRule::new);

    protected AtotiLimitRule(Config config) {
      super(config);
    }

    @Override
    public RelNode convert(RelNode relNode) {
      LogicalSort sort = (LogicalSort) relNode;
      RelTraitSet traitSet = sort.getTraitSet().replace(out);
      // The limit node takes the sort's offset and fetch expressions as they are and converts only
      // the input.
      return new AtotiLimit(
          sort.getCluster(), traitSet, convert(sort.getInput(), out), sort.offset, sort.fetch);
    }
  }
}
