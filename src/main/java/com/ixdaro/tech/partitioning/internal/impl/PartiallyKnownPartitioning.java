package com.ixdaro.tech.partitioning.internal.impl;

import com.ixdaro.tech.partitioning.internal.IPartitioning;

/**
 * A partitioning whose partitions are those of the source the records are fed from: a record
 * goes to the partition of the same id as its partition in the source, so the partition is known
 * without reading the record.
 */
public abstract class PartiallyKnownPartitioning implements IPartitioning {

	/**
	 * Kept fixed so that serialized forms stay readable while the class stays compatible.
	 */
	private static final long serialVersionUID = 1L;

}
