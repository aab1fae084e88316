package com.ixdaro.activepivot.copper.private_.measure;

import com.ixdaro.activepivot.copper.internal.exception.UserErrorException;
import com.ixdaro.activepivot.copper.internal.impl.DataCubeContext;
import com.ixdaro.activepivot.core.impl.api.description.impl.AggregatedMeasureDescription;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.IMeasureMemberDescription;
import com.ixdaro.activepivot.core.intf.internal.copper.ContinuousQueryHandlerParameters;
import com.ixdaro.activepivot.core.intf.internal.copper.IInternalCopperContext;
import com.ixdaro.activepivot.core.intf.internal.copper.MeasureMetadata;
import com.ixdaro.activepivot.core.intf.internal.copper.measure.IInternalCopperMeasure;
import com.ixdaro.tech.aggregation.api.IAggregationFunction;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * A {@link BaseCopperMeasure} that represents an aggregated measure on a data cube but cannot be
 * used on a query cube.<br>
 * The aggregated measure is described on a field of the underlying datastore by an aggregation
 * function.
 *
 */
public class AggregatedMeasure extends BaseCopperMeasure {

  /** The name of the datastore field. */
  protected final String field;

  /** The plugin key of the aggregation function. */
  protected final String aggregationFunctionPluginKey;

  private AggregatedMeasure(
      MeasureMetadata metadata, String field, String aggregationFunctionPluginKey) {
    // No dependencies and no continuous query handler parameters: the measure reads a datastore
    // field directly.
    super(Collections.emptyList(), metadata, null);
    this.field = field;
    this.aggregationFunctionPluginKey = aggregationFunctionPluginKey;
  }

  @Override
  public Collection<HierarchyIdentifier> getHierarchyDependencies() {
    // Depends on no hierarchy, so hierarchy-driven rewrites have nothing to track here.
    return Set.of();
  }

  // Use static factory for this
  @Override
  protected BaseCopperMeasure createNewInstance(MeasureMetadata metadata) {
    return Factory.INSTANCE.createFrom(this, metadata);
  }

  // Use static factory for this
  @Override
  public BaseCopperMeasure createNewInstance(
      ContinuousQueryHandlerParameters continuousQueryHandlerParameters) {
    // Always throws: this measure cannot take continuous query handler parameters.
    return Factory.INSTANCE.createFrom(this, continuousQueryHandlerParameters);
  }

  // Use static factory for this
  @Override
  public AggregatedMeasure createNewInstance(List<IInternalCopperMeasure> newDependencies) {
    return Factory.INSTANCE.createFrom(this, newDependencies);
  }

  @Override
  public int computeType(IInternalCopperContext context) {
    // The type depends on both the aggregation function and the field's type. Casting to
    // DataCubeContext fails with a ClassCastException in any other context.
    return IAggregationFunction.retrieveType(
        this.aggregationFunctionPluginKey,
        ((DataCubeContext) context).dbSelectionHelper().getType(this.field));
  }

  @Override
  public void validate(IInternalCopperContext context) {
    ((DataCubeContext) context).dbSelectionHelper().ensureFieldExists(this.field);
  }

  @Override
  public IMeasureMemberDescription toMeasureDescription(IInternalCopperContext context) {

    return new AggregatedMeasureDescription(
        context.getMeasureName(this), this.field, this.aggregationFunctionPluginKey);
  }

  @Override
  public boolean needsDataCube() {
    // Always true, in line with this measure being usable only on a data cube.
    return true;
  }

  /**
   * Factory for {@link AggregatedMeasure measures}.
   *
   */
  public static class Factory extends BaseCopperMeasureFactory<AggregatedMeasure> {

    public static final Factory INSTANCE = new Factory();

    /**
     * {@link AggregatedMeasure#AggregatedMeasure(MeasureMetadata, String, String)
     * Instantiates} an {@link AggregatedMeasure}.
     *
     * @param field The name of the datastore field
     * @param aggregationFunctionPluginKey The plugin key of the aggregation function
     * @return The measure.
     */
    public AggregatedMeasure create(
        MeasureMetadata metadata, String field, String aggregationFunctionPluginKey) {
      return bootstrap(new AggregatedMeasure(metadata, field, aggregationFunctionPluginKey));
    }

    @Override
    public String createDefaultName(AggregatedMeasure aggregatedMeasure) {
      // The field and plugin key are joined with a dot; for example, field "qty" with key "SUM"
      // gives "qty.SUM".
      return aggregatedMeasure.field + "." + aggregatedMeasure.aggregationFunctionPluginKey;
    }

    @Override
    public AggregatedMeasure createFrom(
        AggregatedMeasure aggregatedMeasure, List<IInternalCopperMeasure> dependencies) {
      // The new dependencies are ignored, since this measure has none; only the metadata is
      // carried over.
      return this.createFromSafely(aggregatedMeasure, aggregatedMeasure.metadata);
    }

    @Override
    public AggregatedMeasure createFrom(
        AggregatedMeasure measure,
        ContinuousQueryHandlerParameters continuousQueryHandlerParameters) {
      throw new UserErrorException(
          "Unsupported measure type: " + AggregatedMeasure.class.getName());
    }

    @Override
    public AggregatedMeasure createFromSafely(
        AggregatedMeasure aggregatedMeasure, MeasureMetadata metadata) {
      return this.create(
          metadata, aggregatedMeasure.field, aggregatedMeasure.aggregationFunctionPluginKey);
    }
  }
}
