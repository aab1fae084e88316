package com.ixdaro.activepivot.core.intf.api.query.realtime;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextSnapshot;
import com.ixdaro.tech.core.api.agent.AgentException;
import com.ixdaro.tech.core.api.query.realtime.IContinuousQuery;
import com.ixdaro.tech.core.api.query.realtime.IContinuousQueryListener;
import com.ixdaro.tech.core.api.query.realtime.IContinuousQueryUpdate;

import java.util.List;

/**
 * Represents a continuous query in an ActivePivot context. It is registered on an ActivePivot branch.
 * It is associated with an update listener which will be called when the continuous query is
 * reevaluated.
 *
 * @param <ResultT> class representing the output results of the query
 * @param <UpdateT> representation of the update of the result set between two evaluations
 */
public interface IActivePivotContinuousQuery<ResultT, UpdateT extends IContinuousQueryUpdate<ResultT>>
		extends IContinuousQuery<ResultT, UpdateT> {

	/** Key used in a traced plugin to set whether the query is subscribed to push. */
	String IS_PUSH_ENABLED = "isPushEnabled";

	/** @return The ActivePivot id on which the query has been registered */
	String getPivotId();

	/** @return The associated context values */
	IContextSnapshot getContextSnapshot();

	/** @return the flag to know if the query is subscribed to push. */
	boolean isPushEnabled();

	/**
	 * Stops this query but does not deregister it from the endpoint or the client. This allows the query to be stopped
	 * just in time between an admin operation and a client's request. The listeners should be given to another endpoint
	 * or a client.
	 *
	 * @return The list of registered {@link IContinuousQueryListener}.
	 * @throws AgentException if the operation is not successful.
	 */
	List<? extends IContinuousQueryListener<ResultT, UpdateT>> stopWithoutDeregistration() throws AgentException;

	/**
	 * Sets up of the associated user contexts when context-aware behaviours are active.
	 */
	void setUpUserContexts();

	/**
	 * Clears associated user context values when context-aware behaviours are active.
	 */
	void clearUserContexts();
}
