package com.ixdaro.activepivot.core.impl.private_.query.missing.impl;

import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.internal.query.missing.IMissingLocationsQuery;
import com.ixdaro.activepivot.core.intf.internal.query.missing.IMissingLocationsQueryHandler;
import com.ixdaro.activepivot.core.intf.internal.query.missing.IMissingLocationsSolver;
import com.ixdaro.activepivot.core.intf.internal.query.missing.IUnresolvedPath;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Default IMissingLocationsQueryHandler implementation.
 */
public class MissingLocationsQueryHandler implements IMissingLocationsQueryHandler {

	/** Generating query. */
	protected final IMissingLocationsQuery query;
	/** Solver. */
	protected final IMissingLocationsSolver solver;

	/** {@code true} as long as this handler has not been unregistered from the solver. */
	protected boolean isRegistered;

	/**
	 * Constructor.
	 *
	 * @param query Generating query
	 * @param solver Solver
	 */
	public MissingLocationsQueryHandler(final IMissingLocationsQuery query, final IMissingLocationsSolver solver) {
		this.query = query;
		this.solver = solver;
		this.isRegistered = true;
	}

	/**
	 * Synchronized so that two paths resolved on different worker threads cannot update the
	 * query's unresolved collections at the same time.
	 */
	@Override
	public synchronized void onPathResolved(final IUnresolvedPath path) {
		// Once unregistered, late notifications from the solver are ignored.
		if (isRegistered) {
			final Map<ILocation, List<IUnresolvedPath>> unresolvedLocations = query.getUnresolvedLocations();
			final Set<IUnresolvedPath> unresolvedPaths = query.getUnresolvedPaths();

			unresolvedPaths.remove(path);

			for (final Iterator<Map.Entry<ILocation, List<IUnresolvedPath>>> it = unresolvedLocations.entrySet()
					.iterator(); it.hasNext();) {
				final Map.Entry<ILocation, List<IUnresolvedPath>> entry = it.next();
				final List<IUnresolvedPath> paths = entry.getValue();
				// A location is reported only when its last pending path is removed, so a location
				// that needs several paths fires once.
				if (paths.remove(path)) {
					// The path did match the current location.
					if (paths.isEmpty()) {
						// All paths matching the current location have been solved.
						it.remove();
						query.getListener().onLocationResolved(query, entry.getKey());
					}
				}
			}
			// Checked on every call, so a further call after the last path is gone reports the
			// query as resolved again.
			if (unresolvedPaths.isEmpty()) {
				// All paths of the query have been solved.
				query.getListener().onQueryResolved(query);
			}
		}
	}
	

	@Override
	public synchronized void unregister() {
		// Guarding on the flag makes a second call a no-op instead of asking the solver to remove
		// the handler twice.
		if (isRegistered) {
			solver.unregister(this);
			isRegistered = false;
		}
	}


	@Override
	public IMissingLocationsQuery getQuery() {
		return this.query;
	}

}
