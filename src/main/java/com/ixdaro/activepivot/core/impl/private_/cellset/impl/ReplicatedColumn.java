package com.ixdaro.activepivot.core.impl.private_.cellset.impl;

import com.ixdaro.tech.chunks.api.arrays.IArrayCursor;
import com.ixdaro.tech.chunks.internal.column.IColumn;
import com.ixdaro.tech.chunks.internal.cursor.impl.ObjectArrayCursor;

/**
 * Column that redirects a subset of another.
 * <p>
 * This position mapping is defined by {@link AReplicatedColumn#getUnderlyingPosition(int)} that could be customized by subclasses.
 * <p>
 * The column is specifically meant for situations where each position is duplicated $replicationFactor$ times.
 *
 * @param <K> content type
 */
public class ReplicatedColumn<K> extends AReplicatedColumn<IColumn<K>, K> {

	/**
	 * Creates a new instance of ReplicatedColumn.
	 *
	 * @param underlying column
	 * @param replicationFactor how many times each element should be duplicated
	 */
	public ReplicatedColumn(IColumn<K> underlying, int replicationFactor) {
		// Each underlying element is seen replicationFactor times; the position mapping lives in
		// the base class.
		super(underlying, replicationFactor);
	}

	@Override
	public IArrayCursor createArrayCursor() {
		// Generic object cursor over this column, so every access goes through the replicated
		// position mapping.
		return new ObjectArrayCursor(this);
	}

}
