package com.ixdaro.activepivot.core.intf.api.query.result;

import java.io.Serializable;

/**
 * Interface for the header of a drillthrough query.
 *
 */
public interface IDrillthroughHeader extends Serializable {

	/** @return The name of the column pointed by this header */
	String getName();

	/** @return The drillthrough column pointed by this header */
	IDrillthroughColumn getColumn();

	/** @return The drillthrough query header caption */
	String getCaption();

	/** @return The visibility of the drillthrough query header : <code>true</code> if visible */
	boolean isVisible();

	/**
	 * @return <b>Internal</b> type of the column measure.
	 */
	String getType();
}
