package com.ixdaro.activepivot.core.impl.internal.logging.impl;

import com.ixdaro.activepivot.core.impl.private_.logging.impl.ASnapshotQueryTiming;

import java.util.Map;

/**
 * Representation of the time consumption of a given MDX query.
 *
 * @see ATiming
 */
public class MdxTiming extends ASnapshotQueryTiming {

	/**
	 * MDX_TIMING_KEY and MDX_DRILLTHROUGH_TIMING_KEY are public constants, but this class never
	 * assigns either of them to the type field.
	 */
	public static final String MDX_TIMING_KEY = "MDX";

	public static final String MDX_DRILLTHROUGH_TIMING_KEY = "MDX_DRILLTHROUGH";
	/** The duration of the execution of the MDX query */
	protected long queryTime;
	/** The textual representation of the MDX query as provided by the user */
	protected String mdx;
	/**
	 * The context values map is kept by reference, not copied.
	 */
	protected Map<String, String> contextValues;
	/** Description of the query, by property (for a drillthrough: its pivot, locations, measures...). */
	protected Map<String, Object> details;


	public long getQueryTime() {
		return this.queryTime;
	}

	public void setQueryTime(final long queryTime) {
		this.queryTime = queryTime;
	}

	public String getMdx() {
		return this.mdx;
	}

	public void setMdx(final String mdx) {
		this.mdx = mdx;
	}

	public Map<String, String> getContextValues() {
		return this.contextValues;
	}

	public void setContextValues(final Map<String, String> contextValues) {
		this.contextValues = contextValues;
	}

	public Map<String, Object> getDetails() {
		return this.details;
	}

	public void setDetails(final Map<String, Object> details) {
		this.details = details;
	}

}
