package com.ixdaro.activepivot.core.intf.api.realtime;

import com.ixdaro.activepivot.core.intf.api.location.ILocation;

import java.util.Set;

/** Impact of a streaming update on a continuous query. */
public interface IImpact {

	/** @return the set of {@link ILocation}s that are affected by the streaming update. */
	Set<ILocation> getImpact();

	/** @return the set of {@link ILocation}s that where the point removed by the update. */
	Set<ILocation> getRemovedPointCandidates();

	/**
	 * Returns true if the handler computes that a full refresh must be done.
	 *
	 * @return <code>true</code> if the query should compute synchronously a full refresh.
	 */
	boolean isFullRefresh();

	/**
	 * Returns the location used to compute the impact.
	 *
	 * @return the location used to compute the impact.
	 */
	ILocation getOriginalLocation();
}
