package com.ixdaro.tech.aggregation.internal.multi;

import com.ixdaro.tech.aggregation.api.impl.AAggregationBinding;
import com.ixdaro.tech.chunks.api.arrays.IArrayWriter;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.chunks.api.vectors.IReleasableVector;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.api.vectors.IVectorAllocator;
import com.ixdaro.tech.chunks.internal.IVectorArrayWriter;
import com.ixdaro.tech.chunks.internal.impl.Chunks;

/**
 * A helper class to implement read/write data that are stored into vectors.
 */
public abstract class AMultiSourceVectorAggregationBinding extends AAggregationBinding {

    /**
     * Caches whether assertions are on so the costly before/after checks run only in that mode.
     */
    private static final boolean ASSERTIONS_ENABLED;

    static {
        // Set to true only when assertions are enabled for this class
        boolean enabled = false;
        // The assignment runs only when assertions are enabled, which is how the flag is detected.
        assert enabled = true;
        ASSERTIONS_ENABLED = enabled;
    }

    private final IVectorAllocator vectorAllocator;
    private final IPositionalReader[] sources;
    private final IArrayWriter aggregates;
    private final IPositionalReader outputReader;

    protected AMultiSourceVectorAggregationBinding(final IPositionalReader[] sources,
            final IArrayWriter aggregates) {
        this.sources = sources;
        this.aggregates = aggregates;
        this.outputReader = (IPositionalReader) aggregates;

        final IVectorArrayWriter vectorArrayWriter = (IVectorArrayWriter) aggregates;
        // Vectors created here come from the allocator matching the output chunk's transient mode
        // and allocation settings, so clones live in the same kind of memory.
        this.vectorAllocator = Chunks.allocator(vectorArrayWriter.isTransient()).getVectorAllocator(
                vectorArrayWriter.getAllocationSettings());
    }

    /*
     * Helpers
     */

    final boolean isWritable(final int toPosition) {
        return this.outputReader.readBoolean(toPosition);
    }

    /**
     * Writes a read-only aggregate. In this case, the aggregate is supposed to be persistent thus the chunk
     * is responsible to apply a flyweight pattern also named share and copy on write.
     * 
     * @param toPosition The output position
     * @param value The aggregate value to write
     */
    protected final void writeReadOnlyAggregate(final int toPosition, final IVector value) {
        // A persistent chunk may share or copy the vector; comparing the stored instance with the
        // given one reveals whether a private copy was made.
        this.aggregates.write(toPosition, value);
        IVector writtenValue = readOutput(toPosition);
        // Only a copied value is owned, so only then is the position flagged writable.
        boolean hasBeenCloned = (value != writtenValue);
        this.aggregates.writeBoolean(toPosition, hasBeenCloned);
    }

    protected final void writeWritableAggregate(final int toPosition, final IVector value) {
        this.aggregates.write(toPosition, value);
        this.aggregates.writeBoolean(toPosition, true);
    }

    protected final void removeAggregate(final int toPosition) {
        // Resetting the flag prevents a later read from treating a foreign vector as owned.
        this.aggregates.write(toPosition, null);
        this.aggregates.writeBoolean(toPosition, false);
    }

    protected final IVector readWritableAggregate(final int position) {
        if (this.outputReader.readBoolean(position)) {
            // the vector is already writable
            return readOutput(position);
        } else {
            // the vector is a read only one thus we have to clone it to be able
            // to change its value
            // here we must read the array because if not, we won't have the clone
            // but the old value
            final IVector clone = cloneAggregate(readOutput(position));
            // Storing the clone and setting the flag means the next call returns this same vector
            // without cloning again.
            this.aggregates.write(position, clone);
            this.aggregates.writeBoolean(position, true);
            // The writer must store the exact instance, otherwise mutations to the returned clone
            // would not reach the aggregate.
            assert clone == readOutput(position);
            return clone;
        }
    }

    protected final IReleasableVector readReadOnlyAggregate(final int toPosition) {
        return readOutput(toPosition);
    }

