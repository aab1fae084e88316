/*
 * Builds dotted logger names under one root track and creates a java.util.logging Logger for each,
 * shared as static fields.
 */
package com.ixdaro.activepivot.core.impl.internal.observability;

import java.util.logging.Logger;

/** Provides loggers under tracks ({@link Logger#getName()}) for various ActivePivot concepts. */
public class CubeLoggerConstants {

  /**
   * Stops this holder of static constants from being instantiated.
   */
  private CubeLoggerConstants() {}

  public static final String ACTIVE_PIVOT = "atoti.server.active_pivot";

  public static final String TRANSACTION = ACTIVE_PIVOT + ".transaction";
  public static final Logger TRANSACTION_LOGGER = Logger.getLogger(TRANSACTION);

  public static final String CONTINUOUS_QUERY = ACTIVE_PIVOT + ".query.continuous";
  public static final Logger CONTINUOUS_QUERY_LOGGER = Logger.getLogger(CONTINUOUS_QUERY);

  /**
   * Each name extends its parent by a dot segment, e.g.
   * atoti.server.active_pivot.query.continuous.mdx, so it inherits the parent logger's settings.
   */
  public static final String CONTINUOUS_QUERY_MDX = CONTINUOUS_QUERY + ".mdx";
  public static final Logger CONTINUOUS_QUERY_MDX_LOGGER = Logger.getLogger(CONTINUOUS_QUERY_MDX);

  public static final String CONTINUOUS_QUERY_DRILLTHROUGH =
      CONTINUOUS_QUERY + ".drillthrough";
  public static final Logger CONTINUOUS_QUERY_DRILLTHROUGH_LOGGER =
      Logger.getLogger(CONTINUOUS_QUERY_DRILLTHROUGH);
}
