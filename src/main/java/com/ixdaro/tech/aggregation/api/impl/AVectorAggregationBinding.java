package com.ixdaro.tech.aggregation.api.impl;

import com.ixdaro.tech.chunks.api.arrays.IArrayWriter;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.chunks.api.vectors.IReleasableVector;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.api.vectors.IVectorAllocator;
import com.ixdaro.tech.chunks.internal.IVectorArrayWriter;
import com.ixdaro.tech.chunks.internal.impl.Chunks;

/**
 * Implementation of {@link AAggregationBinding} that handles automatically access to a single
 * element, acquiring a reference on returned vectors before doing any operations on them.
 *
 * <p>Thus, default implementation of {@link #disaggregate(int, int)}; {@link #aggregate(int, int)}
 * or {@link #copy(int, int)} cannot be overridden; and instead, subclasses should redefine
 * methods : {@link #doCopy(int, int)}, {@link #doAggregate(int, int)} and
 * {@link #doDisaggregate(int, int)}. These methods are fed with vectors whose operation can be
 * safely done, since the underlying vectors cannot be released by another thread.
 */
public abstract class AVectorAggregationBinding extends AAggregationBinding {

	/**
	 * Read once, so the extra before/after checks in aggregate and disaggregate cost nothing when
	 * assertions are off.
	 */
	private static final boolean ASSERTIONS_ENABLED =
			AVectorAggregationBinding.class.desiredAssertionStatus();

	private final IVectorAllocator vectorAllocator;
	// Input data
	private final IPositionalReader input;

	private final IArrayWriter output;

	private final IPositionalReader outputReader;

	/**
	 * Constructor.
	 *
	 * @param input input array of the aggregation
	 * @param output output array of the aggregation (both array-reader and array-writer)
	 */
	protected AVectorAggregationBinding(final IPositionalReader input, final IArrayWriter output) {
		super();
		this.input = input;
		this.output = output;
		// The output must be both a positional reader and an IVectorArrayWriter; otherwise
		// construction fails with ClassCastException.
		outputReader = (IPositionalReader) output;
		final IVectorArrayWriter vectorArrayWriter = (IVectorArrayWriter) output;
		// New aggregate vectors use the allocator matching the output's transient flag and
		// allocation settings, so clones live in the same kind of memory as the stored vectors.
		vectorAllocator = Chunks.allocator(vectorArrayWriter.isTransient())
				.getVectorAllocator(vectorArrayWriter.getAllocationSettings());
	}

	/**
	 * Do whatever necessary operation to copy the input vector to the output at given position.
	 *
	 * <p>This is the implementation of the {@link #copy(int, int)} method, but whereas
	 * {@link #copy(int, int)} ensure that the old aggregated value cannot be released while this
	 * method is executed, subclasses should redefine this method only (will be called by
	 * {@link #copy(int, int)} after aggregate at position {@code toPosition} is acquired.
	 *
	 * @param fromPosition position in input to take the vector to copy
	 * @param toPosition position in output where to copy vector
	 */
	protected abstract void doCopy(int fromPosition, int toPosition);

	@Override
	public final void copy(final int from, final int to) {
		// The old aggregate gets a reference held while doCopy runs, so another thread cannot
		// release it mid-operation; the reference is dropped in finally even if doCopy throws.
		final IReleasableVector oldAggregateValue = readReadOnlyAggregate(to);
		// store a reference over old aggregated value to avoid releasing it while doing operation
		if (oldAggregateValue != null) {
			oldAggregateValue.acquireReference();
			try {
				doCopy(from, to);
			} finally {
				oldAggregateValue.releaseReference();
			}
		} else {
			doCopy(from, to);
		}
	}

	final boolean isWritable(final int toPosition) {
		return outputReader.readBoolean(toPosition);
	}

