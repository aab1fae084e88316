package com.ixdaro.activepivot.core.intf.internal.realtime;

import lombok.experimental.UtilityClass;

/**
 * Real-time constants.
 */
@UtilityClass
public class RealTimeUtils {

  /**
   * Plugin key of the commit-on-store handler.
   */
  public static final String COMMIT_ON_STORE_HANDLER_PLUGIN_KEY = "STORE_TICK";

  /**
   * Plugin key of the commit-on-store stream.
   */
  public static final String COMMIT_ON_STORE_STREAM_PLUGIN_KEY = "STORE_TICK";

}
