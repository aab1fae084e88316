/*
 * Defines a measure that takes the first or last value of one underlying measure inside a window
 * along one hierarchy, with a navigation mode and an optional analytic filter. Its type is the
 * underlying measure's type, its only hierarchy dependency is the window's hierarchy, and
 * validation is left to the window. toMeasureDescription writes the window, underlying measure,
 * position, mode and filter into a properties codec under the "CopperII.FirstLast" post-processor
 * key. Each copy, whether it changes metadata, query-handler parameters, dependencies or the
 * filter, is rebuilt through the nested Factory with one field swapped and the rest carried over.
 */
package com.ixdaro.activepivot.copper.private_.measure.window;

import com.ixdaro.activepivot.copper.api.CopperAnalyticMeasure;
import com.ixdaro.activepivot.copper.api.NavigationMode;
import com.ixdaro.activepivot.copper.internal.measure.window.FirstLastMeasureBuilder;
import com.ixdaro.activepivot.copper.internal.measure.window.WindowBuilder;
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

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Post processor to retrieve the first or last value of a window.
 *
 */
public class FirstLastMeasure extends AAnalyticCopperMeasure {

  /** Underlying measure. */
  protected final IInternalCopperMeasure underlyingMeasure;

  /**
   * Window builder.
   *
   * <p><b>Inner fields access</b>
   */
  protected final WindowBuilder window;

  /** First or last. */
  protected final FirstLastMeasureBuilder.Position position;

  /** Filling mode. */
  protected final NavigationMode mode;

  /**
   * Constructor.
   *
   * @param metadata the {@link MeasureMetadata metadata} of this copper measure
   */
  public FirstLastMeasure(
      final IInternalCopperMeasure underlyingMeasure,
      final MeasureMetadata metadata,
      final ContinuousQueryHandlerParameters continuousQueryHandlerParameters,
      final WindowBuilder window,
      final FirstLastMeasureBuilder.Position position,
      final NavigationMode mode,
      final AnalyticFilter filter) {
    // The underlying measure is the sole dependency, which lets Factory.createFrom take index 0 of
    // a new dependency list as the replacement.
    super(Collections.singletonList(underlyingMeasure), metadata, continuousQueryHandlerParameters, filter);
    this.underlyingMeasure = underlyingMeasure;
    this.window = window;
    this.position = position;
    this.mode = mode;
  }

  @Override
  public Collection<HierarchyIdentifier> getHierarchyDependencies() {
    // A single-element immutable set holding the window's hierarchy.
    return Set.of(window.hierarchy.getIdentifier());
  }

  @Override
  protected BaseCopperMeasure createNewInstance(final MeasureMetadata newMetadata) {
    // Only the metadata changes; window, position, mode and filter carry over.
    return Factory.INSTANCE.createFromSafely(this, newMetadata);
  }

  @Override
  public BaseCopperMeasure createNewInstance(final ContinuousQueryHandlerParameters newContinuousQueryHandlerParameters) {
    return Factory.INSTANCE.createFrom(this, newContinuousQueryHandlerParameters);
  }

  @Override
  public FirstLastMeasure createNewInstance(final List<IInternalCopperMeasure> newDependencies) {
    return Factory.INSTANCE.createFrom(this, newDependencies);
  }

  @Override
  public int computeType(IInternalCopperContext context) {
    // A picked value is returned unchanged, so the type is exactly the underlying measure's type.
    return context.getMeasureType(underlyingMeasure);
  }

  @Override
  public void validate(IInternalCopperContext context) {
    window.validate(context);
  }

  @Override
  public boolean needsDataCube() {
    return false;
  }

  @Override
  public IMeasureMemberDescription toMeasureDescription(IInternalCopperContext context) {
    // position and mode are written as held, null included; LeadLagMeasure instead replaces a null
    // mode with EXACT.
    PropertiesCodec codec =
        createPropertiesCodec(context, window, underlyingMeasure)
            .write("positionKey", position)
            .write("mode", mode)
            .write("analyticFilter", filter);
    // The name comes from the context, and "CopperII.FirstLast" selects the post-processor that
    // reads these properties.
    return new PostProcessorDescription(
        context.getMeasureName(this), "CopperII.FirstLast", codec.getTarget());
  }

  @Override
  public CopperAnalyticMeasure withFilter(final AnalyticFilter newFilter) {
    // Keeps metadata and all other fields and swaps in only the filter, so the result is a fresh
    // instance rather than a change to this one.
    return FirstLastMeasure.Factory.INSTANCE.create(
        underlyingMeasure, metadata, continuousQueryHandlerParameters, window, position, mode, newFilter);
  }

  public static class Factory extends BaseCopperMeasureFactory<FirstLastMeasure> {

    public static final Factory INSTANCE = new Factory();

    public FirstLastMeasure create(
        final IInternalCopperMeasure underlyingMeasure,
        final MeasureMetadata metadata,
        final ContinuousQueryHandlerParameters continuousQueryHandlerParameters,
        final WindowBuilder window,
        final FirstLastMeasureBuilder.Position position,
        final NavigationMode mode,
        final AnalyticFilter filter) {
      // Every creation path in this factory, including withFilter, ends here, so each new instance
      // goes through bootstrap.
      return bootstrap(
          new FirstLastMeasure(underlyingMeasure, metadata, continuousQueryHandlerParameters, window, position, mode, filter));
    }

    @Override
    public FirstLastMeasure createFrom(
        final FirstLastMeasure measure, List<IInternalCopperMeasure> newDependencies) {
      // Index 0 replaces the underlying measure and any extra entries are ignored; an empty list
      // throws IndexOutOfBoundsException.
      return create(
          newDependencies.get(0),
          measure.metadata,
          measure.continuousQueryHandlerParameters,
          measure.window,
          measure.position,
          measure.mode,
          measure.filter);
    }

    @Override
    public FirstLastMeasure createFrom(
        final FirstLastMeasure measure,
        final ContinuousQueryHandlerParameters newContinuousQueryHandlerParameters) {
      // Only the query-handler parameters change.
      return create(
          measure.underlyingMeasure,
          measure.metadata,
          newContinuousQueryHandlerParameters,
          measure.window,
          measure.position,
          measure.mode,
          measure.filter);
    }

    @Override
    protected FirstLastMeasure createFromSafely(FirstLastMeasure measure, MeasureMetadata newMetadata) {
      // Only the metadata changes.
      return create(
          measure.underlyingMeasure,
          newMetadata,
          measure.continuousQueryHandlerParameters,
          measure.window,
          measure.position,
          measure.mode,
          measure.filter);
    }

    @Override
    public String createDefaultName(FirstLastMeasure measure) {
      // The enum name is lowercased, so position LAST on a measure named "pnl" gives
      // "last.(pnl).over(" followed by the window's string form and ")".
      return measure.position.name().toLowerCase()
          + ".("
          + measure.underlyingMeasure.getName()
          + ").over("
          + measure.window
          + ")";
    }
  }
}
