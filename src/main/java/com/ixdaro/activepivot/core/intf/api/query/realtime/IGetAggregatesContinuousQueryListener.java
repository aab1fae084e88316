package com.ixdaro.activepivot.core.intf.api.query.realtime;

import com.ixdaro.activepivot.core.intf.api.query.result.ICellSet;
import com.ixdaro.tech.core.api.query.realtime.IContinuousQueryListener;

/**
 * Interface of a listener of an {@link IGetAggregatesContinuousQuery}
 *
 */
public interface IGetAggregatesContinuousQueryListener
		extends IContinuousQueryListener<ICellSet, IVersionedContinuousQueryUpdate<ICellSet>> {
}
