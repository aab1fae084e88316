/*
 * Builds a calculated drillthrough column description through chained steps. Each with* method
 * returns a new builder that carries every stored value plus the one it changes, while the builder
 * it was called on keeps its own final fields and can still be branched from. build() and end()
 * both assemble a fresh description from the stored values. end() also hands that description to
 * the result consumer and returns what the consumer gives back, so the chain continues on the
 * parent.
 */
package com.ixdaro.activepivot.core.impl.private_.definitions.builder.impl;

import com.ixdaro.activepivot.core.impl.api.description.impl.CalculatedDrillthroughColumnDescription;
import com.ixdaro.activepivot.core.intf.api.contextvalues.drillthrough.ICalculatedDrillthroughColumnDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingCalculatedDrillthroughColumnDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingCalculatedDrillthroughColumnDescription.IBuilderWithName;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingCalculatedDrillthroughColumnDescription.ICalculatedDrillthroughColumnDescriptionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingCalculatedDrillthroughColumnDescription.ICanBuild;
import com.ixdaro.tech.core.internal.collections.ImmutableMap;
import com.ixdaro.tech.core.internal.collections.impl.Empty;
import com.ixdaro.tech.core.internal.util.StringUtil;

import java.util.function.Function;

/**
 * Implementation of {@link ICanStartBuildingCalculatedDrillthroughColumnDescription} and related
 * sub-interfaces.
 *
 * @param <ParentT> Type of the parent object, it depends on the relevant context from the enclosing
 *                  definition.
 */
public final class ResultConsumerCalculatedDrillthroughColumnDescriptionBuilder<ParentT>
    implements
    ICalculatedDrillthroughColumnDescriptionBuilder<ParentT>, IBuilderWithName<ParentT>,
    ICanBuild<ParentT> {

  /**
   * end() applies this function to the finished description, and its return value, not the
   * description, is what end() hands back.
   */
  protected final Function<ICalculatedDrillthroughColumnDescription, ParentT> resultConsumer;

  /**
   * Name, plugin key and joined underlying fields stay null until their with* step sets them, and
   * they reach the description as they are, null included.
   */
  protected final String name;
  protected final String pluginKey;
  protected final String underlyingFields;
  /**
   * Must not be null, because building calls toProperties() on it and withProperty calls put on
   * it.
   */
  protected final ImmutableMap<String, String> properties;

  /**
   * Constructor.
   *
   * @param resultConsumer Function receiving the constructed ICalculatedDrillthroughColumnDescription.
   */
  public ResultConsumerCalculatedDrillthroughColumnDescriptionBuilder(
      final Function<ICalculatedDrillthroughColumnDescription, ParentT> resultConsumer) {
    // Starts with an empty property map rather than null, so withProperty has a map to put into
    // and building with no property set still works.
    this(resultConsumer, null, null, null, Empty.map());
  }

  /**
   * Constructor.
   *
   * @param resultConsumer Function receiving the constructed calculated drillthrough column.
   * @param name           Column unique identifier.
   * @param pluginKey      Plugin to use to compute the value
   * @param underlyingFields  Underlying fields of the column.
   * @param properties     Additional properties.
   */
  public ResultConsumerCalculatedDrillthroughColumnDescriptionBuilder(
      final Function<ICalculatedDrillthroughColumnDescription, ParentT> resultConsumer,
      final String name,
      final String pluginKey,
      final String underlyingFields,
      final ImmutableMap<String, String> properties) {
    this.resultConsumer = resultConsumer;

    this.name = name;
    this.pluginKey = pluginKey;
    this.underlyingFields = underlyingFields;
    this.properties = properties;
  }

  /**
   * Called by both build() and end(). Each call creates a separate description and converts the
   * properties again, so calling both yields two distinct objects with equal values.
   */
  protected ICalculatedDrillthroughColumnDescription toDrillthroughColumnDescription() {
    final CalculatedDrillthroughColumnDescription desc = new CalculatedDrillthroughColumnDescription();
    desc.setName(this.name);
    desc.setPluginKey(this.pluginKey);
    desc.setUnderlyingFields(this.underlyingFields);
    desc.setProperties(this.properties.toProperties());
    return desc;
  }

  // region ICanBuild
  
  @Override
  public ICalculatedDrillthroughColumnDescription build() {
    return toDrillthroughColumnDescription();
  }

  @Override
  public ParentT end() {
    // The consumer's result is passed through unchanged, so whatever the consumer returns, null
    // included, is what the caller receives.
    return this.resultConsumer.apply(toDrillthroughColumnDescription());
  }

  // endregion

  @Override
  public IBuilderWithName<ParentT> withName(final String name) {
    // Only the name changes; the narrower IBuilderWithName return type limits what the caller can
    // chain next to that interface's methods.
    return new ResultConsumerCalculatedDrillthroughColumnDescriptionBuilder<>(
        this.resultConsumer, name, this.pluginKey, this.underlyingFields, this.properties);
  }

  @Override
  public ICanBuild<ParentT> withPluginKey(final String pluginKey) {
    return new ResultConsumerCalculatedDrillthroughColumnDescriptionBuilder<>(
        this.resultConsumer, this.name, pluginKey, this.underlyingFields, this.properties);
  }

  /**
   * Each call replaces the stored joined string rather than appending to it, so calling it with
   * "a" and then with "b" keeps only b. If the join rejects a field, no new builder is made and
   * this one is left as it was.
   */
  @Override
  public ICanBuild<ParentT> withUnderlyingFields(final String... fields) throws IllegalArgumentException {
    // A comma is the separator of the joined fields, so a field name must not contain one.
    String underlyingFields = StringUtil.join(
      f -> "The underlying field '" + f + "' should not contain a comma in its name since this is the separator.",
      ",", 
      fields
    );
    return new ResultConsumerCalculatedDrillthroughColumnDescriptionBuilder<>(
      this.resultConsumer, this.name, this.pluginKey, underlyingFields, this.properties
    );
  }

  @Override
  public ICanBuild<ParentT> withProperty(final String key, final String value) {
    // The new builder gets the map returned by put, while this builder's field still references
    // the map it held before.
    return new ResultConsumerCalculatedDrillthroughColumnDescriptionBuilder<>(
        this.resultConsumer, this.name, this.pluginKey, this.underlyingFields, this.properties.put(key, value));
  }

}
