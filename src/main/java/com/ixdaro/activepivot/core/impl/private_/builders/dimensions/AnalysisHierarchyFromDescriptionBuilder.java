/*
 * Lets a dimension being built accept a complete analysis hierarchy description, optionally
 * together with an aggregation procedure. The hierarchy is added to the parent
 * SimpleDimensionBuilder only by end(), which checks the plugin implementation behind the
 * description and then calls addHierarchy. Every forwarding method calls end() first: once to
 * continue on the dimension builder, or twice to continue on the cube builder, so any next step
 * commits this hierarchy. withAggregationProcedure goes through
 * AnalysisAggregationProcedureBuilder, whose result comes back as a new instance of this class
 * that carries the procedure.
 */
package com.ixdaro.activepivot.core.impl.private_.builders.dimensions;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAnalysisHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.DescriptionException;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAggregateProviderDefinition;
import com.ixdaro.activepivot.core.intf.api.description.IAnalysisAggregationProcedureDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAnalysisHierarchyDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAxisHierarchyDescription;
import com.ixdaro.activepivot.core.intf.api.description.IHierarchyDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.IAggregatesCacheDescriptionCompleteBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.IAggregationProcedureBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.IBuildableAggregateProviderDescriptionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanBuildCommonCubeDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanBuildCubeDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingDrillthroughProperties;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingMdxContext;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingSubCubeProperties;
import com.ixdaro.activepivot.core.intf.api.description.builder.IPluginDescriptionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.IAnalysisHierarchyBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.ICanStartBuildingDimensions;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.IDimensionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.IEpochDimensionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.IHierarchyBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.IWithAnalysisHierarchyDescriptionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.IWithHierarchyDescriptionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.distributed.IDataCubeDescriptionBuilder;
import com.ixdaro.tech.core.api.filtering.ICondition;
import com.ixdaro.tech.core.api.registry.Registry;

import java.util.function.Function;

public class AnalysisHierarchyFromDescriptionBuilder implements IWithAnalysisHierarchyDescriptionBuilder {

  /**
   * Dimension builder that receives the hierarchy in end(); its name also serves as the dimension
   * part of the handled-hierarchy identifier.
   */
  protected final SimpleDimensionBuilder parent;
  protected final IAnalysisHierarchyDescription desc;
  /**
   * Null when no aggregation procedure was configured; it is passed to addHierarchy as it is.
   */
  protected final IAnalysisAggregationProcedureDescription aggregationProcedureDescription;

  protected AnalysisHierarchyFromDescriptionBuilder(final SimpleDimensionBuilder parent,
                                                    final IAnalysisHierarchyDescription desc,
                                                    final IAnalysisAggregationProcedureDescription aggregationProcedureDescription) {
    this.parent = parent;
    this.desc = desc;
    this.aggregationProcedureDescription = aggregationProcedureDescription;
  }

  /**
   * Public entry point used when no aggregation procedure is attached yet.
   */
  public AnalysisHierarchyFromDescriptionBuilder(final SimpleDimensionBuilder parent,
                                                 final IAnalysisHierarchyDescription desc) {
    this.parent = parent;
    this.desc = desc;
    this.aggregationProcedureDescription = null;
  }

  /**
   * Returns the description unchanged once the check passes; because both end() and
   * withAggregationProcedure call it, the check can throw at either point.
   */
  private IHierarchyDescription buildDescription() {
    final String pluginKey = this.desc.getPluginKey();
    try {
      // The legacy class is looked up by name, so the check needs no compile-time dependency on
      // it; if the class cannot be loaded, the catch below skips the check.
      final Class<?> aAnalysisHierarchyClass = Class.forName("com.quartetfs.biz.pivot.cube.hierarchy.axis.impl.AAnalysisHierarchy");
      // Resolves the implementation class registered under IAnalysisHierarchy for the
      // description's plugin key.
      final Class<?> hierarchyClass = Registry.getExtendedPluginValue(IAnalysisHierarchy.class, pluginKey)
          .getImplementationClass();
      // True when the hierarchy class is the legacy class or one of its subclasses; such a
      // hierarchy is rejected with a DescriptionException that names the hierarchy and its plugin
      // key.
      if (aAnalysisHierarchyClass.isAssignableFrom(hierarchyClass)) {
        throw new DescriptionException(String.format(
            "Giving the full hierarchy description is only compatible with analysis hierarchies extending AAnalysisHierarchyV2. This is not the case for %s with plugin key %s.",
            this.desc.getName(),
            pluginKey));
      }
    } catch (final ClassNotFoundException e) {
      // Legacy hierarchy class not on the classpath: nothing to check.
    }
    return this.desc;

  }

