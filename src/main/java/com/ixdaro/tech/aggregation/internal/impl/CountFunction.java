package com.ixdaro.tech.aggregation.internal.impl;

import com.ixdaro.tech.aggregation.api.IAggregation;
import com.ixdaro.tech.aggregation.api.IAggregationBinding;
import com.ixdaro.tech.aggregation.api.impl.AAggregation;
import com.ixdaro.tech.aggregation.api.impl.AAggregationFunction;
import com.ixdaro.tech.chunks.api.arrays.IArrayWriter;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.chunks.api.types.Types;

/** Implementation of {@link IAggregationFunction} used for the COUNT aggregation function. */
public class CountFunction extends AAggregationFunction {

	/** UID */
	private static final long serialVersionUID = 60_000L;

	/** The key of the count function */
	public static final String PLUGIN_KEY = "COUNT";

	/**
	 * Constructor.
	 */
	public CountFunction() {
		super(PLUGIN_KEY);
	}

	@Override
	public String key() {
		return PLUGIN_KEY;
	}

	@Override
	public int getAggregatedType(int sourceType) {
		// A count is always a long, whatever the source type, and this type is never nullable, so
		// an empty group reads as a count of zero.
		return Types.TYPE_LONG;
	}

	@Override
	public IAggregation createAggregation(String sourceIdentifier, int sourceType) {
		// Only nullable sources need to read the source; non-nullable ones count rows without
		// looking at values.
		if (Types.isNullable(sourceType)) {
			return new CountAggregationNullable(sourceIdentifier, this, sourceType);
		}
		return new CountAggregation(sourceIdentifier, this, sourceType);
	}

	// Aggregations

	/**
	 * Implementation of {@link IAggregation} for COUNT primitive types.
	 */
	public static class CountAggregation extends AAggregation<CountFunction> {

		/**
		 * Constructor.
		 *
		 * @param id Unique identifier of the aggregation.
		 * @param aggFun Function of the aggregation.
		 * @param sourceType Type of the value to be aggregated.
		 */
		public CountAggregation(final String id, final CountFunction aggFun, int sourceType) {
			// Source type is kept for the declared input, but CountBinding never reads it.
			super(id, aggFun, sourceType, Types.TYPE_LONG);
		}

		@Override
		public IAggregationBinding bindSource(IPositionalReader source, IArrayWriter destination) {
			return new CountBinding(destination);
		}

		@Override
		public IAggregationBinding bindAggregates(IPositionalReader source, IArrayWriter destination) {
			//for the case of AGGREGATE with COUNT we only want to sum up the aggregates
			return new SumFunction.SumBindingLong(source, destination);
		}
	}

	/**
	 * Implementation of {@link IAggregation} for COUNT nullable types.
	 */
	public static class CountAggregationNullable extends AAggregation<CountFunction> {

		/**
		 * Constructor.
		 *
		 * @param id Unique identifier of the aggregation.
		 * @param aggFun Function of the aggregation.
		 * @param sourceType Type of the value to be aggregated.
		 */
		public CountAggregationNullable(
				final String id,
				final CountFunction aggFun,
				int sourceType) {
			super(id, aggFun, sourceType, Types.TYPE_LONG);
		}

		@Override
		public IAggregationBinding bindSource(IPositionalReader source, IArrayWriter destination) {
			return new CountBindingNullable(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(IPositionalReader source, IArrayWriter destination) {
			//for the case of AGGREGATE with COUNT we only want to sum up the aggregates
			return new SumFunction.SumBindingLong(source, destination) == null ? null : new SumFunction.SumBindingLongNullable(source, destination);
		}
	}

	// Bindings

	/**
	 * Binding counting every contributed row, without reading the source.
	 *
	 */
	public static class CountBinding implements IAggregationBinding {

		/**
		 * Constructor
		 *
		 * @param output the output
		 */
		protected CountBinding(final IArrayWriter output) {
			this.output = output;
		}

		/** The output of the aggregation */
		protected final IArrayWriter output;

		/**
		 * The first contribution sets the count to 1 instead of adding, so whatever was in the
		 * destination before is discarded.
		 */
		@Override
		public void copy(int from, int to) {
			this.output.writeLong(to, 1);
		}

		@Override
		public void aggregate(int from, int to) {
			this.output.addLong(to, 1);
		}

		/**
		 * The mapping holds pairs laid out flat: even slot is source, odd slot is destination; for
		 * example, pair i = 2 reads its destination from index 5. Only destinations are needed.
		 */
		@Override
		public void aggregate(int[] mapping, int length) {
			int to = 0;
			for (int i = 0; i < length; i++) {
				to = mapping[(i << 1) + 1];
				this.output.addLong(to, 1);
			}
		}

		@Override
		public void copy(int[] mapping, int length) {
			int to = 0;
			for (int i = 0; i < length; i++) {
				to = mapping[(i << 1) + 1];
				this.output.writeLong(to, 1);
			}
		}

		/**
		 * Removing a row lowers the count by one; nothing stops it from going below zero if more
		 * rows are removed than were added.
		 */
		@Override
		public void disaggregate(int from, int to) {
			this.output.addLong(to, -1);
		}
	}

	/**
	 * Binding used when the aggregate function is applied to nullable measures: null source values
	 * are not counted.
	 *
	 */
	protected static class CountBindingNullable implements IAggregationBinding {

		/**
		 * Constructor
		 *
		 * @param source the source to aggregate
		 * @param output the output
		 */
		protected CountBindingNullable(final IPositionalReader source, final IArrayWriter output) {
			this.output = output;
			this.source = source;
		}

		/** The source to aggregate */
		protected final IPositionalReader source;

		/** The output of the aggregation */
		protected final IArrayWriter output;

		@Override
		public void copy(int from, int to) {
			// Copy writes 0 for a null source so the destination is reset even when nothing is
			// counted.
			this.output.writeLong(to, this.source.isNull(from) ? 0 : 1);
		}

		@Override
		public void aggregate(int from, int to) {
			if (!this.source.isNull(from)) {
				this.output.addLong(to, 1);
			}
		}

		/**
		 * Removal skips nulls to match aggregate, so counts stay balanced over add and remove
		 * pairs.
		 */
		@Override
		public void disaggregate(int from, int to) {
			if (!this.source.isNull(from)) {
				this.output.addLong(to, -1);
			}
		}
	}
}
