package com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl;

import java.util.Collection;

/**
 * Object to be serialized in a GAQ timing query log. Provides detailed measures on a continuous GAQ
 * request.
 */
public class ContinuousGaqTiming extends AContinuousQueryTiming {

  /** GAQ timing type. */
  public static final String TYPE = "GET_AGGREGATES";

  /** The time spent filling potential locations. */
  protected long computeUpdatesTiming = -1L;

  /** The time spent notifying updates to the UI listeners. */
  protected long notifyUpdatesTiming = -1L;

  /** The time spent sorting and filling potential locations. */
  protected long computeImpactTiming = -1L;

  /** The collection of locations for the continuous GAQ. */
  protected Collection<String> locations;

  /** The collection of measures for the continuous GAQ. */
  protected Collection<String> measures;

  /** The collection of additional measures for the continuous GAQ. */
  protected Collection<String> additionalMeasures;

  /** The selected context values when the request was created. */
  protected String[] contextValues;

  /** The pivot on which the query was running. */
  protected String pivot;

  /** The Mdx of the executed request. */
  protected String mdx;

  /** GAQ timing instance for custom serialization. */
  public ContinuousGaqTiming() {
    // The type is set after the parent constructor so that this value, not any default from the
    // parent, is what gets serialized.
    super();
    // The type string tells the serialized timing logs apart from the MDX kind.
    this.type = TYPE;
  }

  /**
   * Get the time spent sorting and filling potential locations.
   *
   * @return the time spent sorting and filling potential locations
   */
  public long getComputeImpactTiming() {
    // A value of -1 means the timing was never set, since the field starts at -1.
    return computeImpactTiming;
  }

  /**
   * Sets the time spent sorting and filling potential locations.
   *
   * @param computeImpactTiming the time spent sorting and filling potential locations
   */
  public void setComputeImpactTiming(long computeImpactTiming) {
    this.computeImpactTiming = computeImpactTiming;
  }

  /**
   * Get the time spent filling potential locations.
   *
   * @return the time spent filling potential locations
   */
  public long getComputeUpdatesTiming() {
    return computeUpdatesTiming;
  }

  /**
   * Sets the time spent filling potential locations.
   *
   * @param computeUpdatesTiming the time spent filling potential locations
   */
  public void setComputeUpdatesTiming(long computeUpdatesTiming) {
    this.computeUpdatesTiming = computeUpdatesTiming;
  }

  /**
   * Get the time spent notifying updates to the UI listeners.
   *
   * @return the time spent notifying updates to the UI listeners
   */
  public long getNotifyUpdatesTiming() {
    return notifyUpdatesTiming;
  }

  /**
   * Sets the time spent notifying updates to the UI listeners.
   *
   * @param notifyUpdatesTiming the time spent notifying updates to the UI listeners
   */
  public void setNotifyUpdatesTiming(long notifyUpdatesTiming) {
    this.notifyUpdatesTiming = notifyUpdatesTiming;
  }

  /**
   * Get the collection of locations for the continuous GAQ.
   *
   * @return the collection of locations for the continuous GAQ
   */
  public Collection<String> getLocations() {
    // This may be null when the setter was never called; the collection is stored and returned
    // without any copy in this class.
    return locations;
  }

  /**
   * Sets the collection of locations for the continuous GAQ.
   *
   * @param locations the collection of locations for the continuous GAQ
   */
  public void setLocations(Collection<String> locations) {
    this.locations = locations;
  }

  /**
   * Get the collection of measures for the continuous GAQ.
   *
   * @return the collection of measures for the continuous GAQ
   */
  public Collection<String> getMeasures() {
    return measures;
  }

  /**
   * Sets the collection of measures for the continuous GAQ.
   *
   * @param measures the collection of measures for the continuous GAQ
   */
  public void setMeasures(Collection<String> measures) {
    this.measures = measures;
  }

  /**
   * Get the collection of additional measures for the continuous GAQ.
   *
   * @return the collection of additional measures for the continuous GAQ
   */
  public Collection<String> getAdditionalMeasures() {
    return additionalMeasures;
  }

  /**
   * Sets the collection of additional measures for the continuous GAQ.
   *
   * @param additionalMeasures the collection of additional measures for the continuous GAQ
   */
  public void setAdditionalMeasures(Collection<String> additionalMeasures) {
    this.additionalMeasures = additionalMeasures;
  }

  /**
   * Get the selected context values when the request was created.
   *
   * @return the selected context values when the request was created
   */
  public String[] getContextValues() {
    // The array is handed back as stored, so changes made by a caller show up in this object.
    return contextValues;
  }

  /**
   * Sets the selected context values when the request was created.
   *
   * @param contextValues the selected context values when the request was created.
   */
  public void setContextValues(String[] contextValues) {
    this.contextValues = contextValues;
  }

  /**
   * Get the pivot on which the query was running.
   *
   * @return the pivot on which the query was running
   */
  public String getPivot() {
    return pivot;
  }

  /**
   * Sets the pivot on which the query was running.
   *
   * @param pivot the pivot on which the query was running.
   */
  public void setPivot(String pivot) {
    this.pivot = pivot;
  }

  /**
   * Get the mdx of the executed request.
   *
   * @return the mdx of the executed request
   */
  public String getMdx() {
    return mdx;
  }

  /**
   * Sets the mdx of the executed request.
   *
   * @param mdx the mdx of the executed request
   */
  public void setMdx(String mdx) {
    this.mdx = mdx;
  }
}
