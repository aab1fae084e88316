/*
 * Builds one pre-aggregated measure description step by step, where each setter returns a new
 * builder. The builder carries the field, the aggregation function, the properties and a
 * BaseMeasureBuilder that holds the settings common to all measures. Nothing is emitted until one
 * of the methods that starts another measure, a dimension or a query cube is called. That method
 * first runs end(), which turns the collected values into an AggregatedMeasureDescription and
 * passes it to the result function. It then makes its own call on the object that function
 * returns, so moving to any next step commits the current measure.
 */
package com.ixdaro.activepivot.core.impl.private_.builders;

import com.ixdaro.activepivot.core.impl.api.description.impl.AggregatedMeasureDescription;
import com.ixdaro.activepivot.core.intf.api.copper.ICopperContext;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAggregatedMeasureDescription;
import com.ixdaro.activepivot.core.intf.api.description.IBasicAggregatedMeasureDescription;
import com.ixdaro.activepivot.core.intf.api.description.IPostProcessorDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanBuildCubeDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingMeasures;
import com.ixdaro.activepivot.core.intf.api.description.builder.IHasAtLeastOneMeasure;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.ICanStartBuildingDimensions;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.IDimensionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.distributed.IQueryCubeDescriptionBuilder;

import java.util.Properties;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Builder for {@link IAggregatedMeasureDescription aggregated measures}.
 */
