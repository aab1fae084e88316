package com.ixdaro.tech.partitioning.internal;

import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;

/**
 * Gives the partition of a record.
 */
@FunctionalInterface
public interface IPartitionMapper {

	/**
	 * @param recordReader the reader of the record
	 * @return the id of the partition of the record
	 */
	int getPartitionId(IPositionalReader recordReader);

}
