package com.ixdaro.activepivot.core.impl.private_.query.impl;

import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.internal.query.IExpandLocationsQuery;

import java.util.Collection;
import java.util.Collections;

/**
 * Default implementation of {@link IExpandLocationsQuery}.
 */
public class ExpandLocationsQuery implements IExpandLocationsQuery {

	/** Generated serial UID. */
	private static final long serialVersionUID = -4537957042092066379L;

	/** Collection of the locations to expand. */
	protected Collection<ILocation> locations;

	/** Collection of measures for which the expansion must be executed. */
	protected Collection<String> measures;

	/**
	 * Constructor of default {@link IExpandLocationsQuery}.
	 */
	public ExpandLocationsQuery() {
		// The default query has no locations and a null measure list, which the attached query
		// treats as contributors.COUNT.
		this(Collections.emptySet(), null);
	}

	/**
	 * Constructor of default {@link IExpandLocationsQuery}.
	 * @param locations
	 * 			 The locations to expand.
	 */
	public ExpandLocationsQuery(final Collection<ILocation> locations) {
		this(locations, null);
	}

	/**
	 * Constructor of default {@link IExpandLocationsQuery}.
	 *
	 * @param locations
	 * 				The locations to expand.
	 * @param measures
	 * 				The measures to query.
	 */
	public ExpandLocationsQuery(final Collection<ILocation> locations, final Collection<String> measures) {
		this.locations = locations;
		this.measures = measures;
	}

	@Override
	public Collection<ILocation> getLocations() {
		return this.locations;
	}

	@Override
	public Collection<String> getMeasures() {
		return this.measures;
	}

	/**
	 * Set the locations to expand.
	 *
	 * @param locations
	 * 				The locations to expand.
	 */
	public void setLocations(final Collection<ILocation> locations) {
		this.locations = locations;
	}

	/**
	 * Set the measures to query.
	 *
	 * @param measures
	 * 				The measures to query.
	 */
	public void setMeasures(final Collection<String> measures) {
		this.measures = measures;
	}

	@Override
    public String getType() {
        return "EXPAND_LOCATIONS";
    }

    @Override
    public String toString() {
        return "ExpandLocationsQuery [locations=" + this.locations + ", measures=" + this.measures + "]";
    }

}
