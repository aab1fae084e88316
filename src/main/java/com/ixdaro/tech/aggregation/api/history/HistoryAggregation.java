/*
 * Keeps one IHistory per aggregate position and updates it as rows are added or removed.
 * bindSource yields HistoryFeedBinding, which feeds raw values read from a source column into
 * histories; bindAggregates yields HistoryBinding, which merges histories held in one decorated
 * array into those of another. In both bindings copy must run for a destination position before
 * aggregate or disaggregate, because those look up the history already stored at that position and
 * change it in place. New histories come from the aggregation function for the input data type.
 */
package com.ixdaro.tech.aggregation.api.history;

import com.ixdaro.tech.aggregation.api.IAggregationBinding;
import com.ixdaro.tech.aggregation.api.impl.AAggregation;
import com.ixdaro.tech.aggregation.api.impl.AAggregationBinding;
import com.ixdaro.tech.chunks.api.arrays.IArrayWriter;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.chunks.internal.IDecoratedArray;

/**
 * Aggregation that stores an {@link IHistory} contributed by underlying data of one data type.
 *
 */
public final class HistoryAggregation extends AAggregation<IHistoryAggregationFunction> {

    public HistoryAggregation(
            final String identifier,
            final IHistoryAggregationFunction aggregationFunction,
            final int sourceDataType,
            final int aggregatedDataType) {
        super(identifier, aggregationFunction, sourceDataType, aggregatedDataType);
    }

    /**
     * Asks the function for a new history typed for the single input data type; used whenever a
     * position starts from scratch.
     */
    private IHistory createHistory() {
        return getAggregationFunction().createHistory(getInputDataType());
    }

    /** {@inheritDoc} */
    @Override
    public IAggregationBinding bindSource(
            final IPositionalReader source,
            final IArrayWriter destination) {
        // The writer must be an IDecoratedArray holding histories; any other writer makes this
        // cast throw ClassCastException.
        return new HistoryFeedBinding(source, (IDecoratedArray) destination);
    }

    /** {@inheritDoc} */
    @Override
    public IAggregationBinding bindAggregates(
            final IPositionalReader source,
            final IArrayWriter destination) {
        return new HistoryBinding((IDecoratedArray) source, (IDecoratedArray) destination);
    }

    /**
     * Used for the feed of the history aggregation.
     *
     */
    public final class HistoryFeedBinding extends AAggregationBinding {

        /** Input array */
        private final IPositionalReader input;

        /** Output array */
        private final IDecoratedArray<IHistory> output;

        private HistoryFeedBinding(final IPositionalReader input,
                final IDecoratedArray<IHistory> output) {
            this.input = input;
            this.output = output;
        }

        /** {@inheritDoc} */
        @Override
        public void copy(final int fromPosition, final int toPosition) {
            // A new history is placed first and the row is then contributed to it, so copying row
            // 3 to position 0 leaves position 0 holding a history of that single row and drops
            // whatever it held before.
            this.output.setDecoratedValue(toPosition, createHistory());
            aggregate(fromPosition, toPosition);
        }

        /** {@inheritDoc} */
        @Override
        public void aggregate(final int fromPosition, final int toPosition) {
            final IHistory outputHistory = this.output.getDecoratedValue(toPosition);
            // The value read is passed as one varargs element, so contribute receives a
            // one-element array; false means add.
            outputHistory.contribute(false, this.input.read(fromPosition));
        }

        /** {@inheritDoc} */
        @Override
        public void disaggregate(final int fromPosition, final int toPosition) {
            final IHistory outputHistory = this.output.getDecoratedValue(toPosition);
            // Same path with true, so the history takes the row's earlier contribution back out.
            outputHistory.contribute(true, this.input.read(fromPosition));
        }
    }

    /**
     * Used for collecting intermediate old aggregates.
     *
     */
    public final class HistoryBinding extends AAggregationBinding {

        /** Input array */
        private final IDecoratedArray<IHistory> input;

        /** Output array */
        private final IDecoratedArray<IHistory> output;

        private HistoryBinding(final IDecoratedArray<IHistory> input,
                final IDecoratedArray<IHistory> output) {
            this.input = input;
            this.output = output;
        }

        /** {@inheritDoc} */
        @Override
        public void copy(final int fromPosition, final int toPosition) {
            // A null source slot still gets a new history, so later aggregate and disaggregate
            // calls on toPosition find one to update.
            if (this.input.isNull(fromPosition)) {
                this.output.setDecoratedValue(toPosition, createHistory());
            } else {
                final IHistory inputHistory = this.input.getDecoratedValue(fromPosition);
                // The deep copy keeps the output independent: merging into it later leaves the
                // source history unchanged.
                this.output.setDecoratedValue(toPosition, inputHistory.deepCopy());
            }
        }

        /** {@inheritDoc} */
        @Override
        public void aggregate(final int fromPosition, final int toPosition) {
            // Null source slots contribute nothing and are skipped rather than merged.
            if (!this.input.isNull(fromPosition)) {
                final IHistory inputHistory = this.input.getDecoratedValue(fromPosition);
                final IHistory outputHistory = this.output.getDecoratedValue(toPosition);
                outputHistory.merge(false, inputHistory);
            }
        }

        /** {@inheritDoc} */
        @Override
        public void disaggregate(final int fromPosition, final int toPosition) {
            if (!this.input.isNull(fromPosition)) {
                final IHistory inputHistory = this.input.getDecoratedValue(fromPosition);
                final IHistory outputHistory = this.output.getDecoratedValue(toPosition);
                // true makes the merge remove the source history's rows from the destination.
                outputHistory.merge(true, inputHistory);
            }
        }
    }
}
