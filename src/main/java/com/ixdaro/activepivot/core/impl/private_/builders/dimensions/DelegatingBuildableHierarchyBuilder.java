/*
 * Builds one hierarchy of a cube description through a fluent chain. Hierarchy settings return a
 * new builder that holds the delegate's updated SimpleHierarchyBuilder and the same level list,
 * and addLevel returns one with a level appended. withLevel starts a SimpleBuildableLevelBuilder
 * whose parent is this builder, and that level reaches the list only when the level builder calls
 * back into addLevel. Calls that leave the hierarchy run end(). end() merges the delegate's
 * description stub with the levels, registers the result with the parent dimension builder, and
 * forwards the call there, or one step further up for dimension- and cube-level calls.
 */
package com.ixdaro.activepivot.core.impl.private_.builders.dimensions;

import com.ixdaro.activepivot.core.impl.api.description.impl.AHierarchyDescription;
import com.ixdaro.activepivot.core.impl.api.description.impl.AnalysisHierarchyDescription;
import com.ixdaro.activepivot.core.impl.internal.builders.SimpleCubeDescriptionBuilder;
import com.ixdaro.activepivot.core.impl.internal.builders.dimensions.AllAlternativesComparatorBuilder;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAggregateProviderDefinition;
import com.ixdaro.activepivot.core.intf.api.description.IAnalysisHierarchyDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAxisHierarchyDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAxisLevelDescription;
import com.ixdaro.activepivot.core.intf.api.description.IHierarchyDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.IAggregatesCacheDescriptionCompleteBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.IBuildableAggregateProviderDescriptionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanBuildCommonCubeDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanBuildCubeDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingDrillthroughProperties;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingMdxContext;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingSubCubeProperties;
import com.ixdaro.activepivot.core.intf.api.description.builder.IPluginDescriptionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.IAnalysisHierarchyBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.ICanBuildHierarchyBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.ICanStartBuildingDimensions;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.IDimensionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.IEpochDimensionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.IHierarchyBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.IWithAnalysisHierarchyDescriptionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.IWithHierarchyDescriptionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.distributed.IDataCubeDescriptionBuilder;
import com.ixdaro.tech.core.api.filtering.ICondition;
import com.ixdaro.tech.core.internal.collections.ImmutableList;

import java.util.function.Function;

/**
 * Hierarchy builder that delegates to a {@link SimpleHierarchyBuilder} and keeps its own list of {@link
 * IAxisLevelDescription}.
 */
final class DelegatingBuildableHierarchyBuilder implements ICanBuildHierarchyBuilder {

  /**
   * Holds the hierarchy's own settings, and its parent, hierarchyName and aggregation procedure
   * description are read when the hierarchy is finished; setters swap in the delegate's returned
   * builder instead of changing this field.
   */
  protected final SimpleHierarchyBuilder delegate;
  /**
   * Levels kept in the order added; they are attached only in toHierarchyDescription, so a level
   * started by withLevel contributes nothing until it comes back through addLevel.
   */
  protected final ImmutableList<IAxisLevelDescription> levels;

  public DelegatingBuildableHierarchyBuilder(
      SimpleHierarchyBuilder delegate,
      ImmutableList<IAxisLevelDescription> levels) {
    this.delegate = delegate;
    this.levels = levels;
  }

