/*
 * Describes a measure aggregated straight from several fact fields by a multi-source aggregation
 * function that is looked up by its plugin key. It has no measure dependencies and reports that it
 * needs the data cube, so its type and its validation both go through the context's database
 * selection helper. The factory builds each instance through bootstrap. Copies keep the same
 * fields and key, while attaching continuous query handler parameters is rejected.
 */
package com.ixdaro.activepivot.copper.private_.measure;

import com.ixdaro.activepivot.copper.internal.exception.UserErrorException;
import com.ixdaro.activepivot.copper.internal.impl.DataCubeContext;
import com.ixdaro.activepivot.core.impl.api.description.impl.AdvancedAggregatedMeasureDescription;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.IMeasureMemberDescription;
import com.ixdaro.activepivot.core.intf.internal.copper.ContinuousQueryHandlerParameters;
import com.ixdaro.activepivot.core.intf.internal.copper.IInternalCopperContext;
import com.ixdaro.activepivot.core.intf.internal.copper.MeasureMetadata;
import com.ixdaro.activepivot.core.intf.internal.copper.measure.IInternalCopperMeasure;
import com.ixdaro.tech.aggregation.api.IMultiSourceAggregationFunction;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * A measure that will be aggregated on multiple fields, using a {@link
 * IMultiSourceAggregationFunction} retrieved with a key.
 */
public class MultiSourceAggregatedMeasure extends BaseCopperMeasure {

  /**
   * The names of the fields containing the source values used by the aggregation. The order matters,
   * it must match the order of the parameters in the aggregation function.
   */
  protected final String[] fields;

  /** The identifier of the {@link IMultiSourceAggregationFunction} used for the aggregation. */
  protected final String aggregationFunctionPluginKey;

  /**
   * Private, so instances come only from Factory.create, which bootstraps them. There is an empty
   * dependency list and no continuous query handler parameters.
   */
  private MultiSourceAggregatedMeasure(
      MeasureMetadata metadata, String[] fields, String aggregationFunctionPluginKey) {
    super(Collections.emptyList(), metadata, null);
    this.fields = fields;
    this.aggregationFunctionPluginKey = aggregationFunctionPluginKey;
  }

  /**
   * The measure reads fact fields only, so no hierarchy has to be present for it.
   */
  @Override
  public Collection<HierarchyIdentifier> getHierarchyDependencies() {
    return Set.of();
  }

  @Override
  protected BaseCopperMeasure createNewInstance(MeasureMetadata metadata) {
    return Factory.INSTANCE.createFrom(this, metadata);
  }

  @Override
  public BaseCopperMeasure createNewInstance(
      ContinuousQueryHandlerParameters continuousQueryHandlerParameters) {
    return Factory.INSTANCE.createFrom(this, continuousQueryHandlerParameters);
  }

  @Override
  public MultiSourceAggregatedMeasure createNewInstance(List<IInternalCopperMeasure> newDependencies) {
    return Factory.INSTANCE.createFrom(this, newDependencies);
  }

  /**
   * Each field name is mapped to its column type in array order, and the function key turns that
   * type array into the result type. For fields {"a","b"}, the function receives the types of a
   * then b. The cast requires the context to be a DataCubeContext.
   */
  @Override
  public int computeType(IInternalCopperContext context) {
    return IMultiSourceAggregationFunction.retrieveType(
        this.aggregationFunctionPluginKey,
        Arrays.stream(this.fields)
            .mapToInt(
                ((DataCubeContext) context)
                    .dbSelectionHelper()
                    ::getType)
            .toArray());
  }

  /**
   * Uses the same DataCubeContext cast as computeType and checks through the selection helper that
   * every listed field exists.
   */
  @Override
  public void validate(IInternalCopperContext context) {
    ((DataCubeContext) context).dbSelectionHelper().ensureFieldsExists(this.fields);
  }

  @Override
  public IMeasureMemberDescription toMeasureDescription(IInternalCopperContext context) {
    return new AdvancedAggregatedMeasureDescription(
        context.getMeasureName(this), this.fields, null, this.aggregationFunctionPluginKey);
  }

  @Override
  public boolean needsDataCube() {
    // Aggregates raw fact fields, unlike measures built on other cube measures.
    return true;
  }

  public static class Factory extends BaseCopperMeasureFactory<MultiSourceAggregatedMeasure> {

    public static final Factory INSTANCE = new Factory();

    public MultiSourceAggregatedMeasure create(
        MeasureMetadata metadata, String[] fields, String aggregationFunctionPluginKey) {
      return bootstrap(new MultiSourceAggregatedMeasure(metadata, fields, aggregationFunctionPluginKey));
    }

    /**
     * Joins the fields with underscores and appends the key. For fields {"price","qty"} and key
     * "K", this gives "price_qty.K".
     */
    @Override
    public String createDefaultName(MultiSourceAggregatedMeasure aggregatedMeasure) {
      return String.join("_", aggregatedMeasure.fields)
          + "."
          + aggregatedMeasure.aggregationFunctionPluginKey;
    }

    /**
     * The dependency list is ignored because this measure has none. The copy keeps the current
     * metadata.
     */
    @Override
    public MultiSourceAggregatedMeasure createFrom(
        MultiSourceAggregatedMeasure aggregatedMeasure, List<IInternalCopperMeasure> dependencies) {
      return createFromSafely(aggregatedMeasure, aggregatedMeasure.metadata);
    }

    /**
     * Always throws, so handler parameters can never be set on this measure.
     */
    @Override
    public MultiSourceAggregatedMeasure createFrom(
        MultiSourceAggregatedMeasure measure,
        ContinuousQueryHandlerParameters continuousQueryHandlerParameters) {
      throw new UserErrorException("Unsupported measure type: " + MultiSourceAggregatedMeasure.class.getName());
    }

    /**
     * Builds a fresh bootstrapped instance with the given metadata and the same fields array and
     * key.
     */
    @Override
    public MultiSourceAggregatedMeasure createFromSafely(
        MultiSourceAggregatedMeasure aggregatedMeasure, MeasureMetadata metadata) {
      return create(
          metadata, aggregatedMeasure.fields, aggregatedMeasure.aggregationFunctionPluginKey);
    }
  }
}