    final IReleasableVector readOutput(final int position) {
        return (IReleasableVector) this.outputReader.read(position);
    }

    protected final IPositionalReader getSource(final int sourceIndex) {
        return this.sources[sourceIndex];
    }

    protected final int getSourceCount() {
        return this.sources.length;
    }

    @Override
    public final void copy(final int from, final int to) {
        // The previous aggregate is held with an extra reference while doCopy runs, so overwriting
        // the position cannot release it while it is still read.
        final IReleasableVector oldAggregateValue = readReadOnlyAggregate(to);
        if (oldAggregateValue != null) {
            // so let's protect it between kit hands
            oldAggregateValue.acquireReference();
            try {
                doCopy(from, to);
            } finally {
                // Released in finally so the reference count stays balanced even when doCopy
                // throws.
                oldAggregateValue.releaseReference();
            }
        } else {
            doCopy(from, to);
        }
    }

    /**
     * Custom implementation for {@link #copy(int, int)} without any hassle like the one about resource
     * management.
     * 
     * @param fromPosition
     * @param toPosition
     * @see #copy(int, int)
     */
    protected abstract void doCopy(int fromPosition, int toPosition);

    @Override
    public final void aggregate(final int fromPosition, final int toPosition) {
        // Same reference protection as copy, since doAggregate may replace the stored vector while
        // it is still being read.
        final IReleasableVector oldAggregateValue = readReadOnlyAggregate(toPosition);
        if (oldAggregateValue != null) {
            // so let's protect it between kit hands
            oldAggregateValue.acquireReference();
            try {
                // Captures the aggregate and its flag before the change so checkResult can confirm
                // the ownership flag still matches the stored instance.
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

    /**
     * Custom implementation for {@link #aggregate(int, int)} without any hassle like the ones about
     * resource management.
     * 
     * @param fromPosition
     * @param toPosition
     */
    protected abstract void doAggregate(int fromPosition, int toPosition);

    @Override
    public final void disaggregate(final int fromPosition, final int toPosition) {
        // Same reference protection as copy and aggregate, since doDisaggregate may remove or
        // replace the stored vector.
        final IReleasableVector oldAggregateValue = readReadOnlyAggregate(toPosition);
        if (oldAggregateValue != null) {
            // so let's protect it between kit hands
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
     * Custom implementation for {@link #disaggregate(int, int)} without any hassle like the ones about
     * resource management.
     * 
     * @param fromPosition
     * @param toPosition
     * @see #disaggregate(int, int)
     */
    protected abstract void doDisaggregate(int fromPosition, int toPosition);

    /**
     * Null stays null; otherwise a new vector of equal size is filled from the given one, so the
     * result is owned and independent.
     */
    protected final IVector cloneAggregate(final IVector aggregate) {
        if (aggregate == null) {
            return null;
        }

        final IVector clone = createAggregate(aggregate.size());
        clone.copyFrom(aggregate);
        return clone;
    }

    /**
     * Creates the aggregate with the given capacity
     * 
     * @param size
     * @return The newly allocated vector
     */
    protected final IVector createAggregate(final int size) {
        // Uses the allocator chosen from the output chunk settings.
        return vectorAllocator.allocateNewVector(size);
    }

    private void checkResult(final int toPosition,
            final IVector oldAggregate,
            final boolean wasWritable) {
        final IReleasableVector newAggregate = readReadOnlyAggregate(toPosition);
        final boolean hasBeenCloned = isWritable(toPosition);
        // A flag that turned writable while the instance stayed the same means a shared vector was
        // marked as owned.
        if (!wasWritable && hasBeenCloned && oldAggregate == newAggregate) {
            throw new IllegalStateException("Instances flagged as writable but was not.");
        } else if (wasWritable && !hasBeenCloned && oldAggregate == newAggregate) {
            throw new IllegalStateException("Read-only value equals to an old writable value");
        }
    }

}
