package com.ixdaro.tech.aggregation.internal.impl;

import com.ixdaro.tech.aggregation.api.IAggregation;
import com.ixdaro.tech.aggregation.api.history.HistoryAggregation;
import com.ixdaro.tech.aggregation.api.history.IHistory;
import com.ixdaro.tech.aggregation.api.history.IHistoryAggregationFunction;
import com.ixdaro.tech.aggregation.api.impl.AAggregationFunction;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.HashMap;
import java.util.Map;

/**
 * The distinct count with removal support, which {@link DistinctCountFunction} gives for its
 * removals: each value is kept with its number of occurrences, so a value leaves the count when
 * its last occurrence is removed.
 */
public class DistinctCountHistoryFunction extends AAggregationFunction implements IHistoryAggregationFunction {

	/**
	 * The serialized form depends on this value, so it should change only when the serialized form
	 * of this class changes.
	 */
	private static final long serialVersionUID = 60_006L;

	/** The key of the function. */
	public static final String PLUGIN_KEY = "DISTINCT_COUNT_HISTORY";

	/** Constructor. */
	public DistinctCountHistoryFunction() {
		super(PLUGIN_KEY);
	}

	@Override
	public String key() {
		return PLUGIN_KEY;
	}

	@Override
	public int getAggregatedType(final int sourceType) {
		// Same result type as the distinct count without removals, so both interoperate.
		return Types.TYPE_LONG_NULLABLE;
	}

	@Override
	public IHistory createHistory(final int sourceType) {
		return new History();
	}

	@Override
	public IAggregation createAggregation(final String fieldName, final int sourceType) {
		return new HistoryAggregation(fieldName, this, sourceType, getAggregatedType(sourceType));
	}

	/**
	 * The distinct values with their numbers of occurrences. Null values are ignored.
	 */
	public static class History implements IHistory {

		private static final long serialVersionUID = 60_006L;

		/** The number of occurrences of each value. */
		protected final Map<Object, Integer> occurrences = new HashMap<>();

		@Override
		public void contribute(final boolean toRemove, final Object... parameters) {
			// Only the first parameter is read. A removal of a value that was never added makes
			// its count negative, so add throws.
			final Object input = parameters[0];
			if (input != null) {
				add(input, toRemove ? -1 : 1);
			}
		}

		@Override
		public void merge(final boolean toRemove, final IHistory historyToMerge) {
			final Map<Object, Integer> other = ((History) historyToMerge).occurrences;
			// The maps are compared by identity because merging a history into itself would change
			// its map while forEach iterates over it.
			if (this.occurrences == other) {
				throw new IllegalArgumentException("Illegal merge operation: trying to merge history with itself.");
			}
			// A removing merge subtracts each count. For example, 3 occurrences here minus 2 from
			// the other history leaves 1, and the value is still counted.
			other.forEach((value, count) -> add(value, toRemove ? -count : count));
		}

		/**
		 * Changes the number of occurrences of a value.
		 *
		 * @param value the value
		 * @param delta the change, negative for removals
		 */
		protected void add(final Object value, final int delta) {
			// For example, a value recorded twice and a delta of -3 give -1, which is reported as
			// removing 3 occurrences while only 2 are recorded.
			final int count = this.occurrences.getOrDefault(value, 0) + delta;
			if (count > 0) {
				this.occurrences.put(value, count);
			} else if (count == 0) {
				// Dropping the key at zero keeps the map size equal to the number of values still
				// present.
				this.occurrences.remove(value);
			} else {
				throw new IxdaRoRuntimeException("For value " + value + ", trying to remove " + (-delta)
						+ " occurrences while only " + (count - delta) + " are recorded.");
			}
		}

		@Override
		public boolean isNull() {
			// As for the distinct count without removals, no value counts 0.
			return false;
		}

		@Override
		public Long getContent() {
			// Zero counts never stay in the map, so the number of keys is the distinct count.
			return (long) this.occurrences.size();
		}

		@Override
		public void clear() {
			this.occurrences.clear();
		}

		@Override
		public IHistory deepCopy() {
			final History copy = new History();
			// Integer counts are immutable, so copying the entries is enough to make later changes
			// to either history invisible to the other.
			copy.occurrences.putAll(this.occurrences);
			return copy;
		}
	}
}