public final class SimplePreAggregatedMeasureBuilder
    implements
    ICanStartBuildingMeasures.IPreAggregatedMeasureBuilder,
    ICanStartBuildingMeasures.IPreAggregatedMeasureBuilderWithField,
    ICanStartBuildingMeasures.ICanBuildPreAggregatedMeasureBuilder {
  /** Receives the built measure description. */
  protected final Function<
                           IAggregatedMeasureDescription,
                           IHasAtLeastOneMeasure> resultConsumer;
  /** The common measure parameters. */
  protected final BaseMeasureBuilder base;
  /** The name of the underlying field. */
  protected final String field;
  /** The name of the aggregation function. */
  protected final String aggregationFunction;
  /** The properties. */
  protected final Properties properties;

  /**
   * Constructor for a new aggregated {@link IMeasureDescription measure}.
   *
   * @param resultConsumer A consumer for the created {@link IAggregatedMeasureDescription aggregated measure} description.
   */
  public SimplePreAggregatedMeasureBuilder(final Function<
                                               IAggregatedMeasureDescription,
                                               IHasAtLeastOneMeasure> resultConsumer) {
    // Starts with no field, aggregation function or properties, and with a base created from a
    // null argument; these stay null in the description unless withField, withAggregationFunction
    // or withProperty set them.
    this(resultConsumer, new BaseMeasureBuilder(null), null, null, null);
  }

  /** Constructor. */
  public SimplePreAggregatedMeasureBuilder(
      final Function<
          IAggregatedMeasureDescription,
          IHasAtLeastOneMeasure> resultConsumer,
      final BaseMeasureBuilder base,
      final String field,
      final String aggregationFunction,
      final Properties properties) {
    // Values are stored as given, with no null checks; toDescription later copies each of them
    // into the description unchanged.
    this.resultConsumer = resultConsumer;
    this.base = base;
    this.field = field;
    this.aggregationFunction = aggregationFunction;
    this.properties = properties;
  }

  /**
   * Clones this builder and changes its {@link #base}.
   *
   * @param newBase The base for the resulting builder.
   * @return The new builder.
   */
  protected SimplePreAggregatedMeasureBuilder withBase(final BaseMeasureBuilder newBase) {
    // Copies every value except the base, so the settings from isVisible, withinFolder,
    // withMeasureGroups, withFormatter and withName all pass through here.
    return new SimplePreAggregatedMeasureBuilder(
        this.resultConsumer,
        newBase,
        this.field,
        this.aggregationFunction,
        this.properties);
  }

  /** Generates the {@link IAggregatedMeasureDescription} for the resulting measure. */
  protected IAggregatedMeasureDescription toDescription() {
    final AggregatedMeasureDescription result = new AggregatedMeasureDescription();
    // The common measure settings are applied first; the field, aggregation and properties
    // specific to this measure are then set on the same description object.
    this.base.applyParametersToMeasureDescription(result);

    result.setFieldName(this.field);
    result.setPreProcessedAggregation(this.aggregationFunction);
    result.setProperties(this.properties);
    return result;
  }

  /** {@inheritDoc} */
  @Override
  public ICanStartBuildingMeasures.IPreAggregatedMeasureBuilderWithField withField(final String field) {
    // Replaces only the field and keeps every other value, so calling it again simply overrides
    // the earlier field.
    return new SimplePreAggregatedMeasureBuilder(
        this.resultConsumer,
        this.base,
        field,
        this.aggregationFunction,
        this.properties);
  }

  /** {@inheritDoc} */
  @Override
  public ICanStartBuildingMeasures.ICanBuildPreAggregatedMeasureBuilder withAggregationFunction(final String aggregationFunctionPluginKey) {
    return new SimplePreAggregatedMeasureBuilder(
        this.resultConsumer,
        this.base,
        this.field,
        aggregationFunctionPluginKey,
        this.properties);
  }

  /** {@inheritDoc} */
  @Override
  public ICanStartBuildingMeasures.ICanBuildPreAggregatedMeasureBuilder withProperty(final String key,
                                                           final String value) {
    // Only the first property creates a new Properties object; after that, the existing object is
    // updated in place and handed to the new builder, so builders earlier in the chain hold the
    // same object with the added key.
    final Properties props = this.properties == null ? new Properties() : this.properties;
    props.setProperty(key, value);
    return new SimplePreAggregatedMeasureBuilder(
        this.resultConsumer,
        this.base,
        this.field,
        this.aggregationFunction,
        props);
  }

  /** {@inheritDoc} */
  @Override
  public ICanStartBuildingMeasures.ICanBuildPreAggregatedMeasureBuilder isVisible(final boolean visibility) {
    return withBase(this.base.withVisibility(visibility));
  }

  /** {@inheritDoc} */
  @Override
  public ICanStartBuildingMeasures.ICanBuildPreAggregatedMeasureBuilder withinFolder(final String folder) {
    return withBase(this.base.withFolder(folder));
  }

  /** {@inheritDoc} */
  @Override
  public ICanStartBuildingMeasures.ICanBuildPreAggregatedMeasureBuilder withMeasureGroups(final String... groups) throws IllegalArgumentException {
    // Only delegates to the base, so any IllegalArgumentException comes from
    // base.withMeasureGroups.
    return withBase(this.base.withMeasureGroups(groups));
  }

  /** {@inheritDoc} */
  @Override
  public ICanStartBuildingMeasures.ICanBuildPreAggregatedMeasureBuilder withFormatter(final String formatter) {
    return withBase(this.base.withFormatter(formatter));
  }

  /** {@inheritDoc} */
  @Override
  public ICanStartBuildingMeasures.ICanBuildPreAggregatedMeasureBuilder withName(final String name) {
    return withBase(this.base.withName(name));
  }

  /** Builds this measure and hands its description to the result consumer. */
  protected IHasAtLeastOneMeasure end() {
    // Builds the description from this builder's current state at the moment of the call; the
    // consumer's return value is the object on which the chain continues.
    return this.resultConsumer.apply(toDescription());
  }

  /** {@inheritDoc} */
  @Override
  public ICanStartBuildingMeasures.INativeMeasureBuilder withContributorsCount() {
    // Commits this measure and then starts the next one on the returned object; every method below
    // follows the same end-then-forward pattern.
    return end().withContributorsCount();
  }

  /** {@inheritDoc} */
  @Override
  public ICanStartBuildingMeasures.INativeMeasureBuilder withUpdateTimestamp() {
    return end().withUpdateTimestamp();
  }

  /** {@inheritDoc} */
  @Override
  public ICanStartBuildingMeasures.IPreAggregatedMeasureBuilder withAggregatedMeasure() {
    return end().withAggregatedMeasure();
  }

  /** {@inheritDoc} */
  @Override
  public IHasAtLeastOneMeasure withAggregatedMeasure(final IBasicAggregatedMeasureDescription description) {
    return end().withAggregatedMeasure(description);
  }

  /** {@inheritDoc} */
  @Override
  public ICanStartBuildingMeasures.IPostProcessorBuilder withPostProcessor(final String name) {
    return end().withPostProcessor(name);
  }

  /** {@inheritDoc} */
  @Override
  public IHasAtLeastOneMeasure withPostProcessor(final IPostProcessorDescription description) {
    return end().withPostProcessor(description);
  }

  /** {@inheritDoc} */
  @Override
  public IHasAtLeastOneMeasure withCalculations(final Consumer<ICopperContext> calculations) {
    return end().withCalculations(calculations);
  }

  /** {@inheritDoc} */
  @Override
  public IDimensionBuilder withDimension(final String name) {
    // Leaves the measure section after committing this measure, and continues with a dimension on
    // the object returned by the consumer.
    return end().withDimension(name);
  }

  /** {@inheritDoc} */
  @Override
  public ICanBuildCubeDescription<IActivePivotInstanceDescription> withDimensions(final ICanStartBuildingDimensions.DimensionsAdder adder) {
    return end().withDimensions(adder);
  }

  /** {@inheritDoc} */
  @Override
  public IQueryCubeDescriptionBuilder asQueryCube() {
    // Commits this measure, then switches to the query cube builder obtained from the consumer's
    // result.
    return end().asQueryCube();
  }
}
