package com.ixdaro.activepivot.core.intf.internal.query.aggregates;

import com.ixdaro.activepivot.core.intf.api.query.realtime.IActivePivotContinuousQuery;
import com.ixdaro.activepivot.core.intf.internal.query.IContinuousQueryUpdateWithBranches;
import com.ixdaro.activepivot.core.intf.internal.query.IMultiGetAggregatesNotificationQuery;

/**
 * Continuous query built on top of an {@link IMultiGetAggregatesNotificationQuery}.
 */
public interface IMultiGetAggregatesNotificationContinuousQuery
    extends IActivePivotContinuousQuery<int[], IContinuousQueryUpdateWithBranches<int[]>> {

  /**
   * @return the underlying {@link IMultiGetAggregatesNotificationQuery} of this query.
   */
  IMultiGetAggregatesNotificationQuery getUnderlyingQuery();

}
