/*
 * Wraps a SimpleBuildableLevelBuilder so a level can be configured in the fluent chain and then
 * finished into its hierarchy. Level settings return a new wrapper around the delegate's updated
 * builder, and the delegate itself holds all state. Calls that leave the level run endHierarchy().
 * endHierarchy() turns the delegate's fields into an AxisLevelDescription and passes it to the
 * parent DelegatingBuildableHierarchyBuilder through addLevel. The call is then forwarded to the
 * hierarchy builder that comes back, which closes the hierarchy and, where needed, its dimension
 * in turn. withLevel continues with a DelegatingFromStoreLevelBuilder instead, and
 * withMemberProperty hands back control only once a property info builder completes.
 */
package com.ixdaro.activepivot.core.impl.private_.builders.dimensions;

import com.ixdaro.activepivot.core.impl.api.description.impl.AxisLevelDescription;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAggregateProviderDefinition;
import com.ixdaro.activepivot.core.intf.api.description.IAnalysisHierarchyDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAxisHierarchyDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAxisLevelDescription;
import com.ixdaro.activepivot.core.intf.api.description.IComparatorDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.IAggregatesCacheDescriptionCompleteBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.IBuildableAggregateProviderDescriptionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanBuildCommonCubeDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanBuildCubeDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingDrillthroughProperties;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingMdxContext;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingSubCubeProperties;
import com.ixdaro.activepivot.core.intf.api.description.builder.IPluginDescriptionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.IAnalysisHierarchyBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.IBuildablePropertyInfoBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.ICanBeFactless;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.ICanStartBuildingDimensions;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.IDimensionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.IEpochDimensionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.IHierarchyBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.IWithAnalysisHierarchyDescriptionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.IWithHierarchyDescriptionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.distributed.IDataCubeDescriptionBuilder;
import com.ixdaro.tech.core.api.filtering.ICondition;
import com.ixdaro.tech.core.api.property.IPropertyInfo;

import java.util.function.Function;

/**
 * Level builder that delegates to a {@link SimpleBuildableLevelBuilder}.
 */
final class DelegatingCanBuildFromStoreLevelBuilder implements ICanBeFactless.CanBuildFromStoreLevelBuilder {

  /**
   * Supplies the level's name, selection field, type, formatter, properties, comparator, member
   * properties and parent hierarchy builder; these are read only when the level is finished.
   */
  protected final SimpleBuildableLevelBuilder delegate;

  public DelegatingCanBuildFromStoreLevelBuilder(SimpleBuildableLevelBuilder delegate) {
    this.delegate = delegate;
  }

  /**
   * Returns the delegate's own conversion; endHierarchy builds its description through
   * toAnalysisLevelDescription instead.
   */
  protected IAxisLevelDescription toAxisLevelDescription() {
    return delegate.toAxisLevelDescription();
  }

  /**
   * The parent's addLevel returns a new hierarchy builder holding the finished level after the
   * existing ones, and each leaving call continues on that returned builder rather than on
   * delegate.parent.
   */
  protected DelegatingBuildableHierarchyBuilder endHierarchy() {
    return delegate.parent.addLevel(toAnalysisLevelDescription());
  }

  /**
   * Creates the {@link IAxisLevelDescription} for the level being built.
   *
   * @return the constructed {@link IAxisLevelDescription}.
   */
  protected IAxisLevelDescription toAnalysisLevelDescription() {
    // Name and selection field are taken as they stand from the delegate.
    final IAxisLevelDescription desc =
        new AxisLevelDescription(delegate.name, delegate.selectionField);
    desc.setLevelType(delegate.type);
    desc.setSelectionField(delegate.selectionField);
    // Properties are set only when the delegate holds at least one, so an empty set leaves the
    // description's own default in place.
    if (delegate.properties.isNotEmpty()) {
      desc.setProperties(delegate.properties.toProperties());
    }
    desc.setFormatter(delegate.formatter);
    // Comparator and member properties are converted from their builder forms here, so the
    // description gets their state as of this call.
    desc.setComparator(delegate.comparator.toDescription());
    desc.setMemberProperties(delegate.memberProperties.toList());
    return desc;
  }

  @Override
  public ICanBeFactless.CanBuildFromStoreLevelBuilder withLevelProperty(String key, Object value) {
    // Each level setting wraps the delegate's returned builder in a new wrapper; this wrapper
    // keeps its final reference to the previous delegate.
    return new DelegatingCanBuildFromStoreLevelBuilder(delegate.withLevelProperty(key, value));
  }

