/*
 * Counts the distinct non-null values seen per cell, giving a nullable long result. The function
 * builds each aggregation as a HistoryAggregation and supplies a fresh History for it through
 * createHistory. A History holds the values it has seen in a set, and its count is the size of
 * that set. Merging two histories takes the union of their sets. Both contributions and merges
 * throw on removal, so a removal-capable variant is fetched separately by key.
 */
package com.ixdaro.tech.aggregation.internal.impl;

import com.ixdaro.tech.aggregation.api.IAggregation;
import com.ixdaro.tech.aggregation.api.IAggregationFunction;
import com.ixdaro.tech.aggregation.api.IGenericAggregationFunction;
import com.ixdaro.tech.aggregation.api.history.HistoryAggregation;
import com.ixdaro.tech.aggregation.api.history.IHistory;
import com.ixdaro.tech.aggregation.api.history.IHistoryAggregationFunction;
import com.ixdaro.tech.aggregation.api.impl.AAggregationFunction;
import com.ixdaro.tech.chunks.api.types.Types;

import java.util.HashSet;
import java.util.Set;

/** Implementation of {@link IAggregationFunction} used for the DISTINCT_COUNT aggregation function. */
public class DistinctCountFunction extends AAggregationFunction
		implements IHistoryAggregationFunction {

	/** UID */
	private static final long serialVersionUID = 60_006L;

	/** The key of the distinct count function */
	public static final String PLUGIN_KEY = "DISTINCT_COUNT";

	/**
	 * Constructor.
	 */
	public DistinctCountFunction() {
		super(PLUGIN_KEY);
	}

	@Override
	public String key() {
		return PLUGIN_KEY;
	}

	@Override
	public int getAggregatedType(int sourceType) {
		// The source type is ignored, so every source type aggregates to a nullable long.
		return Types.TYPE_LONG_NULLABLE;
	}

	@Override
	public IHistory createHistory(int sourceType) {
		// Each call returns a new, empty, HashSet-backed History; the source type plays no part.
		return new History();
	}

	@Override
	public IAggregation createAggregation(String fieldName, int sourceType) {
		return new HistoryAggregation(fieldName, this, sourceType, getAggregatedType(sourceType));
	}

	@Override
	public IAggregationFunction withRemovalSupport() {
		// Looks up another registered function by key and casts it, so that function must
		// implement IAggregationFunction.
		return (IAggregationFunction) IGenericAggregationFunction.getFunction("DISTINCT_COUNT_HISTORY");
	}

	/**
	 * Default distinct count implementation of {@link IHistory}. <br/>
	 * Do not use with high cardinality measures
	 */
	public static class History implements IHistory {

		/**
		 * UID
		 */
		private static final long serialVersionUID = 1L;

		/** Content */
		protected final Set<Object> distinctValues;

		/**
		 * Constructor.
		 */
		public History() {
			this(new HashSet<>());
		}

		/**
		 * Simple constructor
		 *
		 * @param distinctValue the set containing the distinctValues of this history.
		 */
		public History(final Set<Object> distinctValue) {
			// The set is stored without copying, so a caller holding it sees every later add.
			this.distinctValues = distinctValue;
		}

		@Override
		public void contribute(boolean toRemove, final Object... parameters) {
			if (toRemove) {
				throw new UnsupportedOperationException(
						DistinctCountFunction.PLUGIN_KEY
								+ " aggregation function is append-only, it does not support removals and disaggregation.");
			}
			// Only the first parameter is read and nulls are skipped, so contributing "a", null,
			// "a" gives a count of 1.
			final Object input = parameters[0];
			if (input != null) {
				this.distinctValues.add(input);
			}
		}

		@Override
		public boolean isNull() {
			// Never null: an empty history reads 0.
			return false;
		}

		@Override
		public Long getContent() {
			return (long) this.distinctValues.size();
		}

		@Override
		public long readLong() {
			return this.distinctValues.size();
		}

		@Override
		public void merge(boolean toRemove, IHistory historyToMerge) {
			if (toRemove) {
				throw new UnsupportedOperationException(
						DistinctCountFunction.PLUGIN_KEY
								+ " aggregation function is append-only, it does not support removals and disaggregation.");
			}
			// Throws ClassCastException if the other history is not a History; the identity check
			// also rejects two histories built on the same set.
			final Set<Object> otherValues = ((History) historyToMerge).distinctValues;
			if (this.distinctValues == otherValues) {
				throw new IllegalArgumentException(
						"Illegal merge operation: trying to merge history with itself.");
			}
			this.distinctValues.addAll(otherValues);
		}

		@Override
		public IHistory deepCopy() {
			final History copy = new History();
			// The copy always uses a new HashSet, whatever set type the original holds.
			copy.distinctValues.addAll(this.distinctValues);
			return copy;
		}
	}
}
