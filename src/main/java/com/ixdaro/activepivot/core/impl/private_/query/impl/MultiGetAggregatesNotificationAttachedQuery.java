/*
 * Attached form of a multi-get-aggregates notification query that can only run as a continuous
 * query. Any direct execution is rejected with a QueryException.
 */
package com.ixdaro.activepivot.core.impl.private_.query.impl;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.internal.query.IMultiGetAggregatesNotificationQuery;
import com.ixdaro.activepivot.core.intf.internal.query.impl.ASyncAttachedQuery;
import com.ixdaro.tech.core.api.query.QueryException;

/** Simple {@link IMultiGetAggregatesNotificationQuery} that cannot be executed. */
public class MultiGetAggregatesNotificationAttachedQuery
    extends ASyncAttachedQuery<
        int[], IActivePivotVersion, IMultiGetAggregatesNotificationQuery> {

  public MultiGetAggregatesNotificationAttachedQuery(
      IMultiGetAggregatesNotificationQuery query, IActivePivotVersion resultContext) {
    super(query, resultContext);
  }

  @Override
  public int[] execute() throws QueryException {
    // Fails every time, and the message names the query interface.
    throw new QueryException(
        this.originatingQuery, IMultiGetAggregatesNotificationQuery.class.getSimpleName()
            + " can only be continuous");
  }

  @Override
  public String getType() {
    // Same type string as the continuous variant of this query.
    return "MULTI_GET_AGGREGATES";
  }
}
