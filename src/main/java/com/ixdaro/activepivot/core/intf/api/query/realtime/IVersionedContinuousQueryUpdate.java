package com.ixdaro.activepivot.core.intf.api.query.realtime;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.tech.core.api.query.realtime.IContinuousQueryUpdate;

/**
 * Representation of the update of a versioned continuous query registered in an ActivePivot context
 * in the update listener. It contains the result of type {@code R} and the active pivot version on
 * which this result was computed.
 *
 * @param <R> the query result
 */
public interface IVersionedContinuousQueryUpdate<R> extends IContinuousQueryUpdate<R> {

	/** @return the version on which the query got computed */
	IActivePivotVersion getVersion();

	/**
	 * Returns the linked database version for time travelling purposes.
	 * Returns <code>null</code> if this update is an initialisation.
	 *
	 * @return the database version linked to this update, <code>null</code> for an initialisation
	 */
	IDatabaseVersion getDatabaseVersion();

}
