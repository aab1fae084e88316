package com.ixdaro.tech.mvcc.internal.impl;

import com.ixdaro.tech.mvcc.api.IVersion;
import com.ixdaro.tech.mvcc.internal.ITransaction;
import com.ixdaro.tech.mvcc.internal.ITransactionalBase;

import jakarta.annotation.Nullable;

/**
 * Util class for the squash operations.
 *
 */
public class SquashUtil {

	private SquashUtil() {
		super();
		// Nothing to do a constructor.
	}

	/**
	 * Returns the head version in the given version's transition chain.
	 *
	 * @param version Version to consider.
	 * @param <V> The type of versions at each node.
	 * @return The head version in the given <code>version</code>'s transition chain.
	 */
	@SuppressWarnings("unchecked")
	public static <V extends ATransactionalVersion<V, BaseT, TransactionT>, BaseT extends ITransactionalBase, TransactionT extends ITransaction>
			V getHead(final V version) {
		V latestVersion = version;
		// Follows transitions until a version has none. A cycle in the chain would make this loop
		// forever.
		for (ATransactionalVersion.Transition<V> transition = version.getTransition();
				transition != null;
				transition = latestVersion.getTransition()) {
			latestVersion = transition.getVersion();
		}
		return latestVersion;
	}

	/**
	 * Utility method to get a version epoch id. If the version is null, {@code -1} is returned.
	 *
	 * @param version version
	 * @return epoch id or {@code -1} if the provided version is {@code null}
	 */
	public static long getEpoch(@Nullable final IVersion version) {
		// -1 is the null marker, the same value BranchInfo uses for an unknown fork point.
		return version == null ? -1 : version.getEpochId();
	}
}
