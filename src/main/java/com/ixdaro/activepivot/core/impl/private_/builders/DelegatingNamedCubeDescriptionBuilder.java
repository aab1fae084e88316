/*
 * Forwards each step of a cube-description builder chain to a wrapped
 * SimpleCubeDescriptionBuilder, and returns whatever builder the delegate returns so the chain
 * carries on from there. Most methods forward to a delegate method of the same name. asQueryCube
 * is the exception: it gives the delegate a result function that turns the finished instance
 * description into a distributed one, then wraps the delegate's returned builder in a
 * DelegatingQueryCubeDescriptionBuilder. The only state is the delegate, and every call goes
 * through it.
 */
package com.ixdaro.activepivot.core.impl.private_.builders;

import com.ixdaro.activepivot.core.impl.api.description.impl.DistributedActivePivotDescription;
import com.ixdaro.activepivot.core.impl.api.description.impl.DistributedActivePivotInstanceDescription;
import com.ixdaro.activepivot.core.impl.internal.builders.SimpleCubeDescriptionBuilder;
import com.ixdaro.activepivot.core.impl.private_.builders.distributed.DelegatingQueryCubeDescriptionBuilder;
import com.ixdaro.activepivot.core.intf.api.copper.ICopperContext;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotDescription;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.description.IBasicAggregatedMeasureDescription;
import com.ixdaro.activepivot.core.intf.api.description.IDistributedActivePivotDescription;
import com.ixdaro.activepivot.core.intf.api.description.IDistributedActivePivotInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.description.IPostProcessorDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanBuildCubeDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingMeasures;
import com.ixdaro.activepivot.core.intf.api.description.builder.IHasAtLeastOneMeasure;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.ICanStartBuildingDimensions;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.IDimensionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.distributed.IQueryCubeDescriptionBuilder;

import java.util.function.Consumer;
import java.util.function.Function;

/**
 * {@link IHasAtLeastOneMeasure} delegating to a {@link
 * SimpleCubeDescriptionBuilder}
 *
 */
public final class DelegatingNamedCubeDescriptionBuilder
    implements
      IHasAtLeastOneMeasure {

  /** Delegate. */
  protected final SimpleCubeDescriptionBuilder<IActivePivotInstanceDescription> delegate;

  /**
   * Constructor.
   *
   * @param delegate the delegate builder
   */
  public DelegatingNamedCubeDescriptionBuilder(
      final SimpleCubeDescriptionBuilder<IActivePivotInstanceDescription> delegate) {
    super();
    this.delegate = delegate;
  }

  @Override
  public IDimensionBuilder withDimension(final String name) {
    return this.delegate.withDimension(name);
  }

  @Override
  public ICanBuildCubeDescription<IActivePivotInstanceDescription> withDimensions(
      final ICanStartBuildingDimensions.DimensionsAdder adder) {
    return this.delegate.withDimensions(adder);
  }

  @Override
  public IQueryCubeDescriptionBuilder asQueryCube() {
    // The function runs on the instance description that the delegate builds, and maps it to a new
    // distributed instance description. Only the properties copied below carry over; anything else
    // set on the initial description is not transferred.
    final Function<IActivePivotInstanceDescription, IDistributedActivePivotInstanceDescription> resultConsumer =
        initialInstance -> {
          final IActivePivotDescription initial = initialInstance
              .getActivePivotDescription();

          final IDistributedActivePivotInstanceDescription instanceDesc =
              new DistributedActivePivotInstanceDescription();
          final IDistributedActivePivotDescription desc =
              new DistributedActivePivotDescription();

          // Each setting is read from the initial cube description and set on the new distributed
          // description: aggregates cache, continuous query engine, epoch dimension, both
          // executors, shared contexts, measures and copper calculations.
          desc.setAggregatesCacheDescription(initial.getAggregatesCacheDescription());
          desc.setAggregatesContinuousQueryEngine(
              initial.getAggregatesContinuousQueryEngine());
          desc.setEpochDimensionDescription(
              initial.getEpochDimensionDescription());
          desc.setQueryExecutor(initial.getQueryExecutor());
          desc.setDrillthroughExecutor(
              initial.getDrillthroughExecutor());
          desc.setSharedContexts(initial.getSharedContexts());
          desc.setMeasuresDescription(initial.getMeasuresDescription());
          desc.setCopperCalculations(initial.getCopperCalculations());

          instanceDesc.setDistributedActivePivotDescription(desc);
          // The distributed instance reuses the id of the initial instance.
          instanceDesc.setId(initialInstance.getId());

          return instanceDesc;
        };

    // withResultConsumer receives the mapping function, and the builder it returns is wrapped so
    // the chain continues through the query-cube builder interface.
    return new DelegatingQueryCubeDescriptionBuilder(this.delegate.withResultConsumer(resultConsumer));
  }

  @Override
  public ICanStartBuildingMeasures.INativeMeasureBuilder withContributorsCount() {
    return this.delegate.withContributorsCount();
  }

  @Override
  public ICanStartBuildingMeasures.INativeMeasureBuilder withUpdateTimestamp() {
    return this.delegate.withUpdateTimestamp();
  }

  @Override
  public ICanStartBuildingMeasures.IPostProcessorBuilder withPostProcessor(final String name) {
    return this.delegate.withPostProcessor(name);
  }

  @Override
  public IHasAtLeastOneMeasure withPostProcessor(final IPostProcessorDescription description) {
    // A ready-made post-processor description goes straight to the delegate's addMeasure, the same
    // path that withAggregatedMeasure(description) uses below.
    return this.delegate.addMeasure(description);
  }

  @Override
  public ICanStartBuildingMeasures.IPreAggregatedMeasureBuilder withAggregatedMeasure() {
    // withAggregatedMeasure here maps to the delegate's withPreAggregatedMeasure, so the names
    // differ between the two builders.
    return this.delegate.withPreAggregatedMeasure();
  }

  @Override
  public IHasAtLeastOneMeasure withAggregatedMeasure(
      final IBasicAggregatedMeasureDescription description) {
    return this.delegate.addMeasure(description);
  }

  @Override
  public IHasAtLeastOneMeasure withCalculations(final Consumer<ICopperContext> calculations) {
    // withCalculations maps to the delegate's withCopperCalculations, passing the consumer through
    // unchanged.
    return this.delegate.withCopperCalculations(calculations);
  }

}