  @Override
  public ICanBeFactless.CanBuildFromStoreLevelBuilder withFormatter(String formatter) {
    return new DelegatingCanBuildFromStoreLevelBuilder(delegate.withFormatter(formatter));
  }

  @Override
  public ICanBeFactless.FromStoreLevelBuilder withLevel(String name) {
    // Asks the delegate for a further level with a null selection field and continues with a
    // DelegatingFromStoreLevelBuilder, so the chain moves to the from-store level interface rather
    // than back to this one.
    return new DelegatingFromStoreLevelBuilder(delegate.withLevel(name, null));
  }

  @Override
  public IDimensionBuilder withDimension(String name) {
    // The level is added to its hierarchy first, and the hierarchy builder's withDimension then
    // closes the hierarchy and its dimension before starting the new one.
    return endHierarchy().withDimension(name);
  }

  @Override
  public ICanBuildCubeDescription<IActivePivotInstanceDescription> withDimensions(ICanStartBuildingDimensions.DimensionsAdder builderFunction) {
    return endHierarchy().withDimensions(builderFunction);
  }

  @Override
  public IEpochDimensionBuilder<IActivePivotInstanceDescription> withEpochDimension() {
    return endHierarchy().withEpochDimension();
  }

  @Override
  public IHierarchyBuilder withHierarchy(String name) {
    // This level is added to its hierarchy, and the hierarchy builder's withHierarchy then closes
    // that hierarchy into its dimension before the next hierarchy starts.
    return endHierarchy().withHierarchy(name);
  }

  @Override
  public IWithHierarchyDescriptionBuilder withHierarchy(IAxisHierarchyDescription description) {
    return endHierarchy().withHierarchy(description);
  }

  @Override
  public IAnalysisHierarchyBuilder withAnalysisHierarchy(String pluginKey) {
    // Analysis hierarchies follow the same path: finish the level, then let the hierarchy builder
    // close the hierarchy and forward.
    return endHierarchy().withAnalysisHierarchy(pluginKey);
  }

  @Override
  public IAnalysisHierarchyBuilder withAnalysisHierarchy(String hierarchyName, String pluginKey) {
    return endHierarchy().withAnalysisHierarchy(hierarchyName, pluginKey);
  }

  @Override
  public IWithAnalysisHierarchyDescriptionBuilder withAnalysisHierarchy(IAnalysisHierarchyDescription description) {
    return endHierarchy().withAnalysisHierarchy(description);
  }

  @Override
  public ICanBuildCommonCubeDescription<IActivePivotInstanceDescription> withAggregationProcedures(Function<ICanBuildCommonCubeDescription.IAggregationProceduresBuilder, ICanBuildCommonCubeDescription.IAggregationProceduresBuilder> builderConsumer) {
    // Cube-level calls finish the level first; the hierarchy builder then closes the hierarchy
    // and, for this call, its dimension before forwarding.
    return endHierarchy().withAggregationProcedures(builderConsumer);
  }

  @Override
  public IBuildableAggregateProviderDescriptionBuilder.AggregateProviderBuilder<IActivePivotInstanceDescription> withAggregateProvider() {
    // Aggregate provider, executor, cache and measure calls are forwarded after the level is
    // added; the hierarchy builder closes only the hierarchy for these.
    return endHierarchy().withAggregateProvider();
  }

  @Override
  public ICanBuildCubeDescription<IActivePivotInstanceDescription> withAggregateProvider(IAggregateProviderDefinition definition) {
    return endHierarchy().withAggregateProvider(definition);
  }

  @Override
  public IPluginDescriptionBuilder<ICanBuildCubeDescription<IActivePivotInstanceDescription>> withDrillthroughExecutor() {
    return endHierarchy().withDrillthroughExecutor();
  }

  @Override
  public IPluginDescriptionBuilder<ICanBuildCubeDescription<IActivePivotInstanceDescription>> withQueryExecutor() {
    return endHierarchy().withQueryExecutor();
  }

  @Override
  public IPluginDescriptionBuilder<ICanBuildCubeDescription<IActivePivotInstanceDescription>> withAggregatesContinuousQueryEngine() {
    return endHierarchy().withAggregatesContinuousQueryEngine();
  }

  @Override
  public IAggregatesCacheDescriptionCompleteBuilder.AggregatesCacheDescriptionBuilder<IActivePivotInstanceDescription> withAggregatesCache() {
    return endHierarchy().withAggregatesCache();
  }

  @Override
  public ICanBuildCubeDescription<IActivePivotInstanceDescription> withoutAutoFactlessHierarchies() {
    return endHierarchy().withoutAutoFactlessHierarchies();
  }