  /**
   * Starts from the delegate's description stub and picks one of two results: a fresh
   * AnalysisHierarchyDescription when the stub's properties carry a storeName entry, otherwise the
   * stub itself with the levels added.
   */
  protected IHierarchyDescription toHierarchyDescription() {
    final IHierarchyDescription desc = delegate.createDescriptionStub();
    // Both checks are needed: null properties, or properties without a non-null storeName value,
    // fall to the else branch. For example, storeName set to any object takes this branch, while
    // an empty property set does not.
    if (desc.getProperties() != null && desc.getProperties().get("storeName") != null) {
      // The new description gets "Axis" as first argument and keeps the stub's name and
      // all-members flag.
      final AHierarchyDescription res =
          new AnalysisHierarchyDescription(
              "Axis", desc.getName(), desc.isAllMembersEnabled());
      // Stub settings not copied in these five lines do not reach the returned description, since
      // the stub is dropped in this branch.
      res.setVisible(desc.isVisible());
      res.setDefaultHierarchy(desc.isDefaultHierarchy());
      res.setProperties(desc.getProperties());
      res.setDefaultMembers(desc.getDefaultMembers());
      res.setFolder(desc.getFolder());

      // Level names are checked for duplicates before any level is attached, with "levels" and a
      // label such as "Hierarchy Currency" for a hierarchy named Currency.
      SimpleCubeDescriptionBuilder.ensureNoDuplicateName(levels.map(IAxisLevelDescription::getLevelName), "levels", "Hierarchy " + delegate.hierarchyName);
      levels.forEach(res::addLevel);

      return res;
    } else {
      SimpleCubeDescriptionBuilder.ensureNoDuplicateName(levels.map(IAxisLevelDescription::getLevelName), "levels", "Hierarchy " + delegate.hierarchyName);
      // In this branch the stub itself is filled and returned.
      levels.forEach(desc::addLevel);
      return desc;
    }
  }

  /**
   * Builds the description afresh from the current delegate and levels on each call and hands it,
   * with the delegate's aggregation procedure description, to the parent's addHierarchy; the
   * returned SimpleDimensionBuilder is where leaving calls continue.
   */
  protected SimpleDimensionBuilder end() {
    return delegate.parent.addHierarchy(toHierarchyDescription(), delegate.getAggregationProcedureDescription());
  }

  @Override
  public DelegatingBuildableHierarchyBuilder withinFolder(String folder) {
    return new DelegatingBuildableHierarchyBuilder(
        delegate.withinFolder(folder), levels);
  }

  @Override
  public SimpleBuildableLevelBuilder withLevel(String name, String selectionField) {
    return new SimpleBuildableLevelBuilder(
        this,
        name,
        selectionField,
        SimpleCubeDescriptionBuilder.DEFAULT_LEVEL_TYPE,
        SimpleCubeDescriptionBuilder.DEFAULT_LEVEL_FORMATTER,
        SimpleCubeDescriptionBuilder.DEFAULT_PROPERTIES,
        new AllAlternativesComparatorBuilder(),
        SimpleCubeDescriptionBuilder.DEFAULT_MEMBER_PROPERTIES,
        null);
  }

  @Override
  public IDimensionBuilder withDimension(String name) {
    // Dimension-level calls pass through two finishes: end() closes this hierarchy into its
    // dimension, and the dimension builder's end() closes that dimension before the call is
    // forwarded.
    return end().end().withDimension(name);
  }

  @Override
  public ICanBuildCubeDescription<IActivePivotInstanceDescription> withDimensions(ICanStartBuildingDimensions.DimensionsAdder builderFunction) {
    return end().end().withDimensions(builderFunction);
  }

  @Override
  public IEpochDimensionBuilder<IActivePivotInstanceDescription> withEpochDimension() {
    return end().end().withEpochDimension();
  }

  @Override
  public IHierarchyBuilder withHierarchy(String name) {
    // Forwarded to the dimension builder returned by end(), so this hierarchy is registered before
    // the next one starts.
    return end().withHierarchy(name);
  }

  @Override
  public IWithHierarchyDescriptionBuilder withHierarchy(IAxisHierarchyDescription description) {
    return end().withHierarchy(description);
  }

  @Override
  public IAnalysisHierarchyBuilder withAnalysisHierarchy(String pluginKey) {
    return end().withAnalysisHierarchy(pluginKey);
  }

  @Override
  public IAnalysisHierarchyBuilder withAnalysisHierarchy(String hierarchyName, String pluginKey) {
    return end().withAnalysisHierarchy(hierarchyName, pluginKey);
  }

  @Override
  public IWithAnalysisHierarchyDescriptionBuilder withAnalysisHierarchy(IAnalysisHierarchyDescription description) {
    return end().withAnalysisHierarchy(description);
  }

  @Override
  public DelegatingBuildableHierarchyBuilder asDefaultHierarchy() {
    return new DelegatingBuildableHierarchyBuilder(
        delegate.asDefaultHierarchy(), levels);
  }

  @Override
  public ICanBuildHierarchyBuilder isVisible(boolean visible) {
    return new DelegatingBuildableHierarchyBuilder(delegate.isVisible(visible), levels);
  }

