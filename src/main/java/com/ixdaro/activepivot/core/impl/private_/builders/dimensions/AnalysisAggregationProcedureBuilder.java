/*
 * Collects an analysis aggregation procedure description step by step and passes it to a function
 * supplied by the caller when end() is called. Each step clones the current description, changes
 * the clone and wraps it in a new builder with the same consumer, so the earlier builder's
 * description object is never the one that is edited. The stage interfaces returned by the methods
 * limit which step may come next. metaCast lets this single class be returned under stages it does
 * not list directly.
 */
package com.ixdaro.activepivot.core.impl.private_.builders.dimensions;

import com.ixdaro.activepivot.core.impl.api.description.impl.AnalysisAggregationProcedureDescription;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.IAnalysisAggregationProcedureDescription;
import com.ixdaro.activepivot.core.intf.api.description.IJoinMeasureDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.IAggregationProcedureBuilder;
import com.ixdaro.tech.core.internal.util.ListUtil;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public class AnalysisAggregationProcedureBuilder<ParentT>
    implements
    IAggregationProcedureBuilder.IDefaultAggregationProcedureBuilder<ParentT>,
    IAggregationProcedureBuilder.ICanHaveHandledHierarchies<IAggregationProcedureBuilder.IWithAggregationProcedure<ParentT>>,
    IAggregationProcedureBuilder.IWithAggregationProcedure<ParentT> {

  /**
   * Each builder holds one description; setters create a clone, and only the clone is changed.
   */
  protected final AnalysisAggregationProcedureDescription description;
  /**
   * Receives the finished description in end(); its return value is what the caller's chain
   * continues on.
   */
  protected final Function<IAnalysisAggregationProcedureDescription, ParentT> consumer;

  public AnalysisAggregationProcedureBuilder(final Function<IAnalysisAggregationProcedureDescription, ParentT> consumer) {
    // Public entry point that starts from an empty description.
    this(new AnalysisAggregationProcedureDescription(), consumer);
  }

  protected AnalysisAggregationProcedureBuilder(final AnalysisAggregationProcedureDescription description,
                                                final Function<IAnalysisAggregationProcedureDescription, ParentT> consumer) {
    this.description = description;
    this.consumer = consumer;
  }

  @Override
  public IAggregationProcedureBuilder.ICanHaveHandledHierarchies<IAggregationProcedureBuilder.IWithAggregationProcedure<ParentT>> withAggregationProcedure(final String pluginKey) {
    // Clones first so that setting the plugin key does not affect the description held by this
    // builder.
    return new AnalysisAggregationProcedureBuilder<>(
        this.description.clone().setPluginKey(pluginKey),
        this.consumer);
  }

  @Override
  public IAggregationProcedureBuilder.IWithAggregationProcedure<ParentT> handlingHierarchies(final HierarchyIdentifier firstHierarchy,
                                                                final HierarchyIdentifier... otherHierarchies) {
    // Taking the first hierarchy as a separate parameter guarantees at least one argument, which
    // is then merged with the varargs into a single list.
    final List<HierarchyIdentifier> hierarchies =
        ListUtil.toList(
            firstHierarchy,
            otherHierarchies);
    return new AnalysisAggregationProcedureBuilder<>(
        this.description.clone().withHandledHierarchies(hierarchies),
        this.consumer);
  }

  @Override
  public IAggregationProcedureBuilder.IWithAggregationProcedure<ParentT> withoutHierarchies() {
    // Sets an explicitly empty list of handled hierarchies instead of leaving the value unset.
    return new AnalysisAggregationProcedureBuilder<>(
        this.description.clone().withHandledHierarchies(Collections.emptyList()),
        this.consumer);
  }

  @Override
  public IAggregationProcedureBuilder.ICanHaveJoinMeasures<ParentT, IAggregationProcedureBuilder.IWithCompleteAggregationProcedure<ParentT>> withUnderlyingLevels(
      final LevelIdentifier firstLevel,
      final LevelIdentifier... otherLevels) {
    final List<LevelIdentifier> levels = ListUtil.toList(firstLevel, otherLevels);
    final AnalysisAggregationProcedureBuilder<ParentT> builder = new AnalysisAggregationProcedureBuilder<>(
        this.description.clone().withUnderlyingLevels(levels),
        this.consumer);
    // The new builder is returned under the join-measures stage type that this method declares.
    return metaCast(builder);
  }

  @Override
  public IAggregationProcedureBuilder.ICanHaveUnderlyingLevels<ParentT, IAggregationProcedureBuilder.IWithCompleteAggregationProcedure<ParentT>> withJoinMeasures(
      final IJoinMeasureDescription firstMeasure,
      final IJoinMeasureDescription... joinMeasures) {

    final List<IJoinMeasureDescription> measures = ListUtil.toList(firstMeasure, joinMeasures);
    final AnalysisAggregationProcedureBuilder<ParentT> builder = new AnalysisAggregationProcedureBuilder<>(
        this.description.clone().setJoinMeasures(measures),
        this.consumer);
    // Same cast as in withUnderlyingLevels, this time to the underlying-levels stage, so levels
    // and join measures can be given in either order.
    return metaCast(builder);
  }

  @Override
  public IAggregationProcedureBuilder.IWithAggregationProcedure<ParentT> withProperty(final String propertyName, final String propertyValue) {
    final AnalysisAggregationProcedureBuilder<ParentT> builder = new AnalysisAggregationProcedureBuilder<>(
        this.description.clone(), this.consumer);
    // The property is written to the new builder's cloned description, not to this builder's own
    // description.
    builder.description.getProperties().setProperty(propertyName, propertyValue);
    return builder;
  }

  @Override
  public ParentT end() {
    // Passes this builder's description object itself, not a clone, to the consumer.
    return this.consumer.apply(this.description);
  }

  @SuppressWarnings("unchecked")
  private <T> T metaCast(final Object toCast) {
    // Unchecked cast whose target type is inferred from the call site's declared return type.
    return (T) toCast;
  }

}