  /**
   * Sets the plugin key and makes the procedure handle only this hierarchy, identified by the
   * parent dimension's name and the description's name; for example, dimension Time with a
   * hierarchy named Buckets gives HierarchyIdentifier(Time, Buckets).
   */
  @Override
  public IAggregationProcedureBuilder.IWithAggregationProcedure<IWithAnalysisHierarchyDescriptionBuilder> withAggregationProcedure(final String pluginKey) {
    // When the procedure builder ends, this consumer creates a new instance with the same parent
    // and description plus the finished procedure, so the chain resumes on this class.
    return new AnalysisAggregationProcedureBuilder<IWithAnalysisHierarchyDescriptionBuilder>(description -> {
      return new AnalysisHierarchyFromDescriptionBuilder(this.parent, this.desc, description);
    })
        .withAggregationProcedure(pluginKey)
        .handlingHierarchies(new HierarchyIdentifier(
            this.parent.name,
            buildDescription().getName()));
  }

  protected SimpleDimensionBuilder end() {
    // addHierarchy returns the dimension builder, so methods that need the cube builder call end()
    // again on that result.
    return this.parent.addHierarchy(buildDescription(), this.aggregationProcedureDescription);
  }

  @Override
  public IActivePivotInstanceDescription build() {
    // The first end returns to the dimension and the second to the cube builder.
    return end().end().build();
  }

  @Override
  public ICanBuildCommonCubeDescription<IActivePivotInstanceDescription> withAggregationProcedures(final Function<ICanBuildCommonCubeDescription.IAggregationProceduresBuilder, ICanBuildCommonCubeDescription.IAggregationProceduresBuilder> builderConsumer) {
    // Aggregation procedures are set on the cube builder, so both the hierarchy and the dimension
    // are closed.
    return end().end().withAggregationProcedures(builderConsumer);
  }

  @Override
  public IBuildableAggregateProviderDescriptionBuilder.AggregateProviderBuilder<IActivePivotInstanceDescription> withAggregateProvider() {
    // A single end() is enough here, because the call is made on the dimension builder, which
    // offers this method as well.
    return end().withAggregateProvider();
  }

  @Override
  public ICanBuildCubeDescription<IActivePivotInstanceDescription> withAggregateProvider(final IAggregateProviderDefinition definition) {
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
  public ICanBuildCubeDescription<IActivePivotInstanceDescription> withDefaultMeasures(final String... measures) {
    return end().withDefaultMeasures(measures);
  }

  @Override
  public IDataCubeDescriptionBuilder asDataCube() {
    return end().asDataCube();
  }

  @Override
  public ICanBuildCubeDescription<IActivePivotInstanceDescription> withSharedContextValue(final IContextValue value) {
    return end().withSharedContextValue(value);
  }

  @Override
  public ICanBuildCubeDescription<IActivePivotInstanceDescription> withSharedContextValues(final IContextValue... values) {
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
  public ICanBuildCubeDescription<IActivePivotInstanceDescription> withFactFilter(final ICondition condition) {
    // The fact filter is forwarded to the dimension builder's withFilter.
    return end().withFilter(condition);
  }

  @Override
  public IDimensionBuilder withDimension(final String name) {
    // A new dimension starts from the cube builder, so the current dimension is closed too.
    return end().end().withDimension(name);
  }

  @Override
  public ICanBuildCubeDescription<IActivePivotInstanceDescription> withDimensions(final ICanStartBuildingDimensions.DimensionsAdder adder) {
    return end().end().withDimensions(adder);
  }

  @Override
  public IEpochDimensionBuilder<IActivePivotInstanceDescription> withEpochDimension() {
    // The epoch dimension is also added at cube level, so both levels are closed first.
    return end().end().withEpochDimension();
  }

  @Override
  public IHierarchyBuilder withHierarchy(final String name) {
    // A sibling hierarchy goes into the same dimension, so only this hierarchy is committed before
    // the call.
    return end().withHierarchy(name);
  }

  @Override
  public IWithHierarchyDescriptionBuilder withHierarchy(final IAxisHierarchyDescription description) {
    return end().withHierarchy(description);
  }

  @Override public IAnalysisHierarchyBuilder withAnalysisHierarchy(String pluginKey) {
    return end().withAnalysisHierarchy(pluginKey);
  }

  @Override public IAnalysisHierarchyBuilder withAnalysisHierarchy(String hierarchyName, String pluginKey) {
    return end().withAnalysisHierarchy(hierarchyName, pluginKey);
  }

  @Override public IWithAnalysisHierarchyDescriptionBuilder withAnalysisHierarchy(IAnalysisHierarchyDescription desc) {
    // The parameter desc shadows the field; the new description reaches the dimension builder only
    // after this hierarchy has been committed.
    return end().withAnalysisHierarchy(desc);
  }
}
