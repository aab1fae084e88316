/*
 * Defines a measure that applies a named aggregation function to one underlying measure over a
 * window along one hierarchy, with an optional analytic filter. Its type comes from the function
 * name combined with the underlying type, and validation is left to the window.
 * toMeasureDescription looks up a serializable reducer supplier from the function, the underlying
 * type and name and the window's shape, then writes it with the range and filter under the
 * "CopperII.WindowReducePartitioned" post-processor key. The nested Factory rebuilds instances
 * when metadata, query-handler parameters, dependencies or the filter change, carrying the other
 * fields over.
 */
package com.ixdaro.activepivot.copper.private_.measure.window;

import com.ixdaro.activepivot.copper.api.CopperAnalyticMeasure;
import com.ixdaro.activepivot.copper.internal.measure.window.AggregationToWindowTraversal;
import com.ixdaro.activepivot.copper.internal.measure.window.WindowBuilder;
import com.ixdaro.activepivot.copper.internal.measure.window.WindowReducer;
import com.ixdaro.activepivot.copper.private_.PropertiesCodec;
import com.ixdaro.activepivot.copper.private_.measure.AAnalyticCopperMeasure;
import com.ixdaro.activepivot.copper.private_.measure.BaseCopperMeasure;
import com.ixdaro.activepivot.core.impl.api.description.impl.PostProcessorDescription;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.IMeasureMemberDescription;
import com.ixdaro.activepivot.core.intf.internal.copper.ContinuousQueryHandlerParameters;
import com.ixdaro.activepivot.core.intf.internal.copper.IInternalCopperContext;
import com.ixdaro.activepivot.core.intf.internal.copper.MeasureMetadata;
import com.ixdaro.activepivot.core.intf.internal.copper.measure.IInternalCopperMeasure;
import com.ixdaro.tech.aggregation.api.IAggregationFunction;
import com.ixdaro.tech.core.api.function.SerializableSupplier;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Post processor to apply an aggregator on a window.
 *
 */
public class WindowReduceMeasure extends AAnalyticCopperMeasure {

  /**
   * Aggregation function.
   *
   * <p><b>Inner fields access</b>
   */
  protected final String aggregationFunction;

  /**
   * Window.
   *
   * <p><b>Inner fields access</b>
   */
  protected final WindowBuilder window;

  /**
   * Underlying measure.
   */
  protected final IInternalCopperMeasure underlyingMeasure;

  /**
   * Constructor.
   *
   * @param metadata the {@link MeasureMetadata metadata} of this copper measure
   */
  public WindowReduceMeasure(
      final String aggregationFunction,
      final WindowBuilder window,
      final IInternalCopperMeasure underlyingMeasure,
      final MeasureMetadata metadata,
      final ContinuousQueryHandlerParameters continuousQueryHandlerParameters,
      final AnalyticFilter filter) {
    // The underlying measure is passed as the only dependency; two factory methods below read it
    // back as the first dependency instead of from the field.
    super(Collections.singletonList(underlyingMeasure), metadata, continuousQueryHandlerParameters, filter);
    this.aggregationFunction = aggregationFunction;
    this.window = window;
    this.underlyingMeasure = underlyingMeasure;
  }

  @Override
  public Collection<HierarchyIdentifier> getHierarchyDependencies() {
    // A single-element immutable set holding the window's hierarchy.
    return Set.of(window.hierarchy.getIdentifier());
  }

  @Override
  protected WindowReduceMeasure createNewInstance(final MeasureMetadata newMetadata) {
    // Reaches the factory through its createFrom overload for metadata, whereas the sibling window
    // measures call createFromSafely directly.
    return Factory.INSTANCE.createFrom(this, newMetadata);
  }

  @Override
  public BaseCopperMeasure createNewInstance(final ContinuousQueryHandlerParameters newContinuousQueryHandlerParameters) {
    return Factory.INSTANCE.createFrom(this, newContinuousQueryHandlerParameters);
  }

  @Override
  public WindowReduceMeasure createNewInstance(final List<IInternalCopperMeasure> newDependencies) {
    return Factory.INSTANCE.createFrom(this, newDependencies);
  }

  @Override
  public void validate(IInternalCopperContext context) {
    window.validate(context);
  }