	/**
	 * Writes a new item read-only value, and set in the array that the value must be cloned.
	 *
	 * @param toPosition position where to write value
	 * @param value the vector to write at position {@code toPosition}
	 */
	protected final void writeReadOnlyAggregate(final int toPosition, final IVector value) {
		// The value is read back because the writer may store a copy rather than the passed
		// vector.
		output.write(toPosition, value);
		final IVector writtenValue = readOutput(toPosition);

		// A different stored object means the array owns a copy, so it is flagged writable.
		final boolean hasBeenCloned = value != writtenValue;
		output.writeBoolean(toPosition, hasBeenCloned);
	}

	/**
	 * Writes a new item in the store. The value is considered as writable.
	 *
	 * @param toPosition position where to write value
	 * @param value the vector to write at position {@code toPosition}
	 */
	protected final void writeWritableAggregate(final int toPosition, final IVector value) {
		output.write(toPosition, value);
		output.writeBoolean(toPosition, true);
	}

	/**
	 * Clears value at given position. Should be used when no object will replace the existing value
	 * (but a new object might replace it).
	 *
	 * @param toPosition position whose value must be removed
	 */
	protected final void removeAggregate(final int toPosition) {
		// Clears the writable flag too, so the next writable read clones before mutating.
		output.write(toPosition, null);
		output.writeBoolean(toPosition, false);
	}

	/**
	 * Reads the aggregated value at given position. If it is read-only, then it is cloned and stored
	 * as modifiable value then returned.
	 *
	 * @param position the position to read
	 *
	 * @return the modifiable value
	 */
	protected final IVector readWritableAggregate(final int position) {
		// Not modifiable, clone and set
		if (!outputReader.readBoolean(position)) {
			// A read-only slot is replaced by a newly allocated copy before being returned, so the
			// shared vector is never mutated.
			final IVector clone = cloneAggregate(readOutput(position));
			output.write(position, clone);
			output.writeBoolean(position, true);

			// Checks that the writer stored the clone itself, since the caller will mutate the
			// returned vector.
			assert clone == readOutput(position);
			return clone;
		} else {
			// Already modifiable
			return readOutput(position);
		}
	}

	protected final IVector readInput(final int fromPosition) {
		return (IVector) input.read(fromPosition);
	}

	final IReleasableVector readOutput(final int position) {
		return (IReleasableVector) outputReader.read(position);
	}

	/**
	 * Reads the aggregated value at given position as a read-only value.
	 *
	 * @param toPosition the position to read
	 *
	 * @return the read-only value
	 */
	protected final IReleasableVector readReadOnlyAggregate(final int toPosition) {
		return readOutput(toPosition);
	}

	/**
	 * Do whatever necessary operation to aggregate the vector in input at some position to the
	 * output at given position.
	 *
	 * <p>This is the implementation of the {@link #aggregate(int, int)} method, but whereas
	 * {@link #aggregate(int, int)} ensure that the old aggregated value cannot be released while
	 * this method is executed, subclasses should redefine this method only (will be called by
	 * {@link #aggregate(int, int)} after aggregate at position {@code toPosition} is acquired.
	 *
	 * @param fromPosition position in input to take the vector to aggregate
	 * @param toPosition position in output where to aggregate the vector
	 */
	protected abstract void doAggregate(int fromPosition, int toPosition);

	/**
	 * Do whatever necessary operation to disaggregate the vector in input at some position to the
	 * output at given position.
	 *
	 * <p>This is the implementation of the {@link #disaggregate(int, int)} method, but whereas
	 * {@link #disaggregate(int, int)} ensure that the old aggregated value cannot be released while
	 * this method is executed, subclasses should redefine this method only (will be called by
	 * {@link #disaggregate(int, int)} after aggregate at position {@code toPosition} is acquired.
	 *
	 * @param fromPosition position in input to take the vector to disaggregate
	 * @param toPosition position in output where to disaggregate the vector
	 */
	protected abstract void doDisaggregate(int fromPosition, int toPosition);

