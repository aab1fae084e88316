package com.ixdaro.tech.mvcc.internal.impl;

import com.ixdaro.tech.mvcc.api.IHeadInfo;
import com.ixdaro.tech.mvcc.api.IVersion;

import jakarta.annotation.Nullable;

import lombok.ToString;

/**
 * Default implementation of {@link IHeadInfo}.
 *
 * @param <V> head version type
 */
@ToString
public class HeadInfo<V extends IVersion> implements IHeadInfo<V> {
	/** The head version. */
	protected final V head;

	/** The parent branch. */
	@Nullable protected final String parentBranch;

	/**
	 * Constructor.
	 *
	 * @param head head version
	 * @param parentBranch parent branch
	 */
	public HeadInfo(final V head, @Nullable final String parentBranch) {
		super();

		// Null is rejected here because getBranch reads the branch through the head's epoch.
		if (head == null) {
			throw new IllegalArgumentException("The head parameter cannot be null.");
		}

		this.head = head;
		this.parentBranch = parentBranch;
	}

	@Override
	public V getVersion() {
		return head;
	}

	@Override
	public String getBranch() {
		// The branch always comes from the head's epoch, never from a separately stored value.
		return head.getEpoch().getBranch();
	}

	@Override
	@Nullable
	public String getParentBranch() {
		return parentBranch;
	}
}
