package com.ixdaro.activepivot.core.intf.api.query.result;

/**
 * Description of a row in the Result Cell Set obtained from a drillthrough query.
 *
 */
public interface IDrillthroughRow {

	/** Name of a field whose value is unavailable */
	String NON_AVAILABLE_VALUE = "N/A";

	/** Name of a field whose value triggered an error */
	String ERROR = "ERROR";

	/** @return the index of the row in a database version */
	int getOrdinal();

	/** @return The contents of the row */
	Object[] getContent();

}
