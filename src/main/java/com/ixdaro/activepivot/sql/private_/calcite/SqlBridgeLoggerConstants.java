/*
 * Defines the logger category names of the SQL bridge and its protocol, and creates one SLF4J
 * logger for each name.
 */
package com.ixdaro.activepivot.sql.private_.calcite;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SqlBridgeLoggerConstants {

  private SqlBridgeLoggerConstants() {}

  public static final String SQL_BRIDGE = "atoti.server.query.sqlbridge";

  /**
   * Sits below SQL_BRIDGE in the dotted name hierarchy, so logging configuration on the parent
   * category can also reach it.
   */
  public static final String SQL_BRIDGE_PROTOCOL = "atoti.server.query.sqlbridge.protocol";

  /** Logger of the SQL bridge. */
  public static final Logger SQL_BRIDGE_LOGGER = LoggerFactory.getLogger(SQL_BRIDGE);

  /** Logger of the SQL bridge protocol. */
  public static final Logger SQL_BRIDGE_PROTOCOL_LOGGER = LoggerFactory.getLogger(SQL_BRIDGE_PROTOCOL);
}
