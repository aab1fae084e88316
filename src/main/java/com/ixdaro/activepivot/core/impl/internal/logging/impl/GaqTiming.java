package com.ixdaro.activepivot.core.impl.internal.logging.impl;

import com.ixdaro.activepivot.core.impl.private_.logging.impl.ASnapshotQueryTiming;

import java.util.Collection;
import java.util.Map;

/**
 * Representation of the time consumption of a given get aggregates query.
 *
 * @see ATiming
 */
public class GaqTiming extends ASnapshotQueryTiming {

	/** The type of the timing for this kind of timed operations */
	public static final String TYPE = "GET_AGGREGATES";

	/**
	 * queryTime is independent of any duration held by the parent class; each value is set
	 * separately by its caller.
	 */
	protected long queryTime;
	/**
	 * The collections and the context map are stored by reference, so later changes by the caller
	 * show up in this timing.
	 */
	protected Collection<String> locations;
	protected Collection<String> measures;
	protected Collection<String> additionalMeasures;
	protected Map<String, String> contextValues;
	protected String pivot;

	/**
	 * Only the type is set here; every other field stays null or zero until its setter is called.
	 */
	public GaqTiming() {
		this.type = TYPE;
	}

	/** @return the duration of the query */
	public long getQueryTime() {
		return this.queryTime;
	}

	public void setQueryTime(final long duration) {
		this.queryTime = duration;
	}

	/** @return the locations of the queries */
	public Collection<String> getLocations() {
		return this.locations;
	}

	public void setLocations(final Collection<String> locations) {
		this.locations = locations;
	}

	/** @return the measures of the queries */
	public Collection<String> getMeasures() {
		return this.measures;
	}

	public void setMeasures(final Collection<String> measures) {
		this.measures = measures;
	}

	/** @return the additional measures of the queries */
	public Collection<String> getAdditionalMeasures() {
		return this.additionalMeasures;
	}

	public void setAdditionalMeasures(final Collection<String> additionalMeasures) {
		this.additionalMeasures = additionalMeasures;
	}

	public String getPivot() {
		return this.pivot;
	}

	public void setPivot(final String pivot) {
		this.pivot = pivot;
	}

	public Map<String, String> getContextValues() {
		return this.contextValues;
	}

	public void setContextValues(final Map<String, String> contextValues) {
		this.contextValues = contextValues;
	}
}
