/*
 * Holds a measure, a shift amount and a navigation mode until over is given a window, then builds
 * a LeadLagMeasure with no metadata, no filter and default query-handler settings.
 */
package com.ixdaro.activepivot.copper.private_.measure.window;

import com.ixdaro.activepivot.copper.api.CopperAnalyticMeasure;
import com.ixdaro.activepivot.copper.api.CopperMeasure;
import com.ixdaro.activepivot.copper.api.CopperMeasureOver;
import com.ixdaro.activepivot.copper.api.NavigationMode;
import com.ixdaro.activepivot.copper.api.Window;
import com.ixdaro.activepivot.copper.internal.measure.window.WindowBuilder;
import com.ixdaro.activepivot.core.intf.internal.copper.ContinuousQueryHandlerParameters;
import com.ixdaro.activepivot.core.intf.internal.copper.measure.IInternalCopperMeasure;

/**
 * Builder for {@link LeadLagMeasure}.
 *
 */
public class LeadLagMeasureBuilder implements CopperMeasureOver {

  protected final CopperMeasure measure;
  protected final int shiftAmount;
  protected final NavigationMode mode;

  public LeadLagMeasureBuilder(final CopperMeasure measure, final int shiftAmount, final NavigationMode mode) {
    this.measure = measure;
    this.shiftAmount = shiftAmount;
    this.mode = mode;
  }

  @Override
  public CopperAnalyticMeasure over(Window window) {
    // The measure and window must be the internal types, or the casts throw ClassCastException; a
    // null mode passes through and is replaced with EXACT only in the measure's description.
    return LeadLagMeasure.Factory.INSTANCE.create(
        (IInternalCopperMeasure) measure,
        null,
        ContinuousQueryHandlerParameters.defaultSettings(),
        (WindowBuilder) window,
        shiftAmount,
        mode,
        null);
  }
}
