package com.ixdaro.activepivot.core.intf.internal.query;

import com.ixdaro.activepivot.core.intf.api.query.realtime.IGetAggregatesContinuousQuery;
import com.ixdaro.tech.core.api.query.IQuery;

import java.util.List;

/**
 * Notification query for multiple continuous queries to notify the attached listener.
 *
 */
public interface IMultiGetAggregatesNotificationQuery extends IQuery<int[]> {
	
	/** Plug-in key **/
	String PLUGIN_KEY = "MULTI_GET_AGGREGATES";
	
	/**
	 * Provides the children of the parent query.
	 *
	 * @return the list of {@link IGetAggregatesContinuousQuery}
	 */
	List<IGetAggregatesContinuousQuery> getChildrenGAQs();

	/**
	 * Indicates if members added / removed must trigger notifications
	 *
	 * @return {@code true} if member changes trigger notifications, {@code false} otherwise.
	 */
	boolean listenNewOrRemovedMembers();

	/**
	 * Provides the MDX request
	 *
	 * @return The MDX request
	 */
	String getMdx();
}
