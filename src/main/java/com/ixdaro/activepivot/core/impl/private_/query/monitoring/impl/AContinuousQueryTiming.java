package com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl;

import com.ixdaro.activepivot.core.impl.internal.logging.impl.ATiming;

/**
 * Base of the timings of the updates of a continuous query: a real-time timing identified by the
 * name of its query.
 */
public abstract class AContinuousQueryTiming extends ATiming {

	/** The name of the continuous query. */
	protected String queryId;

	/** Constructor: the timing of a continuous query is a real-time one. */
	protected AContinuousQueryTiming() {
		// Every subclass is marked real-time from construction, using the flag inherited from
		// ATiming.
		this.realtime = true;
	}

	/** @return the name of the continuous query */
	public String getQueryId() {
		return this.queryId;
	}

	/** @param queryId the name of the continuous query */
	public void setQueryId(final String queryId) {
		this.queryId = queryId;
	}
}
