package com.ixdaro.tech.aggregation.internal.impl;

import com.ixdaro.tech.aggregation.api.impl.AVectorAggregationBinding;
import com.ixdaro.tech.chunks.api.arrays.IArrayWriter;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.chunks.api.vectors.IReleasableVector;
import com.ixdaro.tech.chunks.api.vectors.IVector;

/**
 * Sums vectors element-wise; aggregates may be shared read-only or owned writable, and the
 * writable flag of each position decides whether in-place edits are allowed.
 */
public class SumVectorAggregationBinding extends AVectorAggregationBinding {

    public SumVectorAggregationBinding(IPositionalReader input, IArrayWriter output) {
        super(input, output);
    }

    @Override
    public final void doCopy(int fromPosition, int toPosition) {
        // Fetch the input
        IVector inputVec = readInput(fromPosition);

        // Compute the aggregate value
        IVector vectorToWrite = sourceToAggregate(inputVec);

        // Write it as read-only
        writeReadOnlyAggregate(toPosition, vectorToWrite);
    }

    @Override
    public final void doAggregate(int fromPosition, int toPosition) {
        IVector from = readInput(fromPosition);
        // A null or empty input leaves the aggregate untouched.
        if(from == null || from.size() == 0) {
            return;
        }

        // Read the current aggregate
        IReleasableVector to = readReadOnlyAggregate(toPosition);
        // An empty or absent aggregate is simply replaced by the input, written read-only.
        if(to == null || to.size() == 0) {
            // this is really a copy
            doCopy(fromPosition, toPosition);
        } else {
            // A shorter aggregate cannot absorb a longer input, so the result starts from a clone
            // of the input and the old aggregate is added into it; e.g. sizes 3 and 5 give a size
            // 5 result.
            if(to.size() < from.size()) {
                // The arrays need to be bigger to include the new value
                // These are read-only so we have to clone them first
                IVector newTo = cloneAggregate(sourceToAggregate(from));

                // Write the new aggregate in read-write mode (directly in the aggregate array)
                writeWritableAggregate(toPosition, newTo);

                // Add the old aggregate to our new cloned aggregate
                plus(to, newTo);
            } else {
                // Sizes match. We can perform the operation directly
                plus(from, readWritableAggregate(toPosition));
            }
        }
    }

    /**
     * Hook for subclasses to transform the input before it is summed or stored; the default is
     * identity.
     */
    protected IVector sourceToAggregate(IVector from) {
        return from;
    }

    protected void plus(IVector from, IVector to) {
        to.plus(from);
    }

    @Override
    public final void doDisaggregate(int fromPosition, int toPosition) {
        IVector from = readInput(fromPosition);
        if(from == null || from.size() == 0) {
            return;
        }

        // Read the current aggregate
        IReleasableVector to = readReadOnlyAggregate(toPosition);
        if(to == null) {
            throw new IllegalStateException("Disaggregating from a null value.");
        } else {
            // When the aggregate is the very instance that was copied in, removing it clears the
            // position instead of subtracting to zero.
            if(selfDisaggregate(from, to)) {
                // It is the same objects thus we can just remove it
                removeAggregate(toPosition);
            } else {
                // They are not the same objects
                if(to.size() < from.size()) {
                    // to does not hold enough data to match from's size.
                    throw new IllegalArgumentException("to.size() == " + to.size() + " < from.size() == " + from.size());
                }
                // Sizes match. We can perform the operation directly
                final IVector writableTo = readWritableAggregate(toPosition);
                // readWritableAggregate clones a shared read-only aggregate first, so other
                // holders never see the subtraction.
                minus(from, writableTo);
            }
        }
    }

    protected boolean selfDisaggregate(IVector from, IVector to) {
        return from == to;
    }

    protected void minus(IVector from, IVector to) {
        to.minus(from);
    }

}
