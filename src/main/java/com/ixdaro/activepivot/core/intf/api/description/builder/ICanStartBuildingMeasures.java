package com.ixdaro.activepivot.core.intf.api.description.builder;

import com.ixdaro.activepivot.core.intf.api.copper.ICopperContext;
import com.ixdaro.activepivot.core.intf.api.description.IBasicAggregatedMeasureDescription;
import com.ixdaro.activepivot.core.intf.api.description.IPostProcessorDescription;
import com.ixdaro.tech.core.internal.collections.impl.Immutable;

import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Interface grouping the permissions to build measures.
 */
public interface ICanStartBuildingMeasures {
  /**
   * Access the part of the application where an aggregated measure can be added.
   *
   * <p>The currently configured measure will be the contributors count.
   *
   * @return Interface to build the measure
   */
  INativeMeasureBuilder withContributorsCount();

  /**
   * Access the part of the application where an aggregated measure can be added.
   *
   * <p>The currently configured measure will be the update timestamp.
   *
   * @return Interface to build the measure
   */
  INativeMeasureBuilder withUpdateTimestamp();

  /**
   * Access the part of the application where an aggregated measure can be added.
   *
   * @return Interface to build the measure
   */
  IPreAggregatedMeasureBuilder withAggregatedMeasure();

  /**
   * Access the part of the application where an aggregated measure can be added.
   *
   * @param description Aggregated measure to add
   * @return Interface to indicate that the measure has been added
   * @see #withAggregatedMeasure
   */
  IHasAtLeastOneMeasure withAggregatedMeasure(
      IBasicAggregatedMeasureDescription description
  );

  /**
   * Access the part of the application where a post processor can be added.
   *
   * @param pluginId Key of the post processor to add
   * @return Interface to build the post processor
   */
  IPostProcessorBuilder withPostProcessor(String pluginId);

  /**
   * Add a built post processor.
   *
   * @param postProcessor Post processor to add
   * @return Interface to indicate that a post processor has been set
   */
  IHasAtLeastOneMeasure withPostProcessor(IPostProcessorDescription postProcessor);

  /**
   * Access the part of the application where calculated measures can be added.
   *
   * @param calculations Definition of the calculations, applied to the Copper context
   * @return Interface to indicate that the calculation has been added
   */
  IHasAtLeastOneMeasure withCalculations(Consumer<ICopperContext> calculations);

  /**
   * Access the part of the application where measures can be built, using an internal builder.
   *
   * @param definitions Builder of the active measures to add
   * @return Interface to indicate that measures have been added
   */
  default IHasAtLeastOneMeasure withMeasures(
      final Function<ICanStartBuildingMeasures, IHasAtLeastOneMeasure> definitions) {
    // The function gets this same builder, so every measure it declares is added here. It must
    // return the result of at least one declaration, which is why the return type marks that a
    // measure exists.
    return definitions.apply(this);
  }

  /**
   * Interface grouping the permissions to build a native measure.
   */
  interface INativeMeasureBuilder extends
      ICanHide<INativeMeasureBuilder>,
      ICanHaveFolder<INativeMeasureBuilder>,
      ICanHaveMeasureGroup<INativeMeasureBuilder>,
      ICanHaveFormatter<INativeMeasureBuilder>,
      IHasAtLeastOneMeasure {

    /**
     * @param alias alias of the measure
     * @return {@link INativeMeasureBuilder This builder}, for chaining
     */
    @Deprecated(since = "6.1.2")
    INativeMeasureBuilder withAlias(String alias);
  }

  /**
   * Interface grouping the permissions to build a pre-aggregated measure.
   */
  interface IPreAggregatedMeasureBuilder {

    /**
     * Select the underlying measure for the aggregation.
     *
     * @param underlyingMeasure measure to aggregate
     * @return Configuration of the aggregation function
     */
    IPreAggregatedMeasureBuilderWithField withField(String underlyingMeasure);

    /**
     * Select an underlying measure and add a SUM.
     *
     * @param underlyingMeasure measure to sum
     * @return Builder of the aggregated measure
     */
    default ICanBuildPreAggregatedMeasureBuilder sum(String underlyingMeasure) {
      // This is a shortcut for choosing the field and then the SUM function. The other shortcuts
      // below follow the same two steps, so changing what a function name means needs only the
      // second interface.
      return withField(underlyingMeasure).sum();
    }

