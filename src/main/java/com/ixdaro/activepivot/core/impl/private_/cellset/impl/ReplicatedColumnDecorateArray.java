package com.ixdaro.activepivot.core.impl.private_.cellset.impl;

import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.api.arrays.IArrayCursor;
import com.ixdaro.tech.chunks.internal.IDecoratedArray;
import com.ixdaro.tech.chunks.internal.IVectorArrayWriter;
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
public class ReplicatedColumnDecorateArray<U extends IColumn<K> & IDecoratedArray<Object> & IVectorArrayWriter, K> extends AReplicatedColumn<U, K> implements IDecoratedArray<Object>, IVectorArrayWriter {

	/**
	 * Creates a new instance of ReplicatedColumnDecorateArray.
	 *
	 * @param underlying column
	 * @param replicationFactor how many times each element should be duplicated
	 */
	public ReplicatedColumnDecorateArray(U underlying, int replicationFactor) {
		// Positions given to this column are mapped to underlying positions before every
		// decorated-value access.
		super(underlying, replicationFactor);
	}

	@Override
	public void setDecoratedValue(int position, Object value) {
		// Several replicated positions share one underlying slot, so a write here is seen at all
		// its copies.
		underlying.setDecoratedValue(getUnderlyingPosition(position), value);
	}

	@Override
	public Object getDecoratedValue(int position) {
		return underlying.getDecoratedValue(getUnderlyingPosition(position));
	}

	@Override
	public boolean isTransient() {
		// Transient status and allocation settings are those of the wrapped column; this wrapper
		// adds no storage.
		return underlying.isTransient();
	}

	@Override
	public IAllocationSettings getAllocationSettings() {
		return underlying.getAllocationSettings();
	}

	@Override
	public IArrayCursor createArrayCursor() {
		// Generic object cursor so reads and writes pass through the position mapping above.
		return new ObjectArrayCursor(this);
	}

}