	@Override
	public final void aggregate(final int fromPosition, final int toPosition) {
		// Same reference guard as copy: the current aggregate cannot be released while doAggregate
		// runs.
		final IReleasableVector oldAggregateValue = readReadOnlyAggregate(toPosition);

		if (oldAggregateValue != null) {
			oldAggregateValue.acquireReference();
			try {
				// With assertions on, the aggregate and its writable flag are captured before the
				// call, so checkResult can spot flag changes that do not match the stored object.
				if (ASSERTIONS_ENABLED) {
					final IReleasableVector currentAggregate = readReadOnlyAggregate(toPosition);
					final boolean currentlyCloned = isWritable(toPosition);

					doAggregate(fromPosition, toPosition);

					checkResult(toPosition, currentAggregate, currentlyCloned);
				} else {
					doAggregate(fromPosition, toPosition);
				}
			} finally {
				oldAggregateValue.releaseReference();
			}
		} else {
			// A null slot has nothing to guard, but the same consistency check still runs.
			if (ASSERTIONS_ENABLED) {
				final IReleasableVector currentAggregate = readReadOnlyAggregate(toPosition);
				final boolean currentlyCloned = isWritable(toPosition);

				doAggregate(fromPosition, toPosition);

				checkResult(toPosition, currentAggregate, currentlyCloned);
			} else {
				doAggregate(fromPosition, toPosition);
			}
		}
	}

	@Override
	public final void disaggregate(final int fromPosition, final int toPosition) {
		// Same reference guard as aggregate, for removal.
		final IReleasableVector oldAggregateValue = readReadOnlyAggregate(toPosition);

		if (oldAggregateValue != null) {
			oldAggregateValue.acquireReference();
			try {
				if (ASSERTIONS_ENABLED) {
					final IReleasableVector currentAggregate = readReadOnlyAggregate(toPosition);
					final boolean currentlyCloned = isWritable(toPosition);

					doDisaggregate(fromPosition, toPosition);

					checkResult(toPosition, currentAggregate, currentlyCloned);
				} else {
					doDisaggregate(fromPosition, toPosition);
				}
			} finally {
				oldAggregateValue.releaseReference();
			}
		} else {
			if (ASSERTIONS_ENABLED) {
				final IReleasableVector currentAggregate = readReadOnlyAggregate(toPosition);
				final boolean currentlyCloned = isWritable(toPosition);

				doDisaggregate(fromPosition, toPosition);

				checkResult(toPosition, currentAggregate, currentlyCloned);
			} else {
				doDisaggregate(fromPosition, toPosition);
			}
		}
	}

	/**
	 * Creates a new instance of the aggregate to be used in the aggregated data set. should be a
	 * clone of the source object.
	 *
	 * @param aggregate the value to clone
	 *
	 * @return the modifiable value
	 */
	protected final IVector cloneAggregate(final IVector aggregate) {
		// A null aggregate stays null and no vector is allocated.
		if (aggregate == null) {
			return null;
		}
		// The clone has the same size as the source and is filled by copyFrom.
		final IVector clone = createAggregate(aggregate.size());
		clone.copyFrom(aggregate);
		return clone;
	}

	/**
	 * Creates a new vector of given size.
	 *
	 * @param size size to allocate
	 *
	 * @return the object allocated
	 */
	protected final IVector createAggregate(final int size) {
		return vectorAllocator.allocateNewVector(size);
	}

	private void checkResult(
			final int toPosition, final IVector oldAggregate, final boolean wasWritable) {
		final IReleasableVector newAggregate = readReadOnlyAggregate(toPosition);
		final boolean hasBeenCloned = isWritable(toPosition);

		// A slot flagged writable after the call must hold a new object if it was read-only
		// before; the same object would mean a shared vector is now marked mutable.
		if (!wasWritable && hasBeenCloned && oldAggregate == newAggregate) {
			throw new IllegalStateException("Instances flagged as writable but was not.");
		}

		// The reverse case: a writable slot turned read-only while keeping the same object.
		if (wasWritable && !hasBeenCloned && oldAggregate == newAggregate) {
			throw new IllegalStateException("Read-only value equals to an old writable value");
		}
	}
}
