package com.ixdaro.activepivot.core.intf.api.contextvalues;

/**
 * Allows to specify the epoch as of which the query has to be evaluated, for a point-in-time query.
 */
public interface IAsOfEpoch extends IContextValue {

  /**
   * @return the requested epoch
   */
  Long getEpoch();

  /**
   * If the asked epoch is no longer available:
   * <p>
   * - If strict is <code>true</code> an exception will be thrown
   * <p>
   * - If strict is <code>false</code> the closest available epoch will be used.
   */
  boolean isStrict();

}
