package com.ixdaro.activepivot.core.impl.internal.query.missing.impl;

import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.internal.query.missing.IMissingLocationsQuery;
import com.ixdaro.activepivot.core.intf.internal.query.missing.IMissingLocationsQueryListener;
import com.ixdaro.activepivot.core.intf.internal.query.missing.IUnresolvedPath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Default {@link IMissingLocationsQuery}: the locations a query could not resolve yet, with the
 * paths each of them waits for. The handler of the query removes the paths and locations as they get
 * resolved, so the query holds its own copies of them.
 */
public class MissingLocationsQuery implements IMissingLocationsQuery {

	private static final long serialVersionUID = 6026893465436410937L;

	/** The unresolved locations, with the paths each of them waits for. */
	protected final Map<ILocation, List<IUnresolvedPath>> unresolvedLocations;

	/** All the unresolved paths. */
	protected final Set<IUnresolvedPath> unresolvedPaths;

	/** The listener told about the resolved locations. */
	protected final transient IMissingLocationsQueryListener listener;

	/**
	 * @param unresolvedLocations the unresolved locations, with the paths each of them waits for
	 * @param listener the listener told about the resolved locations
	 */
	public MissingLocationsQuery(
			final Map<ILocation, List<IUnresolvedPath>> unresolvedLocations,
			final IMissingLocationsQueryListener listener) {
		// Paths are also merged into one set, so a path that several locations wait for is held
		// once. A null map throws here.
		this.unresolvedLocations = new HashMap<>();
		this.unresolvedPaths = new HashSet<>();
		unresolvedLocations.forEach((location, paths) -> {
			this.unresolvedLocations.put(location, new ArrayList<>(paths));
			this.unresolvedPaths.addAll(paths);
		});
		// The listener is transient: after deserialization this field is null.
		this.listener = listener;
	}

	@Override
	public Set<IUnresolvedPath> getUnresolvedPaths() {
		// The live set is returned, not a copy, so removals by the handler change this query's
		// state.
		return this.unresolvedPaths;
	}

	@Override
	public Map<ILocation, List<IUnresolvedPath>> getUnresolvedLocations() {
		// The same holds for the map and its per-location lists.
		return this.unresolvedLocations;
	}

	@Override
	public IMissingLocationsQueryListener getListener() {
		return this.listener;
	}

	@Override
	public String getType() {
		return PLUGIN_KEY;
	}
}
