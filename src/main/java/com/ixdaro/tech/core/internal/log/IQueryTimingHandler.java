package com.ixdaro.tech.core.internal.log;

/** Handles query timings. */
public interface IQueryTimingHandler {

  /**
   * Called once for each timing to be recorded; what happens next depends on the implementation.
   */
  public void handleTiming(IQueryTiming timing);
}
