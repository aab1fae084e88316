/*
 * Defines a measure that reads the underlying measure's value a set number of positions away along
 * a window's hierarchy, with a navigation mode and an optional analytic filter. It keeps the
 * underlying measure's type, depends only on the window's hierarchy, and leaves validation to the
 * window. toMeasureDescription writes the shift amount, the mode (EXACT when null) and the filter
 * under the "CopperII.LeadLag" post-processor key. The nested Factory rebuilds instances for new
 * metadata, query-handler parameters, dependencies or filter, carrying every other field over, and
 * its default name chooses "lead" or "lag" from the sign of the shift.
 */
package com.ixdaro.activepivot.copper.private_.measure.window;

import com.ixdaro.activepivot.copper.api.CopperAnalyticMeasure;
import com.ixdaro.activepivot.copper.api.NavigationMode;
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
 * Post processor to retrieve previous or following values of measures in a window.
 *
 */
public class LeadLagMeasure extends AAnalyticCopperMeasure {

  /** Underlying measure. */
  protected final IInternalCopperMeasure underlyingMeasure;

  /**
   * Window.
   *
   * <p><b>Inner fields access</b>
   */
  protected final WindowBuilder window;
  /**
   * Number of positions to shift by; a positive value names the measure "lead", any other value
   * "lag".
   */
  protected final int shiftAmount;

  /** Filling mode. */
  protected final NavigationMode mode;

  /**
   * Constructor.
   *
   * @param metadata the {@link MeasureMetadata metadata} of this copper measure
   */
  public LeadLagMeasure(
      final IInternalCopperMeasure underlyingMeasure,
      final MeasureMetadata metadata,
      final ContinuousQueryHandlerParameters continuousQueryHandlerParameters,
      final WindowBuilder window,
      final int shiftAmount,
      final NavigationMode navigationMode,
      final AnalyticFilter filter) {
    // The underlying measure is the only dependency; Factory.createFrom relies on this when it
    // takes index 0 of a new dependency list.
    super(Collections.singletonList(underlyingMeasure), metadata, continuousQueryHandlerParameters, filter);
    this.underlyingMeasure = underlyingMeasure;
    this.window = window;
    this.shiftAmount = shiftAmount;
    this.mode = navigationMode;
  }

  @Override
  public Collection<HierarchyIdentifier> getHierarchyDependencies() {
    // A single-element immutable set holding the window's hierarchy.
    return Set.of(window.hierarchy.getIdentifier());
  }

  @Override
  protected BaseCopperMeasure createNewInstance(final MeasureMetadata newMetadata) {
    // Only the metadata changes; shift, mode, window and filter are kept.
    return Factory.INSTANCE.createFromSafely(this, newMetadata);
  }

  @Override
  public BaseCopperMeasure createNewInstance(final ContinuousQueryHandlerParameters newContinuousQueryHandlerParameters) {
    return Factory.INSTANCE.createFrom(this, newContinuousQueryHandlerParameters);
  }

  @Override
  public LeadLagMeasure createNewInstance(final List<IInternalCopperMeasure> newDependencies) {
    return Factory.INSTANCE.createFrom(this, newDependencies);
  }

  @Override
  public int computeType(IInternalCopperContext context) {
    // A shifted value is the underlying value read at another position, so the type is unchanged.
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
    // The shift is boxed for the codec, and a null mode is written as EXACT, so the post-processor
    // always receives a mode; the field itself stays null.
    final PropertiesCodec codec =
        createPropertiesCodec(context, window, underlyingMeasure)
            .write("amount", Integer.valueOf(shiftAmount))
            .write("mode", mode == null ? NavigationMode.EXACT : mode)
            .write("analyticFilter", filter);
    // "CopperII.LeadLag" selects the post-processor that reads these properties.
    return new PostProcessorDescription(
        context.getMeasureName(this), "CopperII.LeadLag", codec.getTarget());
  }

  @Override
  public CopperAnalyticMeasure withFilter(final AnalyticFilter newFilter) {
    // Builds a fresh instance with every field except the filter kept, metadata included.
    return LeadLagMeasure.Factory.INSTANCE.create(
        underlyingMeasure, metadata, continuousQueryHandlerParameters, window, shiftAmount, mode, newFilter);
  }

  public static class Factory extends BaseCopperMeasureFactory<LeadLagMeasure> {

    public static final Factory INSTANCE = new Factory();

    public LeadLagMeasure create(
        final IInternalCopperMeasure underlyingMeasure,
        final MeasureMetadata metadata,
        final ContinuousQueryHandlerParameters continuousQueryHandlerParameters,
        final WindowBuilder window,
        final int shiftAmount,
        final NavigationMode navigationMode,
        final AnalyticFilter filter) {
      // All creation paths in this factory end here, so each instance passes through bootstrap.
      return bootstrap(
          new LeadLagMeasure(underlyingMeasure, metadata, continuousQueryHandlerParameters, window, shiftAmount, navigationMode, filter));
    }

    @Override
    public LeadLagMeasure createFrom(
        final LeadLagMeasure measure, List<IInternalCopperMeasure> newDependencies) {
      // Index 0 replaces the underlying measure and extra entries are ignored; an empty list
      // throws IndexOutOfBoundsException.
      return create(
          newDependencies.get(0),
          measure.metadata,
          measure.continuousQueryHandlerParameters,
          measure.window,
          measure.shiftAmount,
          measure.mode,
          measure.filter);
    }

    @Override
    public LeadLagMeasure createFrom(
        final LeadLagMeasure measure,
        final ContinuousQueryHandlerParameters newContinuousQueryHandlerParameters) {
      // Only the query-handler parameters change.
      return create(
          measure.underlyingMeasure,
          measure.metadata,
          newContinuousQueryHandlerParameters,
          measure.window,
          measure.shiftAmount,
          measure.mode,
          measure.filter);
    }

    @Override
    protected LeadLagMeasure createFromSafely(LeadLagMeasure measure, MeasureMetadata newMetadata) {
      // Only the metadata changes.
      return create(
          measure.underlyingMeasure,
          newMetadata,
          measure.continuousQueryHandlerParameters,
          measure.window,
          measure.shiftAmount,
          measure.mode,
          measure.filter);
    }

    @Override
    public String createDefaultName(LeadLagMeasure measure) {
      // Zero counts as "lag": shift 2 on "pnl" gives "lead.(pnl, 2).over(…)", while 0 gives
      // "lag.(pnl, 0)" and -1 gives "lag.(pnl, -1)".
      final String function = measure.shiftAmount > 0 ? "lead" : "lag";
      // This uses the underlying measure's name, as the other window measures do.
      return function
          + ".("
          + measure.underlyingMeasure.getName()
          + ", "
          + measure.shiftAmount
          + ").over("
          + measure.window
          + ")";
    }
  }
}
