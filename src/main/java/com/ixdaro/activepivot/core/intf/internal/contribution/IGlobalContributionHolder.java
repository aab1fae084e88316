package com.ixdaro.activepivot.core.intf.internal.contribution;

import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;
import com.ixdaro.tech.core.api.time.ITimestamp;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.records.api.IRecordBlock;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.List;
import java.util.Map;

/**
 * Wrap a synchronous contribution to the cube in this interface
 *
 * @see CubeFeeder
 */
public interface IGlobalContributionHolder {

	/** @return The id of the partition to contribute to */
	int getPartitionId();

	/** @return The actual records to add */
	IRecordBlock<? extends IRecordReader> getContributions();

	/** @return The fields of the records to drop */
	List<int[]> getDropConditionsFields();

	/** @return The timestamp of the contribution */
	ITimestamp getTimestamp();

	/** @return Retrieve the mapping of the fact model in which the contribution is to be made */
	IInternalHierarchicalMapping getHierarchicalMapping();

	/**
	 * Retrieve the dictionary of all measures involved in the contributions.
	 *
	 * @return The map which asscociates each measure name to its dictionary
	 */
	Map<String, IDictionary<Object>> getMeasureDictionaries();

	/**
	 * Convert the contributions represented by this for further use.
	 *
	 * @return The equivalent representation of the wrapped contributions
	 */
	IFactContributionHolder convertContributions();

	/** @return The number of contributions within itself */
	int size();
}