    /**
     * Select an underlying measure and add a MIN.
     *
     * @param underlyingMeasure measure to get min
     * @return Builder of the aggregated measure
     */
    default ICanBuildPreAggregatedMeasureBuilder min(String underlyingMeasure) {
      return withField(underlyingMeasure).min();
    }

    /**
     * Select an underlying measure and add a MAX.
     *
     * @param underlyingMeasure measure to get max
     * @return Builder of the aggregated measure
     */
    default ICanBuildPreAggregatedMeasureBuilder max(String underlyingMeasure) {
      return withField(underlyingMeasure).max();
    }

    /**
     * Select an underlying measure and add a AVG.
     *
     * @param underlyingMeasure measure to aggregate (by AVG)
     * @return Builder of the aggregated measure
     */
    default ICanBuildPreAggregatedMeasureBuilder avg(String underlyingMeasure) {
      return withField(underlyingMeasure).avg();
    }

  }

  /**
   * Interface grouping the permissions to choose the aggregation function of a pre-aggregated
   * measure.
   */
  interface IPreAggregatedMeasureBuilderWithField {

    /**
     * Set the aggregation function to use.
     *
     * <p>The aggregation will occur on the value of the measure defined by
     * {@link IPreAggregatedMeasureBuilder#withField(String)}
     *
     * @param aggregationFunction Name of the aggregation function to use
     * @return Configuration of the aggregated measure
     */
    ICanBuildPreAggregatedMeasureBuilder withAggregationFunction(String aggregationFunction);

    /**
     * Select a SUM aggregation.
     *
     * @return Configuration of the aggregated measure
     * @see #withAggregationFunction(String)
     */
    default ICanBuildPreAggregatedMeasureBuilder sum() {
      // The aggregation function is given by name, and each shortcut here passes a fixed name to
      // the generic method. An implementation only has to handle that one method, and an unknown
      // name is not checked in this interface.
      return withAggregationFunction("SUM");
    }

    /**
     * Select a MIN aggregation.
     *
     * @return Configuration of the aggregated measure
     * @see #withAggregationFunction(String)
     */
    default ICanBuildPreAggregatedMeasureBuilder min() {
      return withAggregationFunction("MIN");
    }

    /**
     * Select a MAX aggregation.
     *
     * @return Configuration of the aggregated measure
     * @see #withAggregationFunction(String)
     */
    default ICanBuildPreAggregatedMeasureBuilder max() {
      return withAggregationFunction("MAX");
    }

    /**
     * Select an AVG aggregation.
     *
     * @return Configuration of the aggregated measure
     * @see #withAggregationFunction(String)
     */
    default ICanBuildPreAggregatedMeasureBuilder avg() {
      return withAggregationFunction("AVG");
    }

    /**
     * Select a LONG aggregation.
     *
     * @return Configuration of the aggregated measure
     * @see #withAggregationFunction(String)
     */
    default ICanBuildPreAggregatedMeasureBuilder longSum() {
      // The method is named longSum, but the function name passed is "LONG". The string must stay
      // the same as the one the aggregation functions are registered under, not the method name.
      return withAggregationFunction("LONG");
    }

    /**
     * Select a SHORT aggregation.
     *
     * @return Configuration of the aggregated measure
     * @see #withAggregationFunction(String)
     */
    default ICanBuildPreAggregatedMeasureBuilder shortSum() {
      // The method is named shortSum, but the name passed is "SHORT". The same rule applies: the
      // string is what gets resolved, whatever the method is called.
      return withAggregationFunction("SHORT");
    }

    /**
     * Select a SQUARE-SUM aggregation.
     *
     * @return Configuration of the aggregated measure
     * @see #withAggregationFunction(String)
     */
    default ICanBuildPreAggregatedMeasureBuilder squareSum() {
      // The registered name uses an underscore ("SQ_SUM"), unlike the method name, so renaming the
      // method must not change this string.
      return withAggregationFunction("SQ_SUM");
    }

