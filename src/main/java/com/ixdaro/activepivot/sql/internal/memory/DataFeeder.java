package com.ixdaro.activepivot.sql.internal.memory;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.activepivot.sql.private_.calcite.SqlBridgeSchema;

/** Interface for the feeder of data to an {@link InMemorySchema}. */
@FunctionalInterface
public interface DataFeeder {

  /**
   * Feed data to the given {@link SqlBridgeSchema}.
   *
   * @param bridgeSchema SqlBridgeSchema to update with data
   * @param activePivotManager the ActivePivot manager
   */
  void feed(SqlBridgeSchema bridgeSchema, IActivePivotManager activePivotManager);
}
