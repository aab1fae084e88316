/*
 * Holds an aggregation function name and a measure until over is given a window, then builds a
 * WindowReduceMeasure with no metadata, no filter and default query-handler settings.
 */
package com.ixdaro.activepivot.copper.private_.measure.window;

import com.ixdaro.activepivot.copper.api.CopperAnalyticMeasure;
import com.ixdaro.activepivot.copper.api.CopperMeasure;
import com.ixdaro.activepivot.copper.api.CopperMeasureOver;
import com.ixdaro.activepivot.copper.api.Window;
import com.ixdaro.activepivot.copper.internal.measure.window.WindowBuilder;
import com.ixdaro.activepivot.core.intf.internal.copper.ContinuousQueryHandlerParameters;
import com.ixdaro.activepivot.core.intf.internal.copper.measure.IInternalCopperMeasure;

/**
 * Builder for {@link WindowReduceMeasure}.
 *
 */
public class WindowReduceMeasureBuilder implements CopperMeasureOver {

  protected final String aggregationFunction;
  protected final CopperMeasure measure;

  public WindowReduceMeasureBuilder(final String aggregationFunction, final CopperMeasure measure) {
    this.aggregationFunction = aggregationFunction;
    this.measure = measure;
  }

  @Override
  public CopperAnalyticMeasure over(Window window) {
    // The window and measure must be the internal types, or the casts throw ClassCastException;
    // the function name is checked only later, when the measure's type or description is computed.
    return WindowReduceMeasure.Factory.INSTANCE.create(
        aggregationFunction,
        (WindowBuilder) window,
        (IInternalCopperMeasure) measure,
        null,
        ContinuousQueryHandlerParameters.defaultSettings(),
        null);
  }
}
