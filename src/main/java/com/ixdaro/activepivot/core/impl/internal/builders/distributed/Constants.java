package com.ixdaro.activepivot.core.impl.internal.builders.distributed;

/**
 * Constants used in this package.
 */
public final class Constants {

  private Constants() {
    // private constructor enforcing this class not to be instantiated.
  }

  /**
   * Key under which the distributed drillthrough executor plugin is registered and looked up.
   */
  public static final String DRILLTHROUGH_EXECUTOR_PLUGIN_KEY = "DISTRIBUTED_DT_EXECUTOR";

  /**
   * Default path for protocols.
   */
  public static final String DEFAULT_PROTOCOL_PATH = "jgroups-protocols/protocol-udp.xml";
}
