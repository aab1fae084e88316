package com.ixdaro.activepivot.core.impl.internal.logging.impl;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IUserAuthentication;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.tech.core.internal.log.IQueryTiming;

/**
 * Base of the timings of the queries of a cube: the type of the query, the user who ran it, the
 * epoch it read and whether it was a real-time (continuous) query.
 */
public abstract class ATiming implements IQueryTiming {

	/** Type of the query. */
	protected String type;

	/** Name of the user who ran the query, may be null. */
	protected String user;

	/** Id of the epoch the query read. */
	protected long epochId;

	/** Whether the query was a real-time (continuous) query. */
	protected boolean realtime;

	/**
	 * @param session the cube version a query runs on
	 * @return the name of the user the query runs for, as its {@link IUserAuthentication} context
	 *         value gives it, or null
	 */
	public static String extractUsername(final IActivePivotVersion session) {
		final IUserAuthentication authentication = session.getContext().get(IUserAuthentication.class);
		// With no authentication context value the query has no known user, so null is returned
		// instead of failing.
		return authentication == null ? null : authentication.getName();
	}

	@Override
	public String getType() {
		return this.type;
	}

	@Override
	public void setType(final String type) {
		this.type = type;
	}

	public String getUser() {
		return this.user;
	}

	public void setUser(final String user) {
		this.user = user;
	}

	/**
	 * The id is a primitive, so a timing whose epoch was never set reports 0, not null.
	 */
	public long getEpochId() {
		return this.epochId;
	}

	public void setEpochId(final long epochId) {
		this.epochId = epochId;
	}

	@Override
	public boolean isRealtime() {
		return this.realtime;
	}

	/**
	 * A timing that is never marked real-time reports false.
	 */
	public void setRealtime(final boolean realtime) {
		this.realtime = realtime;
	}
}