    /**
     * Select a GROSS-SUM aggregation.
     *
     * @return Configuration of the aggregated measure
     * @see #withAggregationFunction(String)
     */
    default ICanBuildPreAggregatedMeasureBuilder grossSum() {
      // The registered name here is "GROSS_SUM", with an underscore, so the method name and the
      // function name are spelled differently on purpose.
      return withAggregationFunction("GROSS_SUM");
    }
  }

  /**
   * Interface grouping the permissions to finish building a pre-aggregated measure.
   */
  interface ICanBuildPreAggregatedMeasureBuilder
      extends ICanHide<ICanBuildPreAggregatedMeasureBuilder>,
      ICanHaveFolder<ICanBuildPreAggregatedMeasureBuilder>,
      ICanHaveMeasureGroup<ICanBuildPreAggregatedMeasureBuilder>,
      ICanHaveFormatter<ICanBuildPreAggregatedMeasureBuilder>,
      ICanHaveProperty<ICanBuildPreAggregatedMeasureBuilder>,
      IHasAtLeastOneMeasure {
    /**
     * Set the measure name.
     *
     * @param name The name to set.
     * @return {@link ICanBuildPreAggregatedMeasureBuilder This builder}, for chaining
     */
    ICanBuildPreAggregatedMeasureBuilder withName(String name);
  }

  /**
   * Interface grouping the permissions to build a post-processor.
   */
  interface IPostProcessorBuilder {

    /**
     * Specify the plugin key of the post-processor to build.
     *
     * @param pluginKey Plugin key of the post-processor to build
     * @return Builder used in the building of the post-processor
     */
    BuildablePostProcessorBuilder withPluginKey(String pluginKey);
  }

  /**
   * Interface grouping the permissions to build a post-processor.
   */
  interface BuildablePostProcessorBuilder
      extends
      ICanHaveFormatter<BuildablePostProcessorBuilder>,
      ICanHaveFolder<BuildablePostProcessorBuilder>,
      ICanHaveMeasureGroup<BuildablePostProcessorBuilder>,
      IHasAtLeastOneMeasure,
      ICanHide<BuildablePostProcessorBuilder> {

    /**
     * Add a property to the post-processor.
     *
     * @param key Name of the property to add
     * @param value Value of the property to add
     * @return {@link BuildablePostProcessorBuilder This builder}, for chaining
     */
    BuildablePostProcessorBuilder withProperty(String key, Object value);

    /**
     * Add the output type.
     *
     * @param outputType Type of the post-processed measure
     * @return {@link BuildablePostProcessorBuilder This builder}, for chaining
     */
    default BuildablePostProcessorBuilder withOutputType(final String outputType) {
      // The output type is stored as a plain property under this key, so calling withProperty with
      // the same key does the same thing. Which call wins if both are used depends on the
      // implementation.
      return this.withProperty("outputType", outputType);
    }

    /**
     * Add underlying measures that the post-processor will depend on.
     *
     * @param underlyingMeasures Underlying measures to add
     * @return {@link BuildablePostProcessorBuilder This builder}, for chaining
     */
    default BuildablePostProcessorBuilder withUnderlyingMeasures(final String... underlyingMeasures) {
      // The measure names are joined into one comma-separated string, so a name that itself
      // contains a comma cannot be told apart from two names. For example, "a" and "b" become
      // "a,b". With no arguments the property is still set, to an empty joined list.
      return this.withProperty(
          "underlyingMeasures",
          Immutable.list(underlyingMeasures).join(",")
      );
    }

    /**
     * Set the continuous query handlers to use for this post-processor.
     *
     * <p>The plugin keys are joined with commas into a single property.
     *
     * @param continuousQueryHandlerKeys Plugin keys of the continuous query handlers to use
     * @return {@link BuildablePostProcessorBuilder This builder}, for chaining
     */
    default BuildablePostProcessorBuilder withContinuousQueryHandlers(final String... continuousQueryHandlerKeys) {
      // These keys are joined the same way as the underlying measures, for example "h1" and "h2"
      // become "h1,h2". A key containing a comma would be split into two keys when the property is
      // read back.
      return this.withProperty(
          "continuousQueryHandlerKeys",
          Immutable.list(continuousQueryHandlerKeys).join(",")
      );
    }
  }
}
