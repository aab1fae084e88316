package com.ixdaro.activepivot.core.intf.api.description.builder;

import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.ICanStartBuildingEpochDimension;

import java.util.function.Function;

/**
 * Interface implemented by interfaces that enable to build an {@link IActivePivotInstanceDescription}.
 * This applies for local and distributed pivot.
 *
 * @param <DescriptionT> Type of the description being built.
 */
public interface ICanBuildCommonCubeDescription<DescriptionT>
    extends ICanAddSharedContextValue<DescriptionT>, ICanStartBuildingEpochDimension<DescriptionT> {

  /**
   * Defines the aggregation procedures of the cube being built.
   *
   * @param aggregationProcedures A function to configure the aggregation procedures.
   * @return This object
   */
  ICanBuildCommonCubeDescription<DescriptionT> withAggregationProcedures(
      Function<IAggregationProceduresBuilder, IAggregationProceduresBuilder> aggregationProcedures);

  /**
   * Configures the executor to be used for the drillthrough queries.
   *
   * @return The builder of the drillthrough executor.
   */
  IPluginDescriptionBuilder<ICanBuildCubeDescription<DescriptionT>> withDrillthroughExecutor();

  /**
   * Configures the executor to be used for the query execution.
   *
   * @return The builder of the query executor.
   */
  IPluginDescriptionBuilder<ICanBuildCubeDescription<DescriptionT>> withQueryExecutor();

  /**
   * Configures the continuous query engine to store aggregates.
   *
   * @return the continuous query engine builder
   */
  IPluginDescriptionBuilder<ICanBuildCubeDescription<DescriptionT>> withAggregatesContinuousQueryEngine();

  /**
   * Allows caching aggregates on this {@link IActivePivotInstanceDescription}.
   *
   * @return An {@link IAggregatesCacheDescriptionCompleteBuilder.AggregatesCacheDescriptionBuilder
   * aggregates cache builder} to further configuration.
   */
  IAggregatesCacheDescriptionCompleteBuilder.AggregatesCacheDescriptionBuilder<DescriptionT> withAggregatesCache();

  /**
   * Sets the names of the measures that should be activated by default when queried from queries
   * not explicitly using measures.
   *
   * @param measures The measures that should be activated by default when not specified
   * @return this object
   */
  ICanBuildCommonCubeDescription<DescriptionT> withDefaultMeasures(String... measures);

  /**
   * Sets the name of the measures that should be activated by default when queried from queries not
   * explicitly using measures.
   *
   * @param measure The measure that should be activated by default when not specified
   * @return this object
   */
  default ICanBuildCommonCubeDescription<DescriptionT> withDefaultMeasure(String measure) {
    // Because measure has static type String, Java wraps it in a one-element array. For example,
    // withDefaultMeasure("Sales") is the same call as withDefaultMeasures(new String[] {"Sales"}).
    // A null measure therefore arrives as an array holding one null element, not as a null array.
    // Implementations only need to handle the varargs method; this default adds no logic of its
    // own.
    return withDefaultMeasures(measure);
  }

  /**
   * Builds the pivot description being built
   *
   * @return The pivot description
   */
  DescriptionT build();

  /**
   * Interface to configure the aggregation procedures of a cube.
   */
  interface IAggregationProceduresBuilder extends IAggregationProcedureBuilder.IDefaultAggregationProcedureBuilder<IAggregationProceduresBuilder> {
    
  }
}
