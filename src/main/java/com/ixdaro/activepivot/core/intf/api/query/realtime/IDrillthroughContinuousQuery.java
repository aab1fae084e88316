package com.ixdaro.activepivot.core.intf.api.query.realtime;

import com.ixdaro.activepivot.core.intf.api.query.result.IDrillthroughHeader;
import com.ixdaro.activepivot.core.intf.api.query.result.IDrillthroughRow;
import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.query.IStreamListViewListener;

import java.util.List;

/**
 * Represents a drillthrough continuous query evaluated on an ActivePivot instance. To be able to
 * detect changes in the underlying data, it can listen to all the operations applied to the database
 * undergoing and detect changes in all the records that matches the query, even out of the pivot
 * point of view if appropriate. The detection is based on the condition of the query and a candidate
 * delta.
 *
 */
public interface IDrillthroughContinuousQuery
		extends IActivePivotContinuousQuery<List<IDrillthroughRow>, IDrillthroughUpdate>, IStreamListViewListener {

	/** @return The headers used for the drillthrough query */
	List<IDrillthroughHeader> getHeaders();

	/** @return The condition used for the drillthrough query. */
	ICondition getCondition();

	/** @return the branch name on which the query was executed. */
	String getBranch();
}
