/*
 * Converter rules that rewrite logical filter, project, aggregate and sort nodes in the NONE
 * convention into Atoti nodes in AtotiRel.CONVENTION. Each convert casts the matched node, swaps
 * its convention trait for the rule's target convention, asks the planner to convert the input to
 * that convention as well, and wraps it in the matching Atoti node. RULES bundles the filter,
 * project and aggregate rules, while the limit rule is public and registered on its own through
 * its DEFAULT config.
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
import org.jspecify.annotations.Nullable;

/**
 * Rules to convert relational algebra into {@link
 * com.ixdaro.activepivot.sql.private_.calcite.AtotiRel}.
 */
public final class AtotiRules {
  private AtotiRules() {}

  /** All the basic relational algebra rules. */
  public static final List<RelOptRule> RULES =
      List.of(
          AtotiFilterRule.DEFAULT.toRule(),
          AtotiProjectRule.DEFAULT.toRule(),
          AtotiAggregateRule.DEFAULT.toRule());

  /**
   * Common base for the four converters here; its constructor only forwards the config to
   * ConverterRule.
   */
  static abstract class AtotiConverterRule extends ConverterRule {

    protected AtotiConverterRule(Config config) {
      super(config);
    }
  }

  private static class AtotiFilterRule extends AtotiConverterRule {

    /**
     * Matches a LogicalFilter in NONE and targets AtotiRel.CONVENTION; the rule factory lets
     * toRule() build the rule through the constructor below.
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
      // out is the target convention from the config, and convert(input, out) requires the input
      // subtree to reach the same convention, so a filter is only implemented if everything
      // beneath it converts too; the condition is reused unchanged.
      var traitSet = filter.getTraitSet().replace(out);
      return new AtotiFilter(relNode.getCluster(), traitSet, convert(filter.getInput(), out), filter.getCondition());
    }
  }

  private static class AtotiAggregateRule extends AtotiConverterRule {

    private static final Config DEFAULT =
        Config.INSTANCE
            .withConversion(
                LogicalAggregate.class,
                Convention.NONE,
                AtotiRel.CONVENTION,
                "AtotiAggregateRule")
            .withRuleFactory(AtotiAggregateRule::new);

    protected AtotiAggregateRule(Config config) {
      super(config);
    }

    @Override
    public @Nullable RelNode convert(RelNode rel) {
      LogicalAggregate agg = (LogicalAggregate) rel;
      // Unlike the filter and project rules, the input is requested with the aggregate's
      // simplified trait set rather than with out alone.
      RelTraitSet traitSet = agg.getTraitSet().replace(out);
      try {
        return new AtotiAggregate(
            rel.getCluster(),
            traitSet,
            convert(agg.getInput(), traitSet.simplify()),
            agg.getGroupSet(),
            agg.getGroupSets(),
            agg.getAggCallList());
      } catch (InvalidRelException e) {
        // We can't create a new aggregate with the given group set and agg calls,
        // so we can't convert this one to AtotiAggregate.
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

    /**
     * Accepts a project only when every expression is a bare column reference, e.g. SELECT b, a
     * qualifies but SELECT a + 1 does not, so AtotiProject never receives computed expressions.
     */
    @Override
    public boolean matches(RelOptRuleCall call) {
      final LogicalProject project = call.rel(0);
      return project.getProjects().stream().allMatch(RexInputRef.class::isInstance);
    }

    @Override
    public RelNode convert(RelNode relNode) {
      LogicalProject project = (LogicalProject) relNode;
      var traitSet = project.getTraitSet().replace(out);
      // The original row type is passed along so the projected field names and types stay as the
      // logical project defined them.
      return new AtotiProject(
              project.getCluster(),
              traitSet,
              project.getHints(),
              convert(project.getInput(), out),
              project.getProjects(),
              project.getRowType());
    }
  }

  /**
   * Left out of RULES, so callers add it separately; it matches any LogicalSort in NONE.
   */
  public static class AtotiLimitRule extends AtotiConverterRule {
    public static final Config DEFAULT =
        Config.INSTANCE
            .withConversion(LogicalSort.class, Convention.NONE, AtotiRel.CONVENTION, "AtotiLimitRule")
            .withRuleFactory(AtotiLimitRule::new);

    protected AtotiLimitRule(Config config) {
      super(config);
    }

    @Override
    public RelNode convert(RelNode relNode) {
      LogicalSort sort = (LogicalSort) relNode;
      var traitSet = sort.getTraitSet().replace(out);
      // Only the offset and fetch expressions are handed to AtotiLimit, each possibly null when
      // the query has no OFFSET or FETCH.
      return new AtotiLimit(
              sort.getCluster(), traitSet, convert(sort.getInput(), out), sort.offset, sort.fetch);
    }
  }
}
