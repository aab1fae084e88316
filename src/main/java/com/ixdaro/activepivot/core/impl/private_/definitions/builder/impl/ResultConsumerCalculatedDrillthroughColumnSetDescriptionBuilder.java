/*
 * Builds a calculated drillthrough column set description from a plugin key and properties.
 * withPluginKey and withProperty each return a new builder holding the changed value, and the
 * builder they are called on keeps its final fields. build() creates a new description on every
 * call. end() creates one too and returns the consumer's result for it, so chaining resumes on the
 * parent.
 */
package com.ixdaro.activepivot.core.impl.private_.definitions.builder.impl;

import com.ixdaro.activepivot.core.impl.api.description.impl.CalculatedDrillthroughColumnSetDescription;
import com.ixdaro.activepivot.core.intf.api.contextvalues.drillthrough.ICalculatedDrillthroughColumnSetDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingCalculatedDrillthroughColumnSetDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingCalculatedDrillthroughColumnSetDescription.ICalculatedDrillthroughColumnSetDescriptionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingCalculatedDrillthroughColumnSetDescription.ICanBuild;
import com.ixdaro.tech.core.internal.collections.ImmutableMap;
import com.ixdaro.tech.core.internal.collections.impl.Empty;

import java.util.function.Function;

/**
 * Implementation of {@link ICanStartBuildingCalculatedDrillthroughColumnSetDescription} and related
 * sub-interfaces.
 *
 * @param <ParentT> Type of the parent object, it depends on the relevant context from the enclosing
 *                  definition.
 */
public final class ResultConsumerCalculatedDrillthroughColumnSetDescriptionBuilder<ParentT>
    implements
    ICalculatedDrillthroughColumnSetDescriptionBuilder<ParentT>, ICanBuild<ParentT> {

  /**
   * end() returns whatever this function produces from the description, not the description
   * itself.
   */
  protected final Function<ICalculatedDrillthroughColumnSetDescription, ParentT> resultConsumer;

  /**
   * Null until withPluginKey is called, and passed to the description unchanged.
   */
  protected final String pluginKey;
  /**
   * Must not be null, since building calls toProperties() on it.
   */
  protected final ImmutableMap<String, String> properties;

  /**
   * Constructor.
   *
   * @param resultConsumer Function receiving the constructed ICalculatedDrillthroughColumnSetDescription.
   */
  public ResultConsumerCalculatedDrillthroughColumnSetDescriptionBuilder(
      final Function<ICalculatedDrillthroughColumnSetDescription, ParentT> resultConsumer) {
    // A set built straight from this constructor has a null plugin key and no properties.
    this(resultConsumer, null, Empty.map());
  }

  /**
   * Constructor.
   *
   * @param resultConsumer Function receiving the constructed calculated drillthrough column set.
   * @param pluginKey Plugin to use to compute the values
   * @param properties Additional properties to be passed to the plugin
   */
  public ResultConsumerCalculatedDrillthroughColumnSetDescriptionBuilder(
      final Function<ICalculatedDrillthroughColumnSetDescription, ParentT> resultConsumer,
      final String pluginKey,
      final ImmutableMap<String, String> properties) {
    this.resultConsumer = resultConsumer;

    this.pluginKey = pluginKey;
    this.properties = properties;
  }

  /**
   * Shared by build() and end(); each call converts the map again and returns a new object, so
   * separate calls never share a description instance.
   */
  protected ICalculatedDrillthroughColumnSetDescription toCalculatedDrillthroughColumnSetDescription() {
    final CalculatedDrillthroughColumnSetDescription desc = new CalculatedDrillthroughColumnSetDescription();
    desc.setPluginKey(this.pluginKey);
    desc.setProperties(this.properties.toProperties());
    return desc;
  }

  // region ICanBuild
  
  @Override
  public ICalculatedDrillthroughColumnSetDescription build() {
    return toCalculatedDrillthroughColumnSetDescription();
  }

  @Override
  public ParentT end() {
    return this.resultConsumer.apply(toCalculatedDrillthroughColumnSetDescription());
  }

  // endregion

  @Override
  public ICanBuild<ParentT> withPluginKey(final String pluginKey) {
    // A second call replaces the earlier key, and the properties carry over as they are.
    return new ResultConsumerCalculatedDrillthroughColumnSetDescriptionBuilder<>(
        this.resultConsumer, pluginKey, this.properties);
  }

  @Override
  public ICanBuild<ParentT> withProperty(final String key, final String value) {
    // The new builder receives the map returned by put, while this builder keeps its earlier map
    // reference.
    return new ResultConsumerCalculatedDrillthroughColumnSetDescriptionBuilder<>(
        this.resultConsumer, this.pluginKey, this.properties.put(key, value));
  }

}
