package com.ixdaro.tech.mvcc.internal.impl;

import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.api.IVersion;

import lombok.Getter;

/**
 * Base version class giving access to a base.
 * 
 * @param <V> implementation type
 * @param <B> base type
 * @param <T> base transaction type
 */
public abstract class ABasedVersion<V extends IVersion, B, T> extends AVersion {

	@Getter
	protected final B base;
	
	
	protected ABasedVersion(final IEpoch epoch, final B base) {
		super(epoch);
		this.base = base;
	}

	/**
	 * @param newVersion
	 *            A new version of the object.
	 */
	@SuppressWarnings("unused")
	public void markObsolete(final V newVersion, final T transaction) {
		// Default behavior is nothing to do.
	}

	public void markAsOldestVersion() {
		// Default behavior is nothing to do.
	}

}
