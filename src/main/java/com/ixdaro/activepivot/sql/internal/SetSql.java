package com.ixdaro.activepivot.sql.internal;

/**
 * Accepts any set command: "SET name value"
 */
public final class SetSql implements IPreparedSql {

  /**
   * Stateless, so one shared instance serves every SET command.
   */
  public static final SetSql INSTANCE = new SetSql();

  private SetSql() {
    // Limit instances creation to the singleton
  }

}
