package com.ixdaro.activepivot.core.intf.api.query.realtime;

import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.api.query.IGetAggregatesQuery;
import com.ixdaro.activepivot.core.intf.api.query.result.ICellSet;

/**
 * Represents a continuous query evaluated on an ActivePivot. It is associated with a listener which
 * will be called when the query is reevaluated.
 *
 * <p>A continuous query is canceled when:
 *
 * <ul>
 *   <li>{@link #stop} is called.
 *   <li>The application server is stopped.
 *   <li>{@link AgentException} occurs and its {@link
 *       AgentException#recoverable} is <code>false</code>.
 *   <li>The server (or an administrator) cancels it.
 * </ul>
 *
 */
public interface IGetAggregatesContinuousQuery
		extends IActivePivotContinuousQuery<ICellSet, IVersionedContinuousQueryUpdate<ICellSet>> {

	/** @return The underlying {@link IGetAggregatesQuery} query */
	IGetAggregatesQuery getUnderlyingQuery();

	/** @return The pivot of the species to get the version tracker */
	IMultiVersionActivePivot getPivot();

}
