package com.ixdaro.tech.mvcc.api;

import jakarta.annotation.Nullable;

/**
 * Context relative to a branch head: which epoch is it on, and which branch it is.
 *
 */
public interface IHeadInfo<V extends IVersion> {

	/** @return Head version. */
	public V getVersion();

	/** @return The branch the version is on. */
	public String getBranch();

	/**
	 * @return The branch the up-stream branch is on (ie <code>null</code> if the branch is not a fork, or the name of
	 *         its parent if it is a fork).
	 */
	public @Nullable String getParentBranch();
}
