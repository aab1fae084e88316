package com.ixdaro.tech.mvcc.api;

/**
 * Versions hold the state of a {@link IMultiVersionRecord} at a certain point in time, and can be held by maintained in
 * an {@link IVersionHistory}.
 *
 */
public interface IVersion {

	/** @return The {@link IEpoch} at which this version is committed. */
	public IEpoch getEpoch();

	/** @return The identifier of the epoch at which the version is committed. */
	public default long getEpochId() {
		// Requires getEpoch to return a non-null epoch, otherwise this throws a
		// NullPointerException.
		return getEpoch().getId();
	}
}