  /**
   * Called back by a finished level; returns a new builder with the same delegate and the list
   * returned by levels.add.
   */
  public DelegatingBuildableHierarchyBuilder addLevel(IAxisLevelDescription description) {
    return new DelegatingBuildableHierarchyBuilder(delegate, levels.add(description));
  }

  @Override
  public IActivePivotInstanceDescription build() {
    // The hierarchy and then its dimension are closed before building, so both are part of the
    // built description.
    return end().end().build();
  }

  @Override
  public ICanBuildCommonCubeDescription<IActivePivotInstanceDescription> withAggregationProcedures(Function<ICanBuildCommonCubeDescription.IAggregationProceduresBuilder, ICanBuildCommonCubeDescription.IAggregationProceduresBuilder> builderConsumer) {
    // Aggregation procedures are set on the cube builder reached after both finishes.
    return end().end().withAggregationProcedures(builderConsumer);
  }

  @Override
  public IBuildableAggregateProviderDescriptionBuilder.AggregateProviderBuilder<IActivePivotInstanceDescription> withAggregateProvider() {
    // Aggregate provider, executor, cache, measure, context value and filter settings need only
    // one end(), because the SimpleDimensionBuilder exposes them directly.
    return end().withAggregateProvider();
  }

  @Override
  public ICanBuildCubeDescription<IActivePivotInstanceDescription> withAggregateProvider(IAggregateProviderDefinition definition) {
    return end().withAggregateProvider(definition);
  }

  @Override
  public IPluginDescriptionBuilder<ICanBuildCubeDescription<IActivePivotInstanceDescription>> withDrillthroughExecutor() {
    return end().withDrillthroughExecutor();
  }

  @Override
  public IPluginDescriptionBuilder<ICanBuildCubeDescription<IActivePivotInstanceDescription>> withQueryExecutor() {
    return end().withQueryExecutor();
  }

  @Override
  public IPluginDescriptionBuilder<ICanBuildCubeDescription<IActivePivotInstanceDescription>> withAggregatesContinuousQueryEngine() {
    return end().withAggregatesContinuousQueryEngine();
  }

  @Override
  public IAggregatesCacheDescriptionCompleteBuilder.AggregatesCacheDescriptionBuilder<IActivePivotInstanceDescription> withAggregatesCache() {
    return end().withAggregatesCache();
  }

  @Override
  public ICanBuildCubeDescription<IActivePivotInstanceDescription> withoutAutoFactlessHierarchies() {
    return end().withoutAutoFactlessHierarchies();
  }

  @Override
  public ICanBuildCubeDescription<IActivePivotInstanceDescription> withDefaultMeasures(String... measures) {
    return end().withDefaultMeasures(measures);
  }

  @Override
  public IDataCubeDescriptionBuilder asDataCube() {
    return end().asDataCube();
  }

  @Override
  public ICanBuildCubeDescription<IActivePivotInstanceDescription> withSharedContextValue(IContextValue value) {
    return end().withSharedContextValue(value);
  }

  @Override
  public ICanBuildCubeDescription<IActivePivotInstanceDescription> withSharedContextValues(IContextValue... values) {
    return end().withSharedContextValues(values);
  }

  @Override
  public ICanStartBuildingMdxContext.IMdxContextBuilder<ICanBuildCubeDescription<IActivePivotInstanceDescription>> withSharedMdxContext() {
    return end().withSharedMdxContext();
  }

  @Override
  public ICanStartBuildingDrillthroughProperties.IDrillthroughPropertiesBuilder<ICanBuildCubeDescription<IActivePivotInstanceDescription>> withSharedDrillthroughProperties() {
    return end().withSharedDrillthroughProperties();
  }

  @Override
  public ICanStartBuildingSubCubeProperties.IEmptyBuilder<ICanBuildCubeDescription<IActivePivotInstanceDescription>> withSharedSubCubeProperties() {
    return end().withSharedSubCubeProperties();
  }

  @Override
  public ICanBuildCubeDescription<IActivePivotInstanceDescription> withFactFilter(ICondition condition) {
    // The fact filter goes to the dimension builder's withFilter method.
    return end().withFilter(condition);
  }

}
