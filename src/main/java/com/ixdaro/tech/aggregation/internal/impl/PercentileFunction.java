package com.ixdaro.tech.aggregation.internal.impl;

import com.ixdaro.tech.aggregation.api.IAggregation;
import com.ixdaro.tech.aggregation.api.history.HistoryAggregation;
import com.ixdaro.tech.aggregation.api.history.IHistory;
import com.ixdaro.tech.aggregation.api.history.IHistoryAggregationFunction;
import com.ixdaro.tech.aggregation.api.impl.AAggregationFunction;
import com.ixdaro.tech.chunks.api.types.ContentType;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.internal.heap.impl.ResizableMaxHeapDouble;
import com.ixdaro.tech.chunks.internal.heap.impl.ResizableMaxHeapFloat;
import com.ixdaro.tech.chunks.internal.heap.impl.ResizableMaxHeapInteger;
import com.ixdaro.tech.chunks.internal.heap.impl.ResizableMaxHeapLong;
import com.ixdaro.tech.chunks.internal.heap.impl.ResizableMinHeapDouble;
import com.ixdaro.tech.chunks.internal.heap.impl.ResizableMinHeapFloat;
import com.ixdaro.tech.chunks.internal.heap.impl.ResizableMinHeapInteger;
import com.ixdaro.tech.chunks.internal.heap.impl.ResizableMinHeapLong;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.registry.IVariablePluginValue;
import com.ixdaro.tech.core.internal.function.TriFunction;

import java.util.Arrays;

/**
 * Implementation of the percentile.
 * It takes as input sets of values of either integer, long, float, or double type, and returns as output
 * a double. Missing values in the source are ignored. If all values are missing in a series, the percentile returns 
 * a missing value.
 * <p>
 * The basic idea is to have two sets of sorted values: lowerHeap is a max-heap containing the {@code n} lowest values,
 * and upperHeap is a min-heap containing all other values. So, {@code n} can vary between {@code 0} and the total
 * number of values in the series.
 * When a new value is put in the series, we insert it into one of the two heaps. After that, we resize lowerHeap
 * so its size is "as close as possible to" {@link IndexCalculationMode#getTheoreticalPercentileIndex(double, int) theoretical index}.
 * <p>
 * Once lowerHeap has the right size, we simply need to retrieve the first element of lowerHeap, 
 * and possibly the first element of upperHeap (depending on the {@link InterpolationMode}), and apply that mode
 * to the percentile value.
 * <p>
 * The default interpolation mode is {@link PercentileFunction.InterpolationMode#HIGHER}.
 * <p>
 * To access the {@link PercentileFunction percentile aggregation function}, use the {@code PERCENTILE} keyword,
 * followed by the percentile value (between 0 and 100) as in {@code PERCENTILE95}, or use the more verbose method
 * {@link #generateKey(double, IndexCalculationMode, InterpolationMode)}
 * that lets you specify the percentile index calculation and interpolation modes.
 * <p>
 * For details about how the interpolation mode is applied, see the javadoc
 * of method {@link PercentileFunction.InterpolationMode#getFormula()}.
 */
