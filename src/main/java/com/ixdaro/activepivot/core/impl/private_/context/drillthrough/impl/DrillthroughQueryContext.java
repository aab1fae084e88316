/*
 * Holds the inputs of a drillthrough query (cube id, a two-level map of level lists, locations,
 * context and measure names) and hands them back through the IDrillthroughQueryContext getters.
 */
package com.ixdaro.activepivot.core.impl.private_.context.drillthrough.impl;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.query.result.IDrillthroughQueryContext;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Implementation of {@link IDrillthroughQueryContext}.
 */
public class DrillthroughQueryContext implements IDrillthroughQueryContext {
  protected final Map<String, Map<String, List<ILevelInfo>>> dimensions;
  protected final Collection<ILocation> locations;
  protected final IContext context;
  protected final Collection<String> measures;

  /**
   * The CubeId
   */
  protected final String pivotId;

  /**
   * Stores each argument reference as given, without copying or null checks, so any later change
   * the caller makes to these collections shows through the getters, which return the same
   * objects.
   */
  public DrillthroughQueryContext(
      String pivotId,
      Map<String, Map<String, List<ILevelInfo>>> dimensions,
      Collection<ILocation> locations,
      IContext context,
      Collection<String> measures) {
    this.pivotId = pivotId;
    this.dimensions = dimensions;
    this.locations = locations;
    this.context = context;
    this.measures = measures;
  }

  @Override
  public Map<String, Map<String, List<ILevelInfo>>> getDimensions() {
    return this.dimensions;
  }

  @Override
  public Collection<ILocation> getLocations() {
    return this.locations;
  }

  @Override
  public IContext getContext() {
    return this.context;
  }

  @Override
  public Collection<String> getMeasures() {
    return this.measures;
  }

  @Override
  public String getPivotId() {
    return this.pivotId;
  }
}
