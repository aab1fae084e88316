package com.ixdaro.tech.aggregation.api.impl;

import com.ixdaro.tech.chunks.api.arrays.IArrayWriter;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;

/**
 * See {@link AAggregationBinding} for documentation remark.
 *
 * <p>
 * Should be used only when <strong>the source data is internal and cannot be fully protected from
 * mutation</strong> and also when aggregate can be mutated and thus,
 * <strong>cloned before mutation</strong>.
 *
 * @param <K> The type of the input and aggregated objects
 */
public abstract class AAggregationBindingCloneable<K> extends AAggregationBinding {

	// Input data
	private final IPositionalReader input;
	private final IArrayWriter output;
	private final IPositionalReader outputReader;

	protected AAggregationBindingCloneable(IPositionalReader input, IArrayWriter output) {
		super();
		this.input = input;
		this.output = output;
		// The output writer must also be a positional reader, or the cast fails with a
		// ClassCastException at construction.
		this.outputReader = (IPositionalReader) output;
	}

	/**
	 * Creates a new instance of the aggregate to be used in the aggregated data set. should be a clone of the source
	 * object.
	 *
	 * @param aggregate the value to clone
	 * @return the modifiable value
	 */
	protected abstract K cloneAggregate(final K aggregate);

	final boolean isWritable(int toPosition) {
		return this.outputReader.readBoolean(toPosition);
	}

	/**
	 * Writes a new item read-only value, and set in the array that the value must be cloned.
	 */
	protected final void writeReadOnlyAggregate(final int toPosition, final K value) {
		this.output.write(toPosition, value);
		// The value is read back because the writer may store a copy rather than the passed
		// object.
		K writtenValue = readOutput(toPosition);

		// If the stored object differs from the passed one, the array holds its own copy, so it
		// can be flagged writable and mutated in place.
		final boolean hasBeenCloned = value != writtenValue;
		this.output.writeBoolean(toPosition, hasBeenCloned);
	}

	/**
	 * Writes a new item in the store. The value is considered as writable.
	 */
	protected final void writeWritableAggregate(final int toPosition, final K value) {
		this.output.write(toPosition, value);
		this.output.writeBoolean(toPosition, true);
	}

	protected final void removeAggregate(final int toPosition) {
		// Clears the writable flag too, so a later readWritableAggregate clones before any
		// mutation.
		this.output.write(toPosition, null);
		this.output.writeBoolean(toPosition, false);
	}

	/**
	 * Reads the aggregated value at given position as a read-only value.
	 *
	 * @param toPosition the position to read
	 * @return the read-only value
	 */
	protected K readReadOnlyAggregate(final int toPosition) {
		return readOutput(toPosition);
	}

	/**
	 * Reads the aggregated value at given position. If it is read-only, then it is cloned and stored as modifiable value
	 * then returned.
	 *
	 * @param position the position to read
	 * @return the modifiable value
	 */
	protected final K readWritableAggregate(final int position) {
		// Not modifiable, clone and set
		if (!this.outputReader.readBoolean(position)) {
			// A read-only slot is replaced by a clone before it is handed out, so the shared
			// source object is never mutated.
			final K clone = cloneAggregate(readOutput(position));
			this.output.write(position, clone);
			this.output.writeBoolean(position, true);

			// Checks that the writer stored the clone itself and not a further copy, since the
			// caller will mutate the returned object.
			assert clone == readOutput(position);
			return clone;
		} else {
			// Already modifiable
			return readOutput(position);
		}
	}

	@SuppressWarnings("unchecked")
	protected final K readInput(final int fromPosition) {
		return (K) this.input.read(fromPosition);
	}

	@SuppressWarnings("unchecked")
	final K readOutput(int position) {
		return (K) this.outputReader.read(position);
	}
}
