package com.ixdaro.tech.mvcc.internal.impl;

import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.api.IVersion;

import lombok.Getter;

/**
 * An abstract implementation of {@link IVersion} interface.
 */
public abstract class AVersion implements IVersion {

	/** The epoch of the version. */
	@Getter
	protected final IEpoch epoch;

	/**
	 * Constructor of the AVersion.
	 *
	 * @param epoch The associated epoch.
	 */
	protected AVersion(final IEpoch epoch) {
		// The epoch is stored as given; toString dereferences it, so a null epoch makes toString
		// throw.
		this.epoch = epoch;
	}


	@Override
	public String toString() {
		// Prints the epoch through its own toString, which for Epoch is just the id, followed by
		// its branch.
		return getClass().getSimpleName()
				+ " ("
				+ this.epoch
				+ ", branch="
				+ this.epoch.getBranch()
				+ ")";
	}

}
