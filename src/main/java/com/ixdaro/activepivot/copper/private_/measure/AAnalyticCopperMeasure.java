package com.ixdaro.activepivot.copper.private_.measure;

import com.ixdaro.activepivot.copper.api.CopperAnalyticMeasure;
import com.ixdaro.activepivot.copper.internal.measure.window.WindowBuilder;
import com.ixdaro.activepivot.copper.private_.PropertiesCodec;
import com.ixdaro.activepivot.core.intf.internal.copper.ContinuousQueryHandlerParameters;
import com.ixdaro.activepivot.core.intf.internal.copper.IInternalCopperContext;
import com.ixdaro.activepivot.core.intf.internal.copper.MeasureMetadata;
import com.ixdaro.activepivot.core.intf.internal.copper.measure.IInternalCopperMeasure;

import java.util.List;

/**
 * Base class for analytic Copper measures.
 *
 */
public abstract class AAnalyticCopperMeasure extends BaseCopperMeasure
    implements CopperAnalyticMeasure {

  /** Filtering criterion to apply on measure, in addition to the query MDX. */
  protected final AnalyticFilter filter;

  protected AAnalyticCopperMeasure(
      List<IInternalCopperMeasure> dependencies,
      MeasureMetadata metadata,
      ContinuousQueryHandlerParameters continuousQueryHandlerParameters,
      AnalyticFilter filter) {
    super(dependencies, metadata, continuousQueryHandlerParameters);
    this.filter = filter;
  }

  /**
   * Creates a {@link PropertiesCodec} filled with the properties common to all analytic measures.
   */
  public PropertiesCodec createPropertiesCodec(
      IInternalCopperContext ctx, WindowBuilder window, IInternalCopperMeasure underlyingMeasure) {
    // Subclasses call this first and then add their own properties to the returned codec.
    PropertiesCodec properties = this.initializePropertiesCodec(ctx, underlyingMeasure);

    // Write properties common to all Analytic functions
    final String alternateHierarchy = window.hierarchy.getIdentifier().toDescription();

    properties
        .writeUnderlyingMeasure(ctx.getMeasureName(underlyingMeasure))
        .write("traversalHierarchy", alternateHierarchy)
        .write("partitionLevels", window.partitionByLevel)
        .write("orderedWindow", window.ordered);

    // Register the continuous query handlers
    if (this.continuousQueryHandlerParameters.keepDefaultHandlers()) {
      // FULL_REFRESH is listed before any additional handlers, and only while default handlers are
      // kept.
      properties.addContinuousQueryHandlerKey("FULL_REFRESH");
    }
    properties.addContinuousQueryHandlerKeys(
        this.continuousQueryHandlerParameters.additionalContinuousQueryHandlers());

    // Reverse order
    if (window.reverse) {
      // reverseHierarchyOrder is written only when true; excludeCurrent is always written.
      properties.write("reverseHierarchyOrder", true);
    }

    // Is exclude current.
    properties.write("excludeCurrent", window.isCurrentExcluded());

    return properties;
  }
}
