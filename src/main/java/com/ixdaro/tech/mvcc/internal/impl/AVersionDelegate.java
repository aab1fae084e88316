package com.ixdaro.tech.mvcc.internal.impl;

import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.api.IVersion;

import lombok.Getter;

/**
 * Simple delegate implementation of {@link IVersion}.
 *
 * <p>This implementation is just intended to be sub-classed to add behavior.
 */
@Getter
public abstract class AVersionDelegate<V extends IVersion> implements IVersion {
	/** Wrapped version. */
	protected final V delegate;

	/**
	 * Constructor.
	 *
	 * @param delegateVersion delegate version to wrap
	 */
	protected AVersionDelegate(V delegateVersion) {
		// The delegate is stored as given and every epoch lookup goes through it, so it must not
		// be null.
		delegate = delegateVersion;
	}

	/**
	 * Final so that subclasses cannot report an epoch different from the wrapped version's.
	 */
	@Override
	public final IEpoch getEpoch() {
		return delegate.getEpoch();
	}
}
