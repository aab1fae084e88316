/*
 * Keeps one IHistory per aggregate position, fed from several source columns at once. bindSources
 * yields HistoryMultiSourceFeedBinding, which reads the same row from every source and hands the
 * values to the position's history as one contribution; bindAggregates yields HistoryBinding,
 * which merges histories held in one decorated array into another. In both bindings copy must run
 * for a destination position before aggregate or disaggregate, since those update the history
 * already stored there. Histories are created by the aggregation function from the full array of
 * source types.
 */
package com.ixdaro.tech.aggregation.api.history;

import com.ixdaro.tech.aggregation.api.IAggregationBinding;
import com.ixdaro.tech.aggregation.api.impl.AAggregationBinding;
import com.ixdaro.tech.aggregation.api.impl.AMultiSourceAggregation;
import com.ixdaro.tech.chunks.api.arrays.IArrayWriter;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.chunks.internal.IDecoratedArray;

import java.util.Arrays;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Multi-source aggregation that stores an {@link IHistory}.
 *
 */
@Getter
@EqualsAndHashCode(callSuper = true)
public final class HistoryMultiSourceAggregation extends AMultiSourceAggregation {

    /** Aggregation function that creates the history */
    @EqualsAndHashCode.Exclude
    private final IHistoryMultiSourceAggregationFunction aggregationFunction;

    public HistoryMultiSourceAggregation(
			final List<String> identifiers,
			final int[] sourceDataTypes,
            final int aggregatedDataType,
            final IHistoryMultiSourceAggregationFunction aggregationFunction) {
        super(
                identifiers,
                sourceDataTypes,
                aggregatedDataType,
                aggregationFunction);
        // Kept with its history-specific type so createHistory can call createHistory(int[]); the
        // class-level @Getter exposes it, and @EqualsAndHashCode.Exclude keeps it out of equality.
        this.aggregationFunction = aggregationFunction;
    }

    private IHistory createHistory() {
        return getAggregationFunction().createHistory(getSourceTypes());
    }

    /** {@inheritDoc} */
    @Override
    public IAggregationBinding bindSources(
            final IPositionalReader[] sources,
            final IArrayWriter aggregates) {
        // The aggregates writer must be an IDecoratedArray holding histories, or the cast throws
        // ClassCastException.
        return new HistoryMultiSourceFeedBinding(sources, (IDecoratedArray) aggregates);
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
    protected final class HistoryMultiSourceFeedBinding extends AAggregationBinding {

        /** Input array */
        private final IPositionalReader[] inputs;

        /** Output array */
        private final IDecoratedArray<IHistory> output;

        private HistoryMultiSourceFeedBinding(final IPositionalReader[] inputs,
                final IDecoratedArray<IHistory> output) {
            this.inputs = inputs;
            this.output = output;
        }

        /** {@inheritDoc} */
        @Override
        public void copy(final int fromPosition, final int toPosition) {
            // Replaces any history at toPosition with a new one, then contributes the row, so the
            // position ends up with a history of exactly that row.
            this.output.setDecoratedValue(toPosition, createHistory());
            aggregate(fromPosition, toPosition);
        }

        /** {@inheritDoc} */
        @Override
        public void aggregate(final int fromPosition, final int toPosition) {
            final IHistory outputHistory = this.output.getDecoratedValue(toPosition);
            // One value per source, in the order of the inputs array and all from the same row:
            // with sources price and quantity at row 5 the array is {price[5], quantity[5]}.
            final Object[] inputsList =
                    Arrays.stream(this.inputs)
                            .map(input -> input.read(fromPosition))
                            .toArray();
            // An Object[] passed to the varargs parameter becomes values itself, so values.length
            // equals the number of sources rather than 1.
            outputHistory.contribute(false, inputsList);
        }

        /** {@inheritDoc} */
        @Override
        public void disaggregate(final int fromPosition, final int toPosition) {
            final IHistory outputHistory = this.output.getDecoratedValue(toPosition);
            final Object[] inputsList =
                    Arrays.stream(this.inputs)
                            .map(input -> input.read(fromPosition))
                            .toArray();
            // true asks the history to take the row's combined values back out.
            outputHistory.contribute(true, inputsList);
        }
    }

    /**
     * Used for collecting intermediate old aggregates.
     *
     */
    protected final class HistoryBinding extends AAggregationBinding {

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
            // A null source slot still yields a new history, so later merges into toPosition have
            // a target.
            if (this.input.isNull(fromPosition)) {
                this.output.setDecoratedValue(toPosition, createHistory());
            } else {
                final IHistory inputHistory = this.input.getDecoratedValue(fromPosition);
                // The deep copy stops the destination from sharing state with the source history.
                this.output.setDecoratedValue(toPosition, inputHistory.deepCopy());
            }
        }

        /** {@inheritDoc} */
        @Override
        public void aggregate(final int fromPosition, final int toPosition) {
            // Empty source slots are skipped; the destination history stays as it is.
            if (!this.input.isNull(fromPosition)) {
                final IHistory inputHistory = this.input.getDecoratedValue(fromPosition);
                final IHistory outputHistory = this.output.getDecoratedValue(toPosition);
                outputHistory.merge(false, inputHistory);
            }
        }

        /** {@inheritDoc} */
        @Override
        public void disaggregate(final int fromPosition, final int toPosition) {
            // Same check before the reverse merge, which passes true to remove the source
            // history's rows.
            if (!this.input.isNull(fromPosition)) {
                final IHistory inputHistory = this.input.getDecoratedValue(fromPosition);
                final IHistory outputHistory = this.output.getDecoratedValue(toPosition);
                outputHistory.merge(true, inputHistory);
            }
        }
    }
}
