package com.ixdaro.activepivot.core.intf.api.description;

import com.ixdaro.activepivot.core.intf.api.copper.ICopperContext;
import com.ixdaro.tech.core.api.util.IClone;

import java.util.Collection;
import java.util.function.Consumer;

/**
 * Main description of an ActivePivot instance.
 */
public interface IActivePivotDescription extends IDescription, IClone<IActivePivotDescription> {

  /** Name of the default aggregate storage implementation */
  String DEFAULT_AGGREGATE_PROVIDER = "JUST_IN_TIME";

  /**
   * Returns the {@link IAxisDimensionsDescription} of this {@link ActivePivotInstance}
   *
   * @return the {@link IAxisDimensionsDescription}
   */
  IAxisDimensionsDescription getAxisDimensions();

  /**
   * Set the {@link IAxisDimensionsDescription} of this {@link ActivePivotInstance}
   *
   * @param axisDimensions the axis dimensions
   * @throws DescriptionException exception if something is wrong with {@link
   *     IAxisDimensionsDescription}
   */
  void setAxisDimensions(final IAxisDimensionsDescription axisDimensions)
      throws DescriptionException;

  /**
   * Return if empty axis hierarchies are in factless mode.
   *
   * @return true if factless mode is activated
   */
  Boolean isAutoFactlessHierarchies();

  /**
   * Sets the factless mode for all Axis Hierarchies.<br>
   * A {@link IAxisHierarchyDescription} can override this property if its {@link
   * IAxisHierarchyDescription#setFactless(Boolean) factless} property is set.<br>
   * Default is false.
   *
   * @param enable indicates if factless mode is enabled
   */
  void setAutoFactlessHierarchies(Boolean enable);

  /**
   * Returns the {@link IEpochDimensionDescription} of this {@link ActivePivotInstance}
   *
   * @return the {@link IEpochDimensionDescription}
   */
  IEpochDimensionDescription getEpochDimensionDescription();

  /**
   * Sets the {@link IEpochDimensionDescription} of this {@link ActivePivotInstance}
   *
   * @param epochDimensionDescription the epoch dimension
   */
  void setEpochDimensionDescription(IEpochDimensionDescription epochDimensionDescription);

  /**
   * Returns the {@link IMeasuresDescription} of this {@link ActivePivotInstance}
   *
   * @return the {@link IMeasuresDescription}
   */
  IMeasuresDescription getMeasuresDescription();

  /**
   * Sets the {@link IMeasuresDescription} of this {@link ActivePivotInstance}
   *
   * @param measuresDescription the measures description
   */
  void setMeasuresDescription(IMeasuresDescription measuresDescription);

  /**
   * Defines the aggregate provider to use for this {@link ActivePivotInstance}.
   *
   * @param aggregateProviderDefinition the description of the aggregate provider
   * @throws DescriptionException exception if something is wrong with {@link
   *     IAggregateProviderDefinition}.
   */
  void setAggregateProvider(final IAggregateProviderDefinition aggregateProviderDefinition)
      throws DescriptionException;

  /**
   * Returns {@link IAggregateProviderDefinition} for this {@link ActivePivotInstance}
   *
   * @return the {@link IAggregateProviderDefinition}
   */
  IAggregateProviderDefinition getAggregateProvider();

  /**
   * Sets the aggregates refresh engine.
   *
   * @param engineDef the description of the aggregates refresh engine
   */
  void setAggregatesContinuousQueryEngine(IPluginDefinition engineDef);

  /**
   * Returns the aggregates refresh engine description.
   *
   * @return aggregates refresh engine description
   */
  IPluginDefinition getAggregatesContinuousQueryEngine();

  /**
   * Shares a number of contexts with the query contexts created for this instance.
   *
   * <p>Those should be stateless singletons for the entire engine lifetime so <b>use of this
   * feature is discouraged if avoidable</b>.
   *
   * @param sharedContexts the contexts to add in a shared scope
   * @throws DescriptionException exception if something is wrong with {@link
   *     IContextValuesDescription}.
   */
  void setSharedContexts(IContextValuesDescription sharedContexts) throws DescriptionException;

  /**
   * Returns the shared contexts of this instance.
   *
   * @return the shared contexts
   */
  IContextValuesDescription getSharedContexts();

  /**
   * Sets the specific {@link AggregatesCache} description to use for the {@link ActivePivotInstance}
   * corresponding to this description Set it to null to use the global {@link AggregatesCache}
   * instance (default)
   *
   * @param aggregatesCacheDescription the description of the cache
   */
  void setAggregatesCacheDescription(IAggregatesCacheDescription aggregatesCacheDescription);

  /**
   * Returns the description of the aggregates cache used by the corresponding {@link
   * ActivePivotInstance}
   *
   * @return aggregates cache description
   */
  IAggregatesCacheDescription getAggregatesCacheDescription();

  /**
   * Return the query executor in use for queries.
   *
   * @return query executor definition
   */
  IPluginDefinition getQueryExecutor();

  /**
   * Defines the query executor for the AP instance for this description. Set it to null to use the
   * global query executor (default).
   *
   * <p>Each time a query is executed on the AP instance, this executor will be checked to see if it
   * can evaluate the query partially.
   *
   * <p>If not, the default query executor in the engine parameters will be used.
   *
   * @param queryExecutor definition of the executor
   */
  void setQueryExecutor(IPluginDefinition queryExecutor);

  /**
   * Return the drillthrough executor in use for queries.
   *
   * @return drillthrough executor definition
   */
  IPluginDefinition getDrillthroughExecutor();

  /**
   * Defines the drillthrough executor for the AP instance for this description.
   *
   * @param drillthroughExecutor definition of the executor
   */
  void setDrillthroughExecutor(IPluginDefinition drillthroughExecutor);

  /**
   * Adds the description of a post-processing to apply when this instance processes a {@link
   * IActivePivotVersion} object.
   *
   * @param postProcessorDescription the post-processor description
   */
  void addPostProcessorDescription(IPostProcessorDescription postProcessorDescription);

  /**
   * Returns the aggregation procedure descriptions of this instance; the distributed variant
   * always answers with an empty collection.
   */
  Collection<IAnalysisAggregationProcedureDescription> getAggregationProcedures();

  /**
   * Returns a description so calls can be chained; the distributed variant always throws
   * UnsupportedOperationException instead of storing anything.
   */
  IActivePivotDescription setAggregationProcedures(
      final Collection<IAnalysisAggregationProcedureDescription> aggregationProcedureDescriptions);

  /**
   * The callback that receives an ICopperContext to declare calculations; it may be absent when no
   * such calculations are set.
   */
  Consumer<ICopperContext> getCopperCalculations();

  /**
   * Replaces the whole callback, so any calculations set earlier are dropped rather than merged.
   */
  void setCopperCalculations(Consumer<ICopperContext> copperCalculations);
}
