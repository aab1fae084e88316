package com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl;

/**
 * Object to be serialized in a MDX timing query log. Provides detailed measures on a continuous MDX
 * request.
 */
public class ContinuousMdxTiming extends AContinuousQueryTiming {

  /** MDX timing type. */
  public static final String MDX_TIMING_KEY = "MDX";

  /** The Mdx of the executed request. */
  protected String mdx;

  /** The selected context values when the request was created. */
  protected String[] contextValues;

  /** The second timing captured, linked to query runner. */
  protected long computeUpdatesTiming = -1L;

  /** The third timing captured, linked to UI listeners notification. */
  protected long notifyUpdatesTiming = -1L;

  /** The first timing captured, linked to contextValue processing. */
  protected long computeImpactTiming = -1L;

  /** MDX timing instance for custom serialization. */
  public ContinuousMdxTiming() {
    // The type is set after the parent constructor so that the MDX key is the one serialized.
    super();
    this.type = MDX_TIMING_KEY;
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

  /**
   * Get the selected context values when the request was created.
   *
   * @return the selected context values when the request was created
   */
  public String[] getContextValues() {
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
   * Returns the first timing captured, linked to contextValue processing.
   *
   * @return the first timing captured, linked to contextValue processing
   */
  public long getComputeImpactTiming() {
    // A value of -1 means the timing was never captured, since the field starts at -1.
    return computeImpactTiming;
  }

  /**
   * Sets the first timing captured, linked to contextValue processing.
   *
   * @param computeImpactTiming the first timing captured, linked to contextValue
   *     processing.
   */
  public void setComputeImpactTiming(long computeImpactTiming) {
    this.computeImpactTiming = computeImpactTiming;
  }

  /**
   * Returns the second timing captured, linked to query runner.
   *
   * @return the second timing captured, linked to query runner
   */
  public long getComputeUpdatesTiming() {
    return computeUpdatesTiming;
  }

  /**
   * Sets the second timing captured, linked to query runner.
   *
   * @param computeUpdatesTiming the second timing captured, linked to query runner
   */
  public void setComputeUpdatesTiming(long computeUpdatesTiming) {
    this.computeUpdatesTiming = computeUpdatesTiming;
  }

  /**
   * Returns the third timing captured, linked to UI listeners notification.
   *
   * @return the third timing captured, linked to UI listeners notification
   */
  public long getNotifyUpdatesTiming() {
    return notifyUpdatesTiming;
  }

  /**
   * Sets the third timing captured, linked to UI listeners notification.
   *
   * @param notifyUpdatesTiming the third timing captured, linked to UI listeners notification
   */
  public void setNotifyUpdatesTiming(long notifyUpdatesTiming) {
    this.notifyUpdatesTiming = notifyUpdatesTiming;
  }
}
