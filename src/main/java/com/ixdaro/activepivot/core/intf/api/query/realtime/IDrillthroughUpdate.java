package com.ixdaro.activepivot.core.intf.api.query.realtime;

import com.ixdaro.activepivot.core.intf.api.query.result.IDrillthroughRow;
import com.ixdaro.tech.core.api.query.realtime.IContinuousQueryUpdate;
import com.ixdaro.tech.core.api.util.IPair;

import java.util.List;

/**
 * Representation of the update of a drillthrough continuous query registered in an ActivePivot
 * context. It contains an epoch and a list of updated drillthrough rows.
 *
 */
public interface IDrillthroughUpdate extends IContinuousQueryUpdate<List<IDrillthroughRow>> {

	/**
	 * @return the epoch of the version computed
	 */
	long getEpoch();

	/**
	 * Returns the list of information associated with the updated rows.
	 *
	 * <p>The order of the rows inside the list on which the update listener was defined is kept.
	 *
	 * @return the information associated with updated rows kept as a pair of original and updated
	 *     rows.
	 * @see IDrillthroughRow
	 */
	IPair<List<IDrillthroughRow>, List<IDrillthroughRow>> getUpdated();

	/** @return <code>true</code> if the underlying query had been fully re-evaluated */
	boolean isRefreshed();
}