  @Override
  public ICanBuildCubeDescription<IActivePivotInstanceDescription> withDefaultMeasures(String... measures) {
    return endHierarchy().withDefaultMeasures(measures);
  }

  @Override
  public IDataCubeDescriptionBuilder asDataCube() {
    return endHierarchy().asDataCube();
  }

  @Override
  public IActivePivotInstanceDescription build() {
    // Level, hierarchy and dimension are finished in that order before the cube is built, so this
    // level appears in the result.
    return endHierarchy().build();
  }

  @Override
  public ICanBuildCubeDescription<IActivePivotInstanceDescription> withSharedContextValue(IContextValue value) {
    // Shared context values, MDX context, drillthrough and sub-cube properties follow the same
    // path: level first, then the hierarchy builder forwards after closing the hierarchy.
    return endHierarchy().withSharedContextValue(value);
  }

  @Override
  public ICanBuildCubeDescription<IActivePivotInstanceDescription> withSharedContextValues(IContextValue... values) {
    return endHierarchy().withSharedContextValues(values);
  }

  @Override
  public ICanStartBuildingMdxContext.IMdxContextBuilder<ICanBuildCubeDescription<IActivePivotInstanceDescription>> withSharedMdxContext() {
    return endHierarchy().withSharedMdxContext();
  }

  @Override
  public ICanStartBuildingDrillthroughProperties.IDrillthroughPropertiesBuilder<ICanBuildCubeDescription<IActivePivotInstanceDescription>> withSharedDrillthroughProperties() {
    return endHierarchy().withSharedDrillthroughProperties();
  }

  @Override
  public ICanStartBuildingSubCubeProperties.IEmptyBuilder<ICanBuildCubeDescription<IActivePivotInstanceDescription>> withSharedSubCubeProperties() {
    return endHierarchy().withSharedSubCubeProperties();
  }

  @Override
  public ICanBuildCubeDescription<IActivePivotInstanceDescription> withFactFilter(ICondition condition) {
    // Goes to the hierarchy builder's withFactFilter, which ends up calling withFilter on the
    // dimension builder.
    return endHierarchy().withFactFilter(condition);
  }

  @Override
  public ICanBeFactless.CanBuildFromStoreLevelBuilder withComparator(IComparatorDescription comparator) {
    // Comparator settings, including first and last objects, are applied to the delegate's
    // comparator builder and wrapped again, so they take effect only when
    // toAnalysisLevelDescription converts that builder.
    return new DelegatingCanBuildFromStoreLevelBuilder(delegate.withComparator(comparator));
  }

  @Override
  public ICanBeFactless.CanBuildFromStoreLevelBuilder withComparator(String pluginKey) {
    return new DelegatingCanBuildFromStoreLevelBuilder(delegate.withComparator(pluginKey));
  }

  @Override
  public ICanBeFactless.CanBuildFromStoreLevelBuilder withFirstObjects(Object... firstObject) {
    return new DelegatingCanBuildFromStoreLevelBuilder(delegate.withFirstObjects(firstObject));
  }

  @Override
  public ICanBeFactless.CanBuildFromStoreLevelBuilder withLastObjects(Object... lastObjects) {
    return new DelegatingCanBuildFromStoreLevelBuilder(delegate.withLastObjects(lastObjects));
  }

  @Override
  public ICanBeFactless.CanBuildFromStoreLevelBuilder withType(ILevelInfo.LevelType type) {
    // The level type is read back into the description by setLevelType when the level is finished.
    return new DelegatingCanBuildFromStoreLevelBuilder(delegate.withType(type));
  }

  @Override
  public ICanBeFactless.CanBuildFromStoreLevelBuilder withMemberProperties(IPropertyInfo... properties) {
    // Member properties given here end up in the list converted by memberProperties.toList at
    // finish time.
    return new DelegatingCanBuildFromStoreLevelBuilder(delegate.withMemberProperties(properties));
  }

  @Override
  public IBuildablePropertyInfoBuilder.IPropertyInfoBuilder<ICanBeFactless.CanBuildFromStoreLevelBuilder> withMemberProperty() {
    // Returns a property info builder whose completion callback adds the finished IPropertyInfo to
    // this wrapper's delegate and wraps the result, so the chain resumes at the level only after
    // the property is complete.
    return new ResultConsumerPropertyInfoBuilder<>(
        pi -> new DelegatingCanBuildFromStoreLevelBuilder(delegate.addMemberProperty(pi)));
  }

}