public final class PercentileFunction extends AAggregationFunction
		implements IHistoryAggregationFunction, IVariablePluginValue {

	private static final long serialVersionUID = 60100L;

	private static final String PLUGIN_PREFIX = "PERCENTILE";
	private static final String PLUGIN_PARAMETER_SEPARATOR = ";";

	private final double targetPercentage;
	private final IndexCalculationMode indexCalculationMode;
	private final InterpolationMode interpolationMode;

	/**
	 * Creates an instance of the percentile function with the given parameters.
	 */
	public PercentileFunction(double targetPercentage,
								   IndexCalculationMode indexCalculationMode,
								   InterpolationMode interpolationMode) {
		// generateKey checks the range first, so an out-of-range target already throws during the
		// super call, before the check below runs.
		super(generateKey(targetPercentage, indexCalculationMode, interpolationMode));
		if (targetPercentage < 0 || targetPercentage > 100) {
			throw new IllegalArgumentException("The target percentage must be between 0% and 100%.");
		}
		this.targetPercentage = targetPercentage;
		this.indexCalculationMode = indexCalculationMode;
		this.interpolationMode = interpolationMode;
	}

	public PercentileFunction() {
		// The default instance targets 1% with the default modes.
		this(1, IndexCalculationMode.getDefault(), InterpolationMode.getDefault());
	}

	@Override
	public IHistory createHistory(final int sourceType) {
		// OBJECT sources are read as Number and kept as doubles. The other types keep their
		// primitive heaps and are widened to double only in getContent.
		switch (ContentType.fromType(sourceType)) {
			case INTEGER:
				return new PercentileHeapHistoryInt(targetPercentage, indexCalculationMode, interpolationMode);
			case LONG:
				return new PercentileHeapHistoryLong(targetPercentage, indexCalculationMode, interpolationMode);
			case FLOAT:
				return new PercentileHeapHistoryFloat(targetPercentage, indexCalculationMode, interpolationMode);
			case DOUBLE:
			case OBJECT:
				return new PercentileHeapHistoryDouble(targetPercentage, indexCalculationMode, interpolationMode);
			default:
				throw unsupportedSourceType(sourceType);
		}
	}

	@Override
	protected int getAggregatedType(int sourceType) {
		// This check comes before the content type switch, so a dictionarized type is rejected
		// even when its underlying type would be accepted.
		if (Types.isDictionarized(sourceType)) {
			// Dictionarized source types are not supported.
			throw unsupportedSourceType(sourceType);
		}
		switch (ContentType.fromType(sourceType)) {
			case INTEGER:
			case LONG:
			case FLOAT:
			case DOUBLE:
			case OBJECT:
				// The result type is nullable because an empty history yields null.
				return Types.TYPE_DOUBLE_NULLABLE;
			default:
				throw unsupportedSourceType(sourceType);
		}
	}

	@Override
	protected IAggregation createAggregation(
			final String fieldName,
			final int inputDataType) {
		final int aggregatedType = getAggregatedType(inputDataType);
		return new HistoryAggregation(
				fieldName,
				this,
				inputDataType,
				aggregatedType);
	}

	@Override
	public PercentileFunction parseKey(final String pluginKey) {
		// Returning null means the key is not a percentile key. Any other failure in parsing
		// throws.
		if (!pluginKey.startsWith(PLUGIN_PREFIX)) {
			return null;
		} else {
			// Example: "PERCENTILE95" gives ["95"], and "PERCENTILE95.0;simple;higher" gives three
			// parameters. A key made only of separators splits to an empty array.
			final String[] params = pluginKey.substring(PLUGIN_PREFIX.length()).split(PLUGIN_PARAMETER_SEPARATOR);
			if (params.length > 3 || params.length == 0) {
				throw new IllegalArgumentException(
						"A plugin key for the Percentile function must have the target percentile as first parameter"
						+ " and optionally the index calculation mode and the interpolation mode as second and third."
						+ " However, this plugin key only has the following parameters: "
						+ Arrays.toString(params)
				);
			}
			// Not validated here. An unparsable number throws NumberFormatException, and an
			// out-of-range number is rejected by the constructor.
			double target = Double.parseDouble(params[0]);
			final IndexCalculationMode cMode;
			if (params.length > 1) {
				// Mode keywords are matched ignoring case.
				cMode = Arrays.stream(IndexCalculationMode.values())
						.filter(c -> c.getKeyword().equalsIgnoreCase(params[1]))
						.findAny()
						.orElseThrow(() ->
								new IxdaRoRuntimeException("Calculation mode \"" + params[1] + "\" is unknown.")
						);
			} else {
				cMode = IndexCalculationMode.getDefault();
			}
			final InterpolationMode iMode;
			if (params.length > 2) {
				iMode = Arrays.stream(InterpolationMode.values())
						.filter(c -> c.getKeyword().equalsIgnoreCase(params[2]))
						.findAny()
						.orElseThrow(() ->
								new IxdaRoRuntimeException("Interpolation mode \"" + params[2] + "\" is unknown.")
						);
			} else {
				iMode = InterpolationMode.getDefault();
			}
			return new PercentileFunction(target, cMode, iMode);
		}
	}

	@Override
	public String key() {
		return generateKey(targetPercentage, indexCalculationMode, interpolationMode);
	}

	/**
	 * Returns an instance of the plugin key that can be used to reference the aggregation function.
	 */
	public static String generateKey(double targetPercentage,
									 IndexCalculationMode indexCalculationMode,
									 InterpolationMode interpolationMode) {
		if (targetPercentage < 0 || targetPercentage > 100) {
			throw new IllegalArgumentException("The target percentage must be between 0% and 100%.");
		}
		// The target is written with Double's string form, so generateKey(95, SIMPLE, HIGHER)
		// gives "PERCENTILE95.0;simple;higher", and parseKey reads this back as the same
		// parameters.
		return PLUGIN_PREFIX +
				targetPercentage + PLUGIN_PARAMETER_SEPARATOR +
				indexCalculationMode.getKeyword() + PLUGIN_PARAMETER_SEPARATOR +
				interpolationMode.getKeyword();
	}

	/**
	 * Returns an instance of the plugin key that can be used to reference the aggregation function,
	 * using default {@link IndexCalculationMode} and {@link InterpolationMode}.
	 */
	public static String generateKey(double targetPercentage) {
		return generateKey(targetPercentage, IndexCalculationMode.getDefault(), InterpolationMode.getDefault());
	}

	/**
	 * Creates the exception to throw when a removal is attempted from history, but the element to remove is not found.
	 */
	private static RuntimeException removalException(Object value) {
		// The exception type is NullPointerException even though no null is involved. Callers
		// catching this failure must catch that type.
		return new NullPointerException("Attempting to remove " + value + " from history,"
				+ " but this element was not found.");
	}

	// ===============================================================================================================
	// Histories
	// ===============================================================================================================

	private static final class PercentileHeapHistoryDouble implements IHistory {

		private static final long serialVersionUID = 60100L;

		private final double targetPercentage;
		private final IndexCalculationMode indexCalculationMode;
		private final InterpolationMode interpolationMode;
		private ResizableMaxHeapDouble lowerHeap;
		private ResizableMinHeapDouble upperHeap;

		private PercentileHeapHistoryDouble(double targetPercentage,
											IndexCalculationMode indexCalculationMode,
											InterpolationMode interpolationMode) {
			this.lowerHeap = new ResizableMaxHeapDouble();
			this.upperHeap = new ResizableMinHeapDouble();
			this.targetPercentage = targetPercentage;
			this.indexCalculationMode = indexCalculationMode;
			this.interpolationMode = interpolationMode;
		}

		@Override
		public void contribute(boolean isDeletion, final Object... values) {
			final Object value = values[0];
			if (value == null) {
				return;
			}
			// Any Number is accepted here because OBJECT sources also use this double history. The
			// int, long and float histories instead cast to their exact boxed type.
			double sourceValue = ((Number) value).doubleValue();
			if (isDeletion) {
				if (!removeFromHeap(sourceValue)) {
					throw removalException(sourceValue);
				}
			} else {
				insertIntoHeap(sourceValue);
			}
			balanceHeaps();
		}

		private void insertIntoHeap(double e) {
			// Invariant: every value in lowerHeap is <= every value in upperHeap. A value at or
			// below the lower top, or at or above the upper top, goes on the matching side without
			// breaking it. A value strictly between the two tops may go to either side.
			if (lowerHeap.hasNext() && e <= lowerHeap.peek()) {
				lowerHeap.add(e);
			} else if (upperHeap.hasNext() && e >= upperHeap.peek()) {
				upperHeap.add(e);
			} else if (targetPercentage > 50) {
				lowerHeap.add(e);
			} else {
				upperHeap.add(e);
			}
		}

		private void balanceHeaps() {
			if (lowerHeap.size() == 0 && upperHeap.size() == 0) {
				// Both heaps are empty so nothing to balance.
				return;
			}
			// lowerHeap must hold the values at positions 0 to floor(index). Its top is then the
			// value at the floored index, and upperHeap's top is the next one. Example, SIMPLE
			// with 50% and 4 values: index = 0.5 * 4 - 1 = 1, so the target size is 2. The index
			// can be negative, for example SIMPLE with 0% gives -1. The max with 0 keeps the size
			// from going below zero.
			int targetLowerSize = Math.min(lowerHeap.size() + upperHeap.size(), Math.max(
					0,
					(int) Math.floor(indexCalculationMode.getTheoreticalPercentileIndex(targetPercentage, lowerHeap.size() + upperHeap.size())) + 1
			));
			// Values move one at a time from the top of one heap to the other. This keeps the
			// ordering invariant between the heaps while the sizes change.
			while (lowerHeap.size() < targetLowerSize) {
				lowerHeap.add(upperHeap.poll());
			}
			while (lowerHeap.size() > targetLowerSize) {
				upperHeap.add(lowerHeap.poll());
			}
		}

		@Override
		public void merge(final boolean isDeletion, final IHistory histoToMerge) {
			// The cast requires the other history to be of the same value type, which holds when
			// both come from createHistory with the same source type.
			PercentileHeapHistoryDouble other = (PercentileHeapHistoryDouble) histoToMerge;
			if (isDeletion) {
				removeFromHistory(other);
			} else {
				insertIntoHistory(other);
			}
			balanceHeaps();
		}

		/**
		 * Values are removed one by one in the other history's raw storage order. If one is
		 * missing, the exception stops the loop and the removals already done stay applied.
		 * Balancing happens only once, in merge, after the loop.
		 */
		private void removeFromHistory(PercentileHeapHistoryDouble other) {
			for (int i = 0; i < other.lowerHeap.size(); i++) {
				if (!removeFromHeap(other.lowerHeap.getRawValue(i))) {
					throw removalException(other.lowerHeap.getRawValue(i));
				}
			}
			for (int i = 0; i < other.upperHeap.size(); i++) {
				if (!removeFromHeap(other.upperHeap.getRawValue(i))) {
					throw removalException(other.upperHeap.getRawValue(i));
				}
			}
		}

		/**
		 * Each value is routed through insertIntoHeap, so the ordering invariant holds whatever
		 * the other history's split was. Sizes are corrected once afterwards by balanceHeaps.
		 */
		private void insertIntoHistory(PercentileHeapHistoryDouble other) {
			for (int i = 0; i < other.lowerHeap.size(); i++) {
				insertIntoHeap(other.lowerHeap.getRawValue(i));
			}
			for (int i = 0; i < other.upperHeap.size(); i++) {
				insertIntoHeap(other.upperHeap.getRawValue(i));
			}
		}

		private boolean removeFromHeap(double e) {
			// A value not below upperHeap's minimum can only be stored in upperHeap, because of
			// the ordering invariant. A value equal to that minimum may also sit in lowerHeap, but
			// equal values are interchangeable, so either removal gives the same series. With !(e
			// < peek), NaN is looked up in upperHeap.
			return upperHeap.size() != 0 && !(e < upperHeap.peek())
					? upperHeap.remove(e)
					: lowerHeap.remove(e);
		}

		@Override
		public boolean isNull() {
			return lowerHeap.size() == 0 && upperHeap.size() == 0;
		}

		@Override
		public Double getContent() {
			// When one heap is empty, its top is returned without interpolation, because there is
			// no second bound to interpolate with.
			if (lowerHeap.size() == 0) {
				if (upperHeap.size() == 0) {
					// Both heaps are empty.
					return null;
				}
				return upperHeap.peek();
			}
			if (upperHeap.size() == 0) {
				return lowerHeap.peek();
			}
			// The index passed is the unfloored theoretical one, so the formula can use its
			// fractional part. Example: HIGHER with index 1.0 returns the lower top, and with
			// index 1.5 returns the upper top.
			return interpolationMode.getFormula().apply(getTheoreticalPercentileIndex(), lowerHeap.peek(), upperHeap.peek());
		}

		/**
		 * Returns the theoretical index that we are targeting when applying
		 * the {@link InterpolationMode interpolation mode}.
		 */
		private double getTheoreticalPercentileIndex() {
			return indexCalculationMode.getTheoreticalPercentileIndex(targetPercentage, lowerHeap.size() + upperHeap.size());
		}

		@Override
		public IHistory deepCopy() {
			// The copy gets its own heap instances, built from this history's heaps, so later
			// contributions to either history go to separate heaps.
			PercentileHeapHistoryDouble copy = new PercentileHeapHistoryDouble(targetPercentage, indexCalculationMode, interpolationMode);
			copy.upperHeap = new ResizableMinHeapDouble(upperHeap);
			copy.lowerHeap = new ResizableMaxHeapDouble(lowerHeap);
			return copy;
		}

	}

	private static final class PercentileHeapHistoryFloat implements IHistory {

		private static final long serialVersionUID = 60100L;

		private final double targetPercentage;
		private final IndexCalculationMode indexCalculationMode;
		private final InterpolationMode interpolationMode;
		private ResizableMaxHeapFloat lowerHeap;
		private ResizableMinHeapFloat upperHeap;

		private PercentileHeapHistoryFloat(double targetPercentage,
										   IndexCalculationMode indexCalculationMode,
										   InterpolationMode interpolationMode) {
			this.lowerHeap = new ResizableMaxHeapFloat();
			this.upperHeap = new ResizableMinHeapFloat();
			this.targetPercentage = targetPercentage;
			this.indexCalculationMode = indexCalculationMode;
			this.interpolationMode = interpolationMode;
		}

		@Override
		public void contribute(boolean isDeletion, final Object... values) {
			final Object value = values[0];
			if (value == null) {
				return;
			}
			// The cast requires a boxed Float. Other Number types fail here, unlike the double
			// history.
			float sourceValue = (float) value;
			if (isDeletion) {
				if (!removeFromHeap(sourceValue)) {
					throw removalException(sourceValue);
				}
			} else {
				insertIntoHeap(sourceValue);
			}
			balanceHeaps();
		}

		private void insertIntoHeap(float e) {
			if (lowerHeap.hasNext() && e <= lowerHeap.peek()) {
				lowerHeap.add(e);
			} else if (upperHeap.hasNext() && e >= upperHeap.peek()) {
				upperHeap.add(e);
			} else if (targetPercentage > 50) {
				lowerHeap.add(e);
			} else {
				upperHeap.add(e);
			}
		}

		private void balanceHeaps() {
			if (lowerHeap.size() == 0 && upperHeap.size() == 0) {
				// Both heaps are empty so nothing to balance.
				return;
			}
			int targetLowerSize = Math.min(lowerHeap.size() + upperHeap.size(), Math.max(
					0,
					(int) Math.floor(indexCalculationMode.getTheoreticalPercentileIndex(targetPercentage, lowerHeap.size() + upperHeap.size()) + 1)
			));
			while (lowerHeap.size() < targetLowerSize) {
				lowerHeap.add(upperHeap.poll());
			}
			while (lowerHeap.size() > targetLowerSize) {
				upperHeap.add(lowerHeap.poll());
			}
		}

		@Override
		public void merge(final boolean isDeletion, final IHistory histoToMerge) {
			PercentileHeapHistoryFloat other = (PercentileHeapHistoryFloat) histoToMerge;
			if (isDeletion) {
				removeFromHistory(other);
			} else {
				insertIntoHistory(other);
			}
			balanceHeaps();
		}

		private void removeFromHistory(PercentileHeapHistoryFloat other) {
			for (int i = 0; i < other.lowerHeap.size(); i++) {
				if (!removeFromHeap(other.lowerHeap.getRawValue(i))) {
					throw removalException(other.lowerHeap.getRawValue(i));
				}
			}
			for (int i = 0; i < other.upperHeap.size(); i++) {
				if (!removeFromHeap(other.upperHeap.getRawValue(i))) {
					throw removalException(other.upperHeap.getRawValue(i));
				}
			}
		}

		private void insertIntoHistory(PercentileHeapHistoryFloat other) {
			for (int i = 0; i < other.lowerHeap.size(); i++) {
				insertIntoHeap(other.lowerHeap.getRawValue(i));
			}
			for (int i = 0; i < other.upperHeap.size(); i++) {
				insertIntoHeap(other.upperHeap.getRawValue(i));
			}
		}

		private boolean removeFromHeap(float e) {
			// Same routing rule as the double history. Values not below upperHeap's minimum are
			// removed from upperHeap.
			return upperHeap.size() != 0 && !(e < upperHeap.peek())
					? upperHeap.remove(e)
					: lowerHeap.remove(e);
		}

		@Override
		public boolean isNull() {
			return lowerHeap.size() == 0 && upperHeap.size() == 0;
		}

		@Override
		public Double getContent() {
			if (lowerHeap.size() == 0) {
				if (upperHeap.size() == 0) {
					// Both heaps are empty.
					return null;
				}
				return (double) upperHeap.peek();
			}
			if (upperHeap.size() == 0) {
				return (double) lowerHeap.peek();
			}
			return interpolationMode.getFormula().apply(getTheoreticalPercentileIndex(), (double) lowerHeap.peek(), (double) upperHeap.peek());
		}

		/**
		 * Returns the theoretical index that we are targeting when applying
		 * the {@link InterpolationMode interpolation mode}.
		 */
		private double getTheoreticalPercentileIndex() {
			return indexCalculationMode.getTheoreticalPercentileIndex(targetPercentage, lowerHeap.size() + upperHeap.size());
		}

		@Override
		public IHistory deepCopy() {
			PercentileHeapHistoryFloat copy = new PercentileHeapHistoryFloat(targetPercentage, indexCalculationMode, interpolationMode);
			copy.upperHeap = new ResizableMinHeapFloat(upperHeap);
			copy.lowerHeap = new ResizableMaxHeapFloat(lowerHeap);
			return copy;
		}

	}

	private static final class PercentileHeapHistoryInt implements IHistory {

		private static final long serialVersionUID = 60100L;

		private final double targetPercentage;
		private final IndexCalculationMode indexCalculationMode;
		private final InterpolationMode interpolationMode;
		private ResizableMaxHeapInteger lowerHeap;
		private ResizableMinHeapInteger upperHeap;

		private PercentileHeapHistoryInt(double targetPercentage,
										 IndexCalculationMode indexCalculationMode,
										 InterpolationMode interpolationMode) {
			this.lowerHeap = new ResizableMaxHeapInteger();
			this.upperHeap = new ResizableMinHeapInteger();
			this.targetPercentage = targetPercentage;
			this.indexCalculationMode = indexCalculationMode;
			this.interpolationMode = interpolationMode;
		}

		@Override
		public void contribute(boolean isDeletion, final Object... values) {
			final Object value = values[0];
			if (value == null) {
				return;
			}
			// The cast requires a boxed Integer.
			int sourceValue = (int) value;
			if (isDeletion) {
				if (!removeFromHeap(sourceValue)) {
					throw removalException(sourceValue);
				}
			} else {
				insertIntoHeap(sourceValue);
			}
			balanceHeaps();
		}

		private void insertIntoHeap(int e) {
			if (lowerHeap.hasNext() && e <= lowerHeap.peek()) {
				lowerHeap.add(e);
			} else if (upperHeap.hasNext() && e >= upperHeap.peek()) {
				upperHeap.add(e);
			} else if (targetPercentage > 50) {
				lowerHeap.add(e);
			} else {
				upperHeap.add(e);
			}
		}

		private void balanceHeaps() {
			if (lowerHeap.size() == 0 && upperHeap.size() == 0) {
				// Both heaps are empty so nothing to balance.
				return;
			}
			int targetLowerSize = Math.min(lowerHeap.size() + upperHeap.size(), Math.max(
					0,
					(int) Math.floor(indexCalculationMode.getTheoreticalPercentileIndex(targetPercentage, lowerHeap.size() + upperHeap.size()) + 1)
			));
			while (lowerHeap.size() < targetLowerSize) {
				lowerHeap.add(upperHeap.poll());
			}
			while (lowerHeap.size() > targetLowerSize) {
				upperHeap.add(lowerHeap.poll());
			}
		}

		@Override
		public void merge(final boolean isDeletion, final IHistory histoToMerge) {
			PercentileHeapHistoryInt other = (PercentileHeapHistoryInt) histoToMerge;
			if (isDeletion) {
				removeFromHistory(other);
			} else {
				insertIntoHistory(other);
			}
			balanceHeaps();
		}

		private void removeFromHistory(PercentileHeapHistoryInt other) {
			for (int i = 0; i < other.lowerHeap.size(); i++) {
				if (!removeFromHeap(other.lowerHeap.getRawValue(i))) {
					throw removalException(other.lowerHeap.getRawValue(i));
				}
			}
			for (int i = 0; i < other.upperHeap.size(); i++) {
				if (!removeFromHeap(other.upperHeap.getRawValue(i))) {
					throw removalException(other.upperHeap.getRawValue(i));
				}
			}
		}

		private void insertIntoHistory(PercentileHeapHistoryInt other) {
			for (int i = 0; i < other.lowerHeap.size(); i++) {
				insertIntoHeap(other.lowerHeap.getRawValue(i));
			}
			for (int i = 0; i < other.upperHeap.size(); i++) {
				insertIntoHeap(other.upperHeap.getRawValue(i));
			}
		}

		private boolean removeFromHeap(int e) {
			// Values >= upperHeap's minimum can only be found in upperHeap, by the ordering
			// invariant.
			return upperHeap.size() != 0 && e >= upperHeap.peek()
					? upperHeap.remove(e)
					: lowerHeap.remove(e);
		}

		@Override
		public boolean isNull() {
			return lowerHeap.size() == 0 && upperHeap.size() == 0;
		}

		@Override
		public Double getContent() {
			if (lowerHeap.size() == 0) {
				if (upperHeap.size() == 0) {
					// Both heaps are empty.
					return null;
				}
				return (double) upperHeap.peek();
			}
			if (upperHeap.size() == 0) {
				return (double) lowerHeap.peek();
			}
			return interpolationMode.getFormula().apply(getTheoreticalPercentileIndex(), (double) lowerHeap.peek(), (double) upperHeap.peek());
		}

		/**
		 * Returns the theoretical index that we are targeting when applying
		 * the {@link InterpolationMode interpolation mode}.
		 */
		private double getTheoreticalPercentileIndex() {
			return indexCalculationMode.getTheoreticalPercentileIndex(targetPercentage, lowerHeap.size() + upperHeap.size());
		}

		@Override
		public IHistory deepCopy() {
			PercentileHeapHistoryInt copy = new PercentileHeapHistoryInt(targetPercentage, indexCalculationMode, interpolationMode);
			copy.upperHeap = new ResizableMinHeapInteger(upperHeap);
			copy.lowerHeap = new ResizableMaxHeapInteger(lowerHeap);
			return copy;
		}

	}

	private static final class PercentileHeapHistoryLong implements IHistory {

		private static final long serialVersionUID = 60100L;

		private final double targetPercentage;
		private final IndexCalculationMode indexCalculationMode;
		private final InterpolationMode interpolationMode;
		private ResizableMaxHeapLong lowerHeap;
		private ResizableMinHeapLong upperHeap;

		private PercentileHeapHistoryLong(double targetPercentage,
										  IndexCalculationMode indexCalculationMode,
										  InterpolationMode interpolationMode) {
			this.lowerHeap = new ResizableMaxHeapLong();
			this.upperHeap = new ResizableMinHeapLong();
			this.targetPercentage = targetPercentage;
			this.indexCalculationMode = indexCalculationMode;
			this.interpolationMode = interpolationMode;
		}

		@Override
		public void contribute(boolean isDeletion, final Object... values) {
			final Object value = values[0];
			if (value == null) {
				return;
			}
			// The cast requires a boxed Long.
			long sourceValue = (long) value;
			if (isDeletion) {
				if (!removeFromHeap(sourceValue)) {
					throw removalException(sourceValue);
				}
			} else {
				insertIntoHeap(sourceValue);
			}
			balanceHeaps();
		}

		private void insertIntoHeap(long e) {
			if (lowerHeap.hasNext() && e <= lowerHeap.peek()) {
				lowerHeap.add(e);
			} else if (upperHeap.hasNext() && e >= upperHeap.peek()) {
				upperHeap.add(e);
			} else if (targetPercentage > 50) {
				lowerHeap.add(e);
			} else {
				upperHeap.add(e);
			}
		}

		private void balanceHeaps() {
			if (lowerHeap.size() == 0 && upperHeap.size() == 0) {
				// Both heaps are empty so nothing to balance.
				return;
			}
			int targetLowerSize = Math.min(lowerHeap.size() + upperHeap.size(), Math.max(
					0,
					(int) Math.floor(indexCalculationMode.getTheoreticalPercentileIndex(targetPercentage, lowerHeap.size() + upperHeap.size()) + 1)
			));
			while (lowerHeap.size() < targetLowerSize) {
				lowerHeap.add(upperHeap.poll());
			}
			while (lowerHeap.size() > targetLowerSize) {
				upperHeap.add(lowerHeap.poll());
			}
		}

		@Override
		public void merge(final boolean isDeletion, final IHistory histoToMerge) {
			PercentileHeapHistoryLong other = (PercentileHeapHistoryLong) histoToMerge;
			if (isDeletion) {
				removeFromHistory(other);
			} else {
				insertIntoHistory(other);
			}
			balanceHeaps();
		}

		private void removeFromHistory(PercentileHeapHistoryLong other) {
			for (int i = 0; i < other.lowerHeap.size(); i++) {
				if (!removeFromHeap(other.lowerHeap.getRawValue(i))) {
					throw removalException(other.lowerHeap.getRawValue(i));
				}
			}
			for (int i = 0; i < other.upperHeap.size(); i++) {
				if (!removeFromHeap(other.upperHeap.getRawValue(i))) {
					throw removalException(other.upperHeap.getRawValue(i));
				}
			}
		}

		private void insertIntoHistory(PercentileHeapHistoryLong other) {
			for (int i = 0; i < other.lowerHeap.size(); i++) {
				insertIntoHeap(other.lowerHeap.getRawValue(i));
			}
			for (int i = 0; i < other.upperHeap.size(); i++) {
				insertIntoHeap(other.upperHeap.getRawValue(i));
			}
		}

		private boolean removeFromHeap(long e) {
			// Values >= upperHeap's minimum can only be found in upperHeap, by the ordering
			// invariant.
			return upperHeap.size() != 0 && e >= upperHeap.peek()
					? upperHeap.remove(e)
					: lowerHeap.remove(e);
		}

		@Override
		public boolean isNull() {
			return lowerHeap.size() == 0 && upperHeap.size() == 0;
		}

		@Override
		public Double getContent() {
			if (lowerHeap.size() == 0) {
				if (upperHeap.size() == 0) {
					// Both heaps are empty.
					return null;
				}
				return (double) upperHeap.peek();
			}
			if (upperHeap.size() == 0) {
				return (double) lowerHeap.peek();
			}
			return interpolationMode.getFormula().apply(getTheoreticalPercentileIndex(), (double) lowerHeap.peek(), (double) upperHeap.peek());
		}

		/**
		 * Returns the theoretical index that we are targeting when applying
		 * the {@link InterpolationMode interpolation mode}.
		 */
		private double getTheoreticalPercentileIndex() {
			return indexCalculationMode.getTheoreticalPercentileIndex(targetPercentage, lowerHeap.size() + upperHeap.size());
		}

		@Override
		public IHistory deepCopy() {
			PercentileHeapHistoryLong copy = new PercentileHeapHistoryLong(targetPercentage, indexCalculationMode, interpolationMode);
			copy.upperHeap = new ResizableMinHeapLong(upperHeap);
			copy.lowerHeap = new ResizableMaxHeapLong(lowerHeap);
			return copy;
		}

	}

	// ===============================================================================================================
	// Enums
	// ===============================================================================================================

	/**
	 * A strategy for calculating the (theoretical) index at which the target value is located.
	 */
	public enum IndexCalculationMode {
		/**
		 * The index is the number of elements multiplied by the percentage, minus one, so that
		 * indices start from {@code 0}.
		 * <p>
		 * This mode is the default.
		 */
		SIMPLE("simple", 0d, -1),

		/**
		 * The value at position {@code i} (starting from {@code 0}) is considered to be at percentage
		 * {@code (i + 0.5)/n}.
		 */
		CENTERED("centered", 0d, -0.5),

		/**
		 * The value at position {@code i} (starting from {@code 0}) is considered to be at percentage
		 * {@code (i + 1)/(n + 1)}, so neither {@code 0} nor {@code 1} is reached.
		 */
		EXCLUSIVE("exclusive", 1d, -1),

		/**
		 * The value at position {@code i} (starting from {@code 0}) is considered to be at percentage
		 * {@code i/(n - 1)}, so the first value is at {@code 0} and the last at {@code 1}.
		 */
		INCLUSIVE("inclusive", -1, 0d);

		private final String keyword;
		private final double preOffset;
		private final double postOffset;

		IndexCalculationMode(final String keyword,
							 final double preOffset,
							 final double postOffset) {
			this.keyword = keyword;
			this.preOffset = preOffset;
			this.postOffset = postOffset;
		}

		/**
		 * The default index calculation mode.
		 */
		public static IndexCalculationMode getDefault() {
			return SIMPLE;
		}

		/**
		 * Returns the theoretical index that we are targeting when applying
		 * this {@link IndexCalculationMode index calculation mode}.
		 */
		public double getTheoreticalPercentileIndex(double q, int n) {
			// Example values: SIMPLE with 50% and n = 4 gives 0.5 * 4 - 1 = 1. CENTERED gives 1.5.
			// INCLUSIVE with 50% and n = 5 gives 0.5 * 4 = 2. EXCLUSIVE with 25% and n = 3 gives
			// 0.25 * 4 - 1 = 0.
			return ((q / 100) * (n + preOffset)) + postOffset;
		}

		private String getKeyword() {
			return this.keyword;
		}

	}

	/**
	 * The interpolation formula method when the theoretical index lands between two
	 * units.
	 */
	public enum InterpolationMode {
		/**
		 * Here, a linear interpolation is applied between the bounds around the theoretical index.
		 */
		LINEAR("linear", (k, l, h) -> {
			// k % 1 is the fractional part of the index. Example: with l = 10, h = 20 and k =
			// 1.25, the result is 10 + 10 * 0.25 = 12.5. Index values are never negative here for
			// a target of at least 0, apart from the clamped cases, so the fraction is taken as
			// is.
			return l + ((h - l) * (k % 1));
		}),
		/**
		 * The result is the value at the theoretical index floored to the lowest integer.
		 */
		LOWER("lower", (k, l, h) -> {
			return k % 1 == 1.0 ? h : l;
		}),
		/**
		 * The result is the value at the theoretical index ceiled to the highest integer.
		 */
		HIGHER("higher", (k, l, h) -> {
			// An integral index means the target position is exactly the lower top, so no rounding
			// up is needed.
			return k % 1 == 0 ? l : h;
		}),
		/**
		 * Same as {@link #HIGHER}, except that the result is equal to the average of the bounds if
		 * the theoretical index is a integer.
		 */
		HIGHER_WITH_AVG("higher_with_average", (q, l, h) -> {
			// With an integral index, the result is the average of the lower top and the next
			// value.
			return q % 1 == 0 ? (l + h) / 2 : h;
		}),
		/**
		 * The result is the value at the nearest of the theoretical index's floor or ceil.
		 */
		NEAREST("nearest", (k, l, h) -> {
			// An exact half, 0.5, rounds to the upper value.
			return k % 1 < 0.5 ? l : h;
		}),
		/**
		 * The result is equal to the average of the values at the theoretical index's floor and ceil.
		 */
		MIDPOINT("midpoint", (k, l, h) -> {
			// The index is ignored. The result is always the average of the two tops.
			return (l + h) / 2;
		});

		private final String keyword;
		private final TriFunction<Double, Double, Double, Double> formula;

		InterpolationMode(final String keyword,
						  final TriFunction<Double, Double, Double, Double> formula) {
			this.keyword = keyword;
			this.formula = formula;
		}

		/**
		 * The default interpolation mode.
		 */
		public static InterpolationMode getDefault() {
			return HIGHER;
		}

		private String getKeyword() {
			return this.keyword;
		}

		/**
		 * Returns the actual formula that is applied when the interpolation mode is applied.
		 */
		public TriFunction<Double, Double, Double, Double> getFormula() {
			return formula;
		}

	}

}
