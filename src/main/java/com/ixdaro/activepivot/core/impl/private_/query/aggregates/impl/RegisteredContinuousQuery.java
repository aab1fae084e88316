package com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.query.realtime.IGetAggregatesContinuousQuery;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IRegisteredGetAggregatesContinuousQuery;

/**
 * A simple {@link IRegisteredGetAggregatesContinuousQuery} implementation to wrap
 * a continuous query with a version id.
 */
public final class RegisteredContinuousQuery implements IRegisteredGetAggregatesContinuousQuery {

	/** The continuous query */
	protected final IGetAggregatesContinuousQuery continuousQuery;
	/**  Epoch id when query was registered */
	protected final long registrationVersionId;

	/**
	 * Constructor.
	 *
	 * @param continuousQuery the registered query
	 * @param pivotVersion the {@link IActivePivotVersion} the query is registered on
	 */
	public RegisteredContinuousQuery(final IGetAggregatesContinuousQuery continuousQuery, final IActivePivotVersion pivotVersion) {
		// The epoch is read once at construction; later pivot versions do not change the
		// registration id.
		super();
		this.continuousQuery = continuousQuery;
		this.registrationVersionId = pivotVersion.getEpochId();
	}

	@Override
	public IGetAggregatesContinuousQuery getContinuousQuery() {
		return this.continuousQuery;
	}

	@Override
	public long getRegistrationVersionId() {
		return this.registrationVersionId;
	}

}
