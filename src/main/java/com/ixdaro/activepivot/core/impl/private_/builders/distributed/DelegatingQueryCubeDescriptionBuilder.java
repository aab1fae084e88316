/*
 * Wraps a general cube description builder so that a query cube's description, whose result type
 * is the distributed instance description, can be given a cluster definition and string
 * properties. The query-specific steps do not change the wrapped builder in place. Each one
 * registers a result-consumer step through withResultConsumer and wraps whatever that returns in a
 * fresh instance, so earlier builders in a chain keep their own state. All other steps go straight
 * to the wrapped builder, and build returns what that builder builds.
 */
package com.ixdaro.activepivot.core.impl.private_.builders.distributed;

import com.ixdaro.activepivot.core.impl.internal.builders.SimpleCubeDescriptionBuilder;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.description.IDistributedActivePivotInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.description.IQueryClusterDefinition;
import com.ixdaro.activepivot.core.intf.api.description.builder.IAggregatesCacheDescriptionCompleteBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanBuildCommonCubeDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanBuildCubeDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingDrillthroughProperties;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingMdxContext;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingSubCubeProperties;
import com.ixdaro.activepivot.core.intf.api.description.builder.IPluginDescriptionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.IEpochDimensionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.distributed.ICanBuildQueryCubeDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.distributed.IClusterDefinitionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.distributed.IQueryCubeDescriptionBuilder;
import com.ixdaro.tech.core.internal.collections.impl.Empty;

import java.util.Properties;
import java.util.function.Function;

public final class DelegatingQueryCubeDescriptionBuilder
    implements
    IQueryCubeDescriptionBuilder,
    ICanBuildQueryCubeDescription {

  /**
   * The wrapped builder that carries every step registered so far; the query-specific methods
   * below extend it only through withResultConsumer.
   */
  protected final SimpleCubeDescriptionBuilder<IDistributedActivePivotInstanceDescription> delegate;

  public DelegatingQueryCubeDescriptionBuilder(
      final SimpleCubeDescriptionBuilder<IDistributedActivePivotInstanceDescription> delegate) {
    this.delegate = delegate;
  }

  /**
   * Takes a finished query cluster definition and adds a consumer step that stores it on the
   * description. The lambda returns the same description object, so the description is changed in
   * place rather than copied.
   */
  protected DelegatingQueryCubeDescriptionBuilder withClusterDefinition(final IQueryClusterDefinition newQueryClusterDefinition) {
    return new DelegatingQueryCubeDescriptionBuilder(
        this.delegate.withResultConsumer(d -> {
          d.setClusterDefinition(newQueryClusterDefinition);
          return d;
        })
    );
  }

  @Override
  public IClusterDefinitionBuilder.IQueryClusterDescriptionBuilder withClusterDefinition() {
    // The sub-builder starts from an empty application list and a fresh base cluster builder, and
    // keeps this instance as its parent.
    return new DelegatingQueryClusterDescriptionBuilder(
        this,
        new BaseClusterDescriptionBuilder(),
        Empty.list()
    );
  }

  @Override
  public IQueryCubeDescriptionBuilder withProperty(final String key, final String value) {
    return new DelegatingQueryCubeDescriptionBuilder(
        this.delegate.withResultConsumer(d -> {
          // The description may not carry a Properties object yet, so one is created and attached
          // on first use. setProperty replaces any value already stored under the same key, so
          // withProperty("a", "1") followed by withProperty("a", "2") leaves a single entry for
          // "a".
          Properties properties = d.getProperties();
          if (properties == null) {
            properties = new Properties();
            d.setProperties(properties);
          }
          properties.setProperty(key, value);
          return d;
        })
    );
  }

  /**
   * From here on each step is forwarded unchanged. The returned object is the wrapped builder's
   * own type, so calls chained after it go straight to that builder instead of through this
   * wrapper.
   */
  @Override
  public ICanBuildCommonCubeDescription<IDistributedActivePivotInstanceDescription> withAggregationProcedures(
      final Function<ICanBuildCommonCubeDescription.IAggregationProceduresBuilder, ICanBuildCommonCubeDescription.IAggregationProceduresBuilder> builderConsumer) {
    return this.delegate.withAggregationProcedures(builderConsumer);
  }

  @Override
  public IEpochDimensionBuilder<IDistributedActivePivotInstanceDescription> withEpochDimension() {
    return this.delegate.withEpochDimension();
  }

  @Override
  public ICanBuildCubeDescription<IDistributedActivePivotInstanceDescription> withSharedContextValue(
      final IContextValue value) {
    return this.delegate.withSharedContextValue(value);
  }

  @Override
  public ICanBuildCubeDescription<IDistributedActivePivotInstanceDescription> withSharedContextValues(
      final IContextValue... values) {
    return this.delegate.withSharedContextValues(values);
  }

  @Override
  public ICanStartBuildingMdxContext.IMdxContextBuilder<ICanBuildCubeDescription<IDistributedActivePivotInstanceDescription>> withSharedMdxContext() {
    return this.delegate.withSharedMdxContext();
  }

  @Override
  public ICanStartBuildingDrillthroughProperties.IDrillthroughPropertiesBuilder<ICanBuildCubeDescription<IDistributedActivePivotInstanceDescription>> withSharedDrillthroughProperties() {
    return this.delegate.withSharedDrillthroughProperties();
  }

  @Override
  public ICanStartBuildingSubCubeProperties.IEmptyBuilder<ICanBuildCubeDescription<IDistributedActivePivotInstanceDescription>> withSharedSubCubeProperties() {
    return this.delegate.withSharedSubCubeProperties();
  }

  @Override
  public IPluginDescriptionBuilder<ICanBuildCubeDescription<IDistributedActivePivotInstanceDescription>> withDrillthroughExecutor() {
    return this.delegate.withDrillthroughExecutor();
  }

  @Override
  public IPluginDescriptionBuilder<ICanBuildCubeDescription<IDistributedActivePivotInstanceDescription>> withQueryExecutor() {
    return this.delegate.withQueryExecutor();
  }

  @Override
  public IPluginDescriptionBuilder<ICanBuildCubeDescription<IDistributedActivePivotInstanceDescription>> withAggregatesContinuousQueryEngine() {
    return this.delegate.withAggregatesContinuousQueryEngine();
  }

  @Override
  public IAggregatesCacheDescriptionCompleteBuilder.AggregatesCacheDescriptionBuilder<IDistributedActivePivotInstanceDescription> withAggregatesCache() {
    return this.delegate.withAggregatesCache();
  }

  @Override
  public ICanBuildCubeDescription<IDistributedActivePivotInstanceDescription> withDefaultMeasures(
      final String... defaultMeasures) {
    return this.delegate.withDefaultMeasures(defaultMeasures);
  }

  /**
   * Builds from the wrapped builder, which by then carries the steps registered above through
   * withResultConsumer.
   */
  @Override
  public IDistributedActivePivotInstanceDescription build() {
    return this.delegate.build();
  }
}
