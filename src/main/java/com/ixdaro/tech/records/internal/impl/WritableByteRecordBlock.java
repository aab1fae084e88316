/*
 * A fixed-capacity byte record block whose reported size can be lowered below its capacity; it
 * starts full and treats the start and end of each record write as no-ops.
 */
package com.ixdaro.tech.records.internal.impl;

import com.ixdaro.tech.records.api.IRecordFormat;

public class WritableByteRecordBlock extends AFixedCapacityWritableByteRecordBlock {

	private int size;

	public WritableByteRecordBlock(final int capacity, IRecordFormat format) {
		super(capacity, format);
		// Starts with size equal to capacity, so a new block reports every slot as filled until
		// setSize lowers it.
		this.size = this.capacity;
	}

	@Override
	public int size() {
		return this.size;
	}

	/**
	 * Accepts 0 through capacity inclusive; with capacity 0, as in Records.EMPTY_RECORD_BLOCK,
	 * only 0 passes.
	 */
	public void setSize(final int size) {
		if (size < 0) {
			throw new IllegalArgumentException(
					"The size must be positive (size=" + size + ").");
		}
		if (size > this.capacity) {
			throw new IllegalArgumentException(
					"The size cannot be greater than the capacity (size="
							+ size
							+ ", capacity="
							+ this.capacity
							+ ").");
		}
		this.size = size;
	}

	@Override
	public void writeStarted(int recordIndex) {
		// Nothing to do.
	}

	@Override
	public void writeComplete(final int recordIndex) {
		// Nothing to do.
	}

	@Override
	public boolean equals(Object other) {
		return super.equals(other);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}
}
