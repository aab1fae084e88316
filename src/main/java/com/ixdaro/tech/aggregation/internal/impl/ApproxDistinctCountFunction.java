package com.ixdaro.tech.aggregation.internal.impl;

import com.ixdaro.tech.aggregation.api.IMultiSourceAggregation;
import com.ixdaro.tech.aggregation.api.history.HistoryMultiSourceAggregation;
import com.ixdaro.tech.aggregation.api.history.IHistory;
import com.ixdaro.tech.aggregation.api.history.IHistoryMultiSourceAggregationFunction;
import com.ixdaro.tech.aggregation.api.impl.AMultiSourceAggregationFunction;
import com.ixdaro.tech.chunks.api.types.Types;

import java.util.Arrays;
import java.util.List;

import org.apache.datasketches.hll.Union;

/**
 * Approximates the cardinality of a column population.
 *
 */
public class ApproxDistinctCountFunction extends AMultiSourceAggregationFunction
		implements
			IHistoryMultiSourceAggregationFunction {

	/** Serial version UID */
	private static final long serialVersionUID = 60119L;

	/** Unique name of the plugin */
	public static final String PLUGIN_KEY = "APPROX_COUNT_DISTINCT";

	/** Constructor. Instantiates an aggregate provider plugin */
	public ApproxDistinctCountFunction() {
		super(PLUGIN_KEY);
	}

	@Override
	public String key() {
		return PLUGIN_KEY;
	}

	@Override
	public int getAggregatedType(final int... sourceTypes) {
		// The result is always a nullable long, whatever the source types are.
		return Types.TYPE_LONG_NULLABLE;
	}

	@Override
	public IHistory createHistory(final int... sourceTypes) {
		return new History();
	}

	@Override
	public IMultiSourceAggregation createAggregation(
			final List<String> id,
			final int... sourceTypes) {
		return new HistoryMultiSourceAggregation(id, sourceTypes, getAggregatedType(sourceTypes), this);
	}

	/**
	 * <p>
	 * Approximates the number of distinct tuples met in a column.
	 * </p>
	 *
	 * <p>
	 * It is solely append-only, it does not support removals and disaggregation.
	 * </p>
	 */
	public static class History implements IHistory {

		/** Serial version UID */
		private static final long serialVersionUID = 60103L;

		/**
		 * The number of bits used for sub-bucket addressing.
		 * 12 bits give a RSE of 1.625 %
		 */
		public static final int BUCKETING_BITS = 12;

		/** The hyper log log sketch used for counting */
		protected final transient Union hll;

		/**
		 * Constructor.
		 */
		public History() {
			// The sketch is always built with BUCKETING_BITS; deepCopy relies on the same value so
			// copies stay mergeable.
			this(new Union(BUCKETING_BITS));
		}

		/**
		 * Constructor.
		 *
		 * @param hll The hyper log log sketch to use
		 */
		public History(final Union hll) {
			this.hll = hll;
		}

		@Override
		public void contribute(final boolean toRemove, final Object... parameters) {
			// Sketches cannot forget an element, so removal is refused rather than silently
			// ignored.
			if (toRemove) {
				throw new UnsupportedOperationException(
						"APPROX_COUNT_DISTINCT aggregation function is append-only, it does not support removals and disaggregation.");
			}
			// All parameters are serialized and joined into one byte array so that a whole tuple
			// counts as one element of the sketch.
			final byte[] tuplesByteArray = HyperLogLogUtil.mergeByteArrays(
					Arrays.stream(parameters)
							.map(HyperLogLogUtil::serializeObject)
							.toArray(byte[][]::new));

			hll.update(tuplesByteArray);
		}

		@Override
		public Long getContent() {
			return HyperLogLogUtil.getEstimateAsLong(this.hll);
		}

		@Override
		public void merge(final boolean toRemove, final IHistory historyToMerge) {
			if (toRemove) {
				throw new UnsupportedOperationException(
						"APPROX_COUNT_DISTINCT aggregation function is append-only, it does not support removals and disaggregation.");
			}

			// Assumes the other history is of this class; any other IHistory fails the cast.
			final Union otherHll = ((History) historyToMerge).hll;
			// Merging a union into itself is rejected explicitly instead of updating it with its
			// own result.
			if (hll == otherHll) {
				throw new IllegalArgumentException("Illegal merge operation: trying to merge history with itself.");
			}
			hll.update(otherHll.getResult());
		}

		@Override
		public IHistory deepCopy() {
			final Union copyHll = new Union(BUCKETING_BITS);
			History copy = new History(copyHll);
			// The copy is filled through a fresh union rather than sharing the sketch, so later
			// updates to either side stay independent.
			copy.hll.update(this.hll.getResult());
			return copy;
		}
	}

}
