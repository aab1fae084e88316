package com.ixdaro.activepivot.core.intf.internal.contribution;

import com.ixdaro.tech.chunks.api.table.IColumnarTable;
import com.ixdaro.tech.dictionaries.internal.IPointList;

/**
 * Represents a set of tuples to feed the {@link IActivePivot} with.
 *
 * @param <ValuesT> the type of the table holding the tuple values
 */
public interface IContributionHolder<ValuesT extends IColumnarTable> {

	/**
	 * Returns the partition id of the contributions.
	 *
	 * Note that the partition id is not valid for points.
	 *
	 * @return The partition id
	 */
	int getPartitionId();

	/**
	 * Returns the points of the contributions; e.g. the fact id if the contribution is a fact list or the intermediate
	 * id during the aggregation phase.
	 *
	 * @return The points in a contribution
	 */
	IPointList getPoints();

	/**
	 * Returns the tuple values in a contribution.
	 *
	 * @return The values in a contribution
	 */
	ValuesT getValues();

	/**
	 * Returns the number of tuples in the contribution.
	 *
	 * @return The number of tuples in the contribution
	 */
	int size();
}
