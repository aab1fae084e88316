package com.ixdaro.tech.mvcc.internal.impl;

import com.ixdaro.tech.mvcc.api.IVersion;
import com.ixdaro.tech.mvcc.api.IVersionProcedure;

import java.util.LinkedList;
import java.util.List;

/**
 * {@link IVersionProcedure procedure} to materialize {@link IVersion versions} in a {@link
 * IVersionHistory history} since the given epoch.
 *
 * @param <V> version type
 *
 *
 * @see IVersionProcedure
 * @see IVersionHistory#forEach(IVersionProcedure)
 */
public class RetrieveVersionsProcedure<V extends IVersion> implements IVersionProcedure<V> {
	/** Epoch from which to retrieve. */
	protected final long fromEpoch;
	/** Versions already retrieved. */
	protected List<V> result;

	/**
	 * Create a new procedure retrieving all versions in the history.
	 */
	public RetrieveVersionsProcedure() {
		this(0);
	}

	/**
	 * Constructor.
	 *
	 * @param fromEpoch epoch id from which to retrieve
	 */
	public RetrieveVersionsProcedure(final long fromEpoch) {
		super();

		this.fromEpoch = fromEpoch;
	}

	@Override
	public boolean execute(final V version) {
		// The list is created on the first call, so getResult stays null only if execute was never
		// called.
		if (result == null) {
			result = new LinkedList<>();
		}
		// Returns false at the first version older than fromEpoch. Versions kept so far are each
		// added to the front, so they end up in the reverse of visiting order.
		if (fromEpoch <= version.getEpochId()) {
			((LinkedList<V>) result).addFirst(version);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the list of versions previously retrieved. If no version has been retrieved, {@code
	 * null} is returned.
	 *
	 * @return list of versions previously retrieved or {@code null}
	 */
	public List<V> getResult() {
		return result;
	}
}
