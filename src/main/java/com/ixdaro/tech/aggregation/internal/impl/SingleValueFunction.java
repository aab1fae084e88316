package com.ixdaro.tech.aggregation.internal.impl;

import com.ixdaro.tech.aggregation.api.IAggregation;
import com.ixdaro.tech.aggregation.api.IAggregationBinding;
import com.ixdaro.tech.aggregation.api.IAggregationFunction;
import com.ixdaro.tech.aggregation.api.impl.AAggregation;
import com.ixdaro.tech.aggregation.api.impl.AAggregationBinding;
import com.ixdaro.tech.aggregation.api.impl.AAggregationFunction;
import com.ixdaro.tech.chunks.api.arrays.IArrayWriter;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.chunks.api.arrays.IWritableArray;
import com.ixdaro.tech.chunks.api.types.Types;

/**
 * Aggregation of contributions that all hold the same value, such as the same location found by
 * several partial results: the aggregate is that value, kept from the first non-null
 * contribution, instead of a combination of the contributions.
 *
 * <p>The result has the type of the source. Removals are not supported.
 */
public class SingleValueFunction extends AAggregationFunction {

	private static final long serialVersionUID = 60000L;

	/** Plugin key. */
	public static final String PLUGIN_KEY = IAggregationFunction.SINGLE_VALUE_PLUGIN_KEY;

	/** Constructor. */
	public SingleValueFunction() {
		super(PLUGIN_KEY);
	}

	@Override
	public String key() {
		return PLUGIN_KEY;
	}

	@Override
	public int getAggregatedType(final int sourceType) {
		// Dictionarized sources are rejected. Any other type is returned unchanged, so the
		// aggregate keeps the source type.
		if (Types.isDictionarized(sourceType)) {
			throw unsupportedSourceType(sourceType);
		}
		return sourceType;
	}

	@Override
	public IAggregation createAggregation(final String sourceIdentifier, final int sourceType) {
		return new SingleValueAggregation(sourceIdentifier, this, sourceType, getAggregatedType(sourceType));
	}

	/** Aggregation keeping the single value, for the source values and the aggregates alike. */
	protected static class SingleValueAggregation extends AAggregation<SingleValueFunction> {

		private static final long serialVersionUID = 60000L;

		/**
		 * Constructor.
		 *
		 * @param id the source identifier
		 * @param aggFun the function
		 * @param sourceType the type of the source
		 * @param aggregatedType the type of the aggregates
		 */
		public SingleValueAggregation(
				final String id,
				final SingleValueFunction aggFun,
				final int sourceType,
				final int aggregatedType) {
			super(id, aggFun, sourceType, aggregatedType);
		}

		@Override
		public IAggregationBinding bindSource(final IPositionalReader source, final IArrayWriter destination) {
			// The binding calls isNull on its output, so the destination must be an
			// IWritableArray; any other writer fails here with a ClassCastException.
			return new SingleValueBinding(source, (IWritableArray) destination);
		}

		@Override
		public IAggregationBinding bindAggregates(final IPositionalReader source, final IArrayWriter destination) {
			// Aggregates are merged the same way as source values, because the aggregate of
			// several aggregates is still the one value.
			return new SingleValueBinding(source, (IWritableArray) destination);
		}
	}

	/** Binding keeping the first non-null value. */
	protected static class SingleValueBinding extends AAggregationBinding {

		/** The contributions. */
		protected final IPositionalReader input;

		/** The aggregates. */
		protected final IWritableArray output;

		/**
		 * Constructor.
		 *
		 * @param input the contributions
		 * @param output the aggregates
		 */
		protected SingleValueBinding(final IPositionalReader input, final IWritableArray output) {
			this.input = input;
			this.output = output;
		}

		@Override
		public void copy(final int from, final int to) {
			// A copy always overwrites the target, even with a null read from the input.
			this.output.write(to, this.input.read(from));
		}

		@Override
		public void aggregate(final int from, final int to) {
			// The aggregate already holds the value unless no contribution had one yet.
			if (this.output.isNull(to) && !this.input.isNull(from)) {
				// A later, different value never replaces a stored one: contributions 5 then 7
				// leave 5.
				this.output.write(to, this.input.read(from));
			}
		}

		@Override
		public void disaggregate(final int from, final int to) {
			// Nothing records which contribution supplied the value, so a removal cannot be undone
			// and always throws.
			throw new UnsupportedOperationException(
					"The " + PLUGIN_KEY + " aggregation function does not support removals.");
		}
	}
}
