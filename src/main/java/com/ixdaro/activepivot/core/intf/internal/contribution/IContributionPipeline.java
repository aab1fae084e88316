package com.ixdaro.activepivot.core.intf.internal.contribution;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.internal.query.IAggregateQueryResult;
import com.ixdaro.tech.core.api.time.ITimestamp;
import com.ixdaro.tech.records.api.IRecordBlock;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.List;
import java.util.concurrent.CountedCompleter;

/**
 * Contribution pipeline.
 *
 */
public interface IContributionPipeline {

	/**
	 * Performs contributions and dispose them when done.
	 *
	 * @param partitionId Partition id
	 * @param contributions Contributions
	 * @param removals Removals
	 * @param dropConditionsFields Drop conditions fields
	 * @param timestamp Timestamp
	 * @param completer Completer
	 * @throws ContributionException Thrown if an exception was found
	 */
	void performContributions(
			int partitionId,
			IRecordBlock<? extends IRecordReader> contributions,
			IRecordBlock<? extends IRecordReader> removals,
			List<int[]> dropConditionsFields,
			ITimestamp timestamp,
			CountedCompleter<?> completer) throws ContributionException;

	/**
	 * Performs contributions of stored aggregates and dispose them when done.
	 *
	 * @param partitionId Partition id
	 * @param result Result query
	 * @param timestamp Timestamp
	 * @param completer Completer
	 * @throws ContributionException Thrown if an exception was found
	 */
	void performPreAggregatedContributions(
			int partitionId,
			IAggregateQueryResult result,
			ITimestamp timestamp,
			CountedCompleter<?> completer) throws ContributionException;

	/**
	 * Performs remove where request.
	 *
	 * @param partitionId Partition id
	 * @param condition Condition
	 * @param completer Completer
	 */
	void performRemoveWhere(
			int partitionId,
			ICondition condition,
			CountedCompleter<?> completer);

	/**
	 * Performs a truncate of the aggregates provider.
	 *
	 * @param completer Completer
	 */
	void performTruncate(CountedCompleter<?> completer);

	/**
	 * Flags the cube as "dirty" (not up to date).
	 *
	 * @param completer Completer
	 */
	void dataChange(CountedCompleter<?> completer);

}