  @Override
  public int computeType(IInternalCopperContext context) {
    // The result type depends on both the function name and the underlying type, so it can differ
    // from the underlying measure's type.
    return IAggregationFunction.retrieveType(
        aggregationFunction, context.getMeasureType(underlyingMeasure));
  }

  @Override
  public boolean needsDataCube() {
    return false;
  }

  @Override
  public IMeasureMemberDescription toMeasureDescription(IInternalCopperContext context) {
    // The last argument is true only for a window that starts unbounded preceding and includes the
    // current member; a bounded start or an excluded current member gives false. The type and name
    // arrays each hold one entry, the underlying measure's.
    final SerializableSupplier<WindowReducer> reducerSupplier =
        AggregationToWindowTraversal.getReducerSupplierOrThrow(
            aggregationFunction,
            new int[] {context.getMeasureType(underlyingMeasure)},
            List.of(context.getMeasureName(underlyingMeasure)),
            window.range.isUnboundedPreceding() && !window.isCurrentExcluded());
    // The reducer supplier is serialized along with the range, so the post-processor can build one
    // reducer per use from it.
    final PropertiesCodec codec =
        createPropertiesCodec(context, window, underlyingMeasure)
            .write("reducer", reducerSupplier)
            .write("rangeWindow", window.range)
            .write("analyticFilter", filter);
    // "CopperII.WindowReducePartitioned" selects the post-processor that reads these properties.
    return new PostProcessorDescription(
        context.getMeasureName(this),
        "CopperII.WindowReducePartitioned",
        codec.getTarget());
  }

  @Override
  public CopperAnalyticMeasure withFilter(final AnalyticFilter newFilter) {
    // Builds a fresh instance with every field except the filter kept, metadata included.
    return WindowReduceMeasure.Factory.INSTANCE.create(
        aggregationFunction, window, underlyingMeasure, metadata, continuousQueryHandlerParameters, newFilter);
  }

  public static class Factory extends BaseCopperMeasureFactory<WindowReduceMeasure> {

    public static final Factory INSTANCE = new Factory();

    public WindowReduceMeasure create(
        final String aggregationFunction,
        final WindowBuilder window,
        final IInternalCopperMeasure underlyingMeasure,
        final MeasureMetadata metadata,
        final ContinuousQueryHandlerParameters continuousQueryHandlerParameters,
        final AnalyticFilter filter) {
      // All creation paths in this factory end here, so each instance passes through bootstrap.
      return bootstrap(
          new WindowReduceMeasure(aggregationFunction, window, underlyingMeasure, metadata, continuousQueryHandlerParameters, filter));
    }

    @Override
    public WindowReduceMeasure createFrom(
        final WindowReduceMeasure measure, List<IInternalCopperMeasure> newDependencies) {
      // Index 0 replaces the underlying measure and extra entries are ignored; an empty list
      // throws IndexOutOfBoundsException.
      return create(
          measure.aggregationFunction,
          measure.window,
          newDependencies.get(0),
          measure.metadata,
          measure.continuousQueryHandlerParameters,
          measure.filter);
    }

    @Override
    public WindowReduceMeasure createFrom(
        final WindowReduceMeasure measure,
        final ContinuousQueryHandlerParameters newContinuousQueryHandlerParameters) {
      // The first dependency is the one the constructor passed to super from the underlying
      // measure, so it stands in for the field here.
      return create(
          measure.aggregationFunction,
          measure.window,
          measure.dependencies.iterator().next(),
          measure.metadata,
          newContinuousQueryHandlerParameters,
          measure.filter);
    }

    @Override
    public WindowReduceMeasure createFromSafely(WindowReduceMeasure measure, MeasureMetadata newMetadata) {
      // Only the metadata changes; the underlying measure is again read as the first dependency.
      return create(
          measure.aggregationFunction,
          measure.window,
          measure.dependencies.iterator().next(),
          newMetadata,
          measure.continuousQueryHandlerParameters,
          measure.filter);
    }

    @Override
    public String createDefaultName(WindowReduceMeasure measure) {
      // The function name is used as given, without lowercasing: "sum" on "pnl" gives
      // "sum.(pnl).over(" followed by the window's string form and ")".
      return measure.aggregationFunction
          + ".("
          + measure.underlyingMeasure.getName()
          + ").over("
          + measure.window
          + ")";
    }
  }
}
