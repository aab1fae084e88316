/*
 * A lazily chunked column whose data type and chunk factory both come from an aggregation, so its
 * chunks are built to hold that aggregation's values. The chunk factory is created on first need
 * from the aggregation, the transient flag and the allocation settings. During externalization the
 * aggregation is written after the parent's state and read back in the same order.
 */
package com.ixdaro.tech.aggregation.internal.column;

import com.ixdaro.tech.aggregation.api.IGenericAggregation;
import com.ixdaro.tech.aggregation.internal.impl.AggregationChunkFactoryUtil;
import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.internal.column.impl.LazyChunkedColumn;
import com.ixdaro.tech.chunks.internal.factory.IChunkFactory;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class LazyChunkedColumnWithAggregation<K> extends LazyChunkedColumn<K> {

	private transient IGenericAggregation aggregation;

	/**
	 * Used by externalization; the aggregation stays null until readExternal restores it.
	 */
	public LazyChunkedColumnWithAggregation() {
		super();
	}

	public LazyChunkedColumnWithAggregation(
			final IGenericAggregation aggregation,
			final int chunkSize,
			final boolean isTransient,
			final IAllocationSettings allocationSettings) {
		super(aggregation.getAggregatedDataType(), chunkSize, isTransient, allocationSettings);
		this.aggregation = aggregation;
	}

	@Override
	protected IChunkFactory<K> getOrCreateChunkFactory() {
		// The factory is built once and then reused, because the field is only assigned while it
		// is still null.
		if (this.chunkFactory == null) {
			this.chunkFactory = AggregationChunkFactoryUtil.getChunkFactory(this.aggregation, this.isTransient, this.allocationSettings);
		}
		return this.chunkFactory;
	}

	public IGenericAggregation getAggregation() {
		return this.aggregation;
	}

	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeObject(this.aggregation);
	}

	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		this.aggregation = (IGenericAggregation) in.readObject();
	}
}
