/*
 * Monitors one continuous get-aggregates query: it reads the underlying query's locations,
 * measures, additional measures and pivot id into string arrays, and lists the attributes and
 * operations a monitoring client can use. It has no child components. getQueryInfo builds a
 * multi-line text description from those arrays and from the subclass's getContextValues, then
 * caches it in queryInfo. After that first call, later changes to the query no longer show in the
 * text. Subclasses supply the parent MDX, the multi-query and the context group.
 */
package com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl;

import com.ixdaro.activepivot.core.impl.internal.location.InternalLocationUtil;
import com.ixdaro.activepivot.core.intf.api.description.IMeasureMemberDescription;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.query.realtime.IGetAggregatesContinuousQuery;
import com.ixdaro.tech.core.api.property.IProperty;
import com.ixdaro.tech.core.api.property.impl.Property;
import com.ixdaro.tech.core.internal.monitoring.IMonitoredComponent;
import com.ixdaro.tech.core.internal.monitoring.IOperationInfo;
import com.ixdaro.tech.core.internal.monitoring.impl.SimpleCallOperationInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Monitor for a query running on an {@link IActivePivot}.
 *
 * @see AContinuousHandlerMonitor
 */
public abstract class AContinuousGAQMonitor extends AContinuousQueryMonitor implements IMonitoredComponent {
  /**
   * Query which is monitored.
   */
  protected final IGetAggregatesContinuousQuery continuousQuery;

  /**
   * String representing the query.
   */
  protected String queryInfo;

  /**
   * Constructor.
   *
   * @param q Query which is monitored.
   */
  protected AContinuousGAQMonitor(IGetAggregatesContinuousQuery q) {
    // Only the query reference is stored; every getter reads the underlying query when it is
    // called, not at construction.
    this.continuousQuery = q;
  }

  @Override
  public List<IProperty> getAvailableAttributes() {
    // A new fixed-size list is built on each call, with the same eight properties in the same
    // order.
    return Arrays.asList(
            new Property("Parent MDX query", "Mdx"),
            new Property("Parent continuous MDX query monitor","MultiQuery"),
            new Property("Context group","contextGroup"),
            new Property("Context values","contextValues"),
            new Property("Locations"),
            new Property("Measures"),
            new Property("Additional Measures","additionalMeasures"),
            new Property("Pivot Id","pivotId")
    );
  }

  public abstract String getMultiQuery();
  public abstract String getContextGroup();

  /**
   * Built once for all instances and wrapped unmodifiable, so the one shared list that
   * getAvailableOperations returns cannot be changed by callers.
   */
  protected static final List<IOperationInfo> availableOperations;

  static {
    List<IOperationInfo> _availableOperations = new ArrayList<>();
    _availableOperations.add(new SimpleCallOperationInfo("getMdx","The parent mdx originating this continuous GAQ (if any)", String.class));
    _availableOperations.add(new SimpleCallOperationInfo("report","Report all statistics of the continuous GAQ", String.class));

    availableOperations = Collections.unmodifiableList(_availableOperations);
  }
  @Override
  public List<IOperationInfo> getAvailableOperations() { return availableOperations; }

  @Override
  public Map<String, ? extends IMonitoredComponent> getMonitoredChildren() {
    // A leaf in the monitoring tree: it always returns the empty immutable map.
    return Collections.emptyMap();
  }

  public String[] getLocations() {
    Collection<ILocation> locations = continuousQuery.getUnderlyingQuery().getLocations();
    String[] res = new String[locations.size()];
    int i = 0;
    for (ILocation location : locations) {
      // Each location is rendered together with the pivot id; the array follows the collection's
      // iteration order.
      res[i++] = InternalLocationUtil.locationToString(location, getPivotId());
    }
    return res;
  }

  public String[] getMeasures() {
    Collection<String> measures = continuousQuery.getUnderlyingQuery().getMeasureSelections();
    // A null selection becomes an empty array, so getOrCreateQueryInfo can test the length instead
    // of checking for null.
    if (measures == null) {
      return new String[0];
    }

    String[] res = new String[measures.size()];
    int i = 0;
    for (String measure : measures) {
      res[i++] = measure;
    }
    return res;
  }

  public String[] getAdditionalMeasures() {
    Collection<IMeasureMemberDescription> measures = continuousQuery.getUnderlyingQuery().getAdditionalMeasures();
    if (measures == null) {
      return new String[0];
    }

    String[] res = new String[measures.size()];
    int i = 0;
    for (IMeasureMemberDescription measure : measures) {
      // Only the measure names are kept, not their full descriptions.
      res[i++] = measure.getName();
    }
    return res;
  }

  public IGetAggregatesContinuousQuery getQuery() {
    return continuousQuery;
  }

  public String getPivotId() {
    return continuousQuery.getPivotId();
  }

  @Override
  public String getQueryInfo() {
    // The text is built only while the cache is empty; later calls return the same string.
    if (queryInfo == null) {
      queryInfo = getOrCreateQueryInfo();
    }
    return queryInfo;
  }

  /**
   * Example: a query named q1 with one location L and no measures, additional measures or context
   * values gives "q1:\n", then the level-2 indent plus "Locations:\n", then the level-3 indent
   * plus "L\n".
   */
  protected String getOrCreateQueryInfo() {
    if (queryInfo != null) {
      return queryInfo;
    }
    final StringBuilder sb = new StringBuilder();
    final String indent = ContinuousQueryMonitoringUtil.indent(2);
    final String indent2 = ContinuousQueryMonitoringUtil.indent(3);
    sb.append(continuousQuery.getName()).append(":\n").append(indent).append("Locations:\n");
    for (String location : getLocations()) {
      sb.append(indent2).append(location).append("\n");
    }
    final String[] measures = getMeasures();
    // The Locations header is always written, even with no locations, while each later section is
    // written only when non-empty.
    if (measures.length > 0) {
      sb.append(indent).append("Measures:\n");
      for (String measure : measures) {
        sb.append(indent2).append(measure).append("\n");
      }
    }
    final String[] additionalMeasures = getAdditionalMeasures();
    if (additionalMeasures.length > 0) {
      sb.append(indent).append("Additional measures:\n");
      for (String aMeasure : additionalMeasures) {
        sb.append(indent2).append(aMeasure).append("\n");
      }
    }
    final String[] context = getContextValues();
    if (context.length > 0) {
      sb.append(indent).append("Context values:\n");
      for (String ctx : context) {
        sb.append(indent2).append(ctx).append("\n");
      }
    }
    return sb.toString();
  }
}
