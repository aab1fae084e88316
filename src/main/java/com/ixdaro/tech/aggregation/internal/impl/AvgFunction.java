package com.ixdaro.tech.aggregation.internal.impl;

import com.ixdaro.tech.aggregation.api.IAggregation;
import com.ixdaro.tech.aggregation.api.history.HistoryAggregation;
import com.ixdaro.tech.aggregation.api.history.IHistory;
import com.ixdaro.tech.aggregation.api.history.IHistoryAggregationFunction;
import com.ixdaro.tech.aggregation.api.impl.AAggregationFunction;
import com.ixdaro.tech.chunks.api.types.ContentType;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.IReleasableVector;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.IInternalVector;
import com.ixdaro.tech.core.api.cell.ICellWriter;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.DefaultMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;
import com.ixdaro.tech.observability.internal.memory.IMemoryStatisticBuilder;

/**
 * An aggregation function computing the average of scalar numbers, or the element wise average
 * of vectors.
 *
 */
public class AvgFunction extends AAggregationFunction implements IHistoryAggregationFunction {

	/** Serial version UID */
	private static final long serialVersionUID = 60000L;

	/** Unique name of the plugin */
	public static final String PLUGIN_KEY = "AVG";

	/** Constructor. Instantiates an aggregate provider plugin */
	public AvgFunction() {
		super(PLUGIN_KEY);
	}

	@Override
	public String key() {
		return PLUGIN_KEY;
	}

	@Override
	public IAggregation createAggregation(String fieldName, int inputType) {
		final int aggregatedType = getAggregatedType(inputType);
		return new HistoryAggregation(fieldName, this, inputType, aggregatedType);
	}

	@Override
	public IHistory createHistory(int inputType) {
		// Scalars, including OBJECT, share one double-based history; OBJECT_ARRAY is averaged as
		// doubles.
		switch (ContentType.fromType(inputType)) {
			case INTEGER:
			case LONG:
			case FLOAT:
			case DOUBLE:
			case OBJECT:
				return new NumberHistory();
			case INTEGER_ARRAY:
				return new IntegerVectorHistory();
			case LONG_ARRAY:
				return new LongVectorHistory();
			case FLOAT_ARRAY:
				return new FloatVectorHistory();
			case OBJECT_ARRAY:
			case DOUBLE_ARRAY:
				return new DoubleVectorHistory();
			default:
				throw unsupportedSourceType(inputType);
		}
	}

	@Override
	public int getAggregatedType(int sourceType) {
		// Dictionarized sources are rejected before the content type is looked at.
		if (Types.isDictionarized(sourceType)) {
			throw unsupportedSourceType(sourceType);
		}

		switch (ContentType.fromType(sourceType)) {
			case INTEGER:
			case LONG:
			case FLOAT:
			case DOUBLE:
			case OBJECT:
				// The nullability of the source is kept on the scalar double result.
				return Types.isNullable(sourceType) ? Types.TYPE_DOUBLE_NULLABLE : Types.TYPE_DOUBLE;
			case INTEGER_ARRAY:
			case LONG_ARRAY:
			case OBJECT_ARRAY:
			case DOUBLE_ARRAY:
				return Types.TYPE_DOUBLE_ARRAY;
			case FLOAT_ARRAY:
				// Float vectors stay float; the other vector types average into double vectors.
				return Types.TYPE_FLOAT_ARRAY;
			default:
				throw unsupportedSourceType(sourceType);
		}
	}

	/**
	 *
	 * Average history for scalar numbers.
	 */
	public static class NumberHistory implements IHistory {

		/** Serial version UID */
		private static final long serialVersionUID = 2092730599423178062L;

		/** The number of contributors */
		protected int nbOfContributor;

		/** The sum of its contributor values */
		protected double sumOfContributors;

		/**
		 * Constructor.
		 */
		public NumberHistory() {
			this(0, 0.0);
		}

		/**
		 * Constructor.
		 *
		 * @param nbOfContributor The number of contributor to the history
		 * @param sumOfContributor The sum of the contributors
		 */
		public NumberHistory(int nbOfContributor, double sumOfContributor) {
			this.nbOfContributor = nbOfContributor;
			this.sumOfContributors = sumOfContributor;
		}

		@Override
		public void contribute(boolean toRemove, Object... parameters) {
			// A null input is ignored, so it changes neither the count nor the sum.
			final Number input = (Number) parameters[0];
			if (input != null) {
				if (!toRemove) {
					this.nbOfContributor++;
					this.sumOfContributors += input.doubleValue();
				} else {
					this.nbOfContributor--;
					this.sumOfContributors -= input.doubleValue();
				}
			}
		}

		@Override
		public Object getContent() {
			// No contributors gives null rather than dividing by zero; 6.0 summed over 3
			// contributors gives 2.0.
			return this.nbOfContributor == 0 ? null : this.sumOfContributors / this.nbOfContributor;
		}

		@Override
		public boolean isNull() {
			return this.nbOfContributor == 0;
		}

		@Override
		public double readDouble() {
			// Callers must check isNull first: with a count of zero this returns NaN or an
			// infinity.
			return sumOfContributors / this.nbOfContributor;
		}

		@Override
		public void copyInto(ICellWriter destination) {
			if (isNull()) {
				destination.writeNull();
			} else {
				destination.writeDouble(readDouble());
			}
		}

		@Override
		public void merge(final boolean toRemove, final IHistory historyToMerge) {
			// Assumes the merged history is also a NumberHistory.
			final NumberHistory numberHistoryToMerge = (NumberHistory) historyToMerge;
			final int nbContributorToMerge = numberHistoryToMerge.nbOfContributor;
			final double sumOfContributorsToMerge = numberHistoryToMerge.sumOfContributors;
			if (!toRemove) {
				this.nbOfContributor += nbContributorToMerge;
				this.sumOfContributors += sumOfContributorsToMerge;
			} else {
				this.nbOfContributor -= nbContributorToMerge;
				this.sumOfContributors -= sumOfContributorsToMerge;
			}
		}

		@Override
		public IHistory deepCopy() {
			return new NumberHistory(this.nbOfContributor, this.sumOfContributors);
		}
	}

	/**
	 * A history for computing element wise average for double vectors.
	 */
	public static class DoubleVectorHistory extends AVectorHistory {

		/**
		 * Auto-generated serial version UID.
		 */
		private static final long serialVersionUID = -219146523826374167L;

		/**
		 * Constructor.
		 */
		public DoubleVectorHistory() {
			super();
		}

		/**
		 * Constructor.
		 *
		 * @param count The number of vectors in the {@link AVectorHistory#sum}
		 * @param sum   The current sum of the contributed vectors
		 */
		public DoubleVectorHistory(int count, IInternalVector sum) {
			super(count, sum);
		}

		@Override
		public Object getContent() {
			if (sum == null) {
				return null;
			}

			IVector content = cloneSum();
			// Scales a copy so the stored sum is left untouched; a sum of [6, 9] over 3 vectors
			// gives [2, 3].
			content.scale(1.0 / (count));
			return content;
		}

		@Override
		public IHistory deepCopy() {
			return deepCopy(new DoubleVectorHistory());
		}

		@Override
		protected IInternalVector cloneSum() {
			if (sum == null) {
				return null;
			}
			return (IInternalVector) ArrayVectorUtils.doubleVector(sum.toDoubleArray());
		}
	}

	/**
	 * A history for computing element wise average for float vectors.
	 */
	public static class FloatVectorHistory extends AVectorHistory {

		/**
		 * Auto-generated serial version UID.
		 */
		private static final long serialVersionUID = 2945386097926724709L;

		/**
		 * Constructor.
		 */
		public FloatVectorHistory() {
			super();
		}

		/**
		 * Constructor.
		 *
		 * @param count The number of vectors in the {@link AVectorHistory#sum}
		 * @param sum   The current sum of the contributed vectors
		 */
		public FloatVectorHistory(int count, IInternalVector sum) {
			super(count, sum);
		}

		@Override
		public Object getContent() {
			if (sum == null) {
				return null;
			}

			IVector content = cloneSum();
			// Float scaling keeps the result a float vector, matching the FLOAT_ARRAY aggregated
			// type.
			content.scale(1f / (count));
			return content;
		}

		@Override
		public IHistory deepCopy() {
			return deepCopy(new FloatVectorHistory());
		}

		@Override
		protected IInternalVector cloneSum() {
			if (sum == null) {
				return null;
			}
			return (IInternalVector) ArrayVectorUtils.floatVector(sum.toFloatArray());
		}
	}

	/**
	 * A history for computing element wise average for long vectors.
	 */
	public static class LongVectorHistory extends AVectorHistory {

		/**
		 * Auto-generated serial version UID.
		 */
		private static final long serialVersionUID = 1074547532480764693L;

		/**
		 * Constructor.
		 */
		public LongVectorHistory() {
			super();
		}

		/**
		 * Constructor.
		 *
		 * @param count The number of vectors in the {@link AVectorHistory#sum}
		 * @param sum   The current sum of the contributed vectors
		 */
		public LongVectorHistory(int count, IInternalVector sum) {
			super(count, sum);
		}

		@Override
		public Object getContent() {
			if (sum == null) {
				return null;
			}

			// Long sums are turned into a double vector before scaling so the division is not
			// truncated; [5] over 2 gives [2.5].
			final IVector result = ArrayVectorUtils.doubleVector(sum.toDoubleArray());
			result.scale(1 / (double) count);
			return result;
		}

		@Override
		public IHistory deepCopy() {
			return deepCopy(new LongVectorHistory());
		}

		@Override
		protected IInternalVector cloneSum() {
			if (sum == null) {
				return null;
			}
			return (IInternalVector) ArrayVectorUtils.longVector(sum.toLongArray());
		}
	}

	/**
	 * A history for computing element wise average for integer vectors.
	 */
	public static class IntegerVectorHistory extends AVectorHistory {

		/**
		 * Auto-generated serial version UID.
		 */
		private static final long serialVersionUID = -3790979197149836999L;

		/**
		 * Constructor.
		 */
		public IntegerVectorHistory() {
			super();
		}

		/**
		 * Constructor.
		 *
		 * @param count The number of vectors in the {@link AVectorHistory#sum}
		 * @param sum   The current sum of the contributed vectors
		 */
		public IntegerVectorHistory(int count, IInternalVector sum) {
			super(count, sum);
		}

		@Override
		public Object getContent() {
			if (sum == null) {
				return null;
			}

			// Integer sums become doubles before scaling, as for long vectors, to keep fractions.
			final IVector result = ArrayVectorUtils.doubleVector(sum.toDoubleArray());
			result.scale(1 / (double) count);
			return result;
		}

		@Override
		public IHistory deepCopy() {
			return deepCopy(new IntegerVectorHistory());
		}

		@Override
		protected IInternalVector cloneSum() {
			if (sum == null) {
				return null;
			}
			return (IInternalVector) ArrayVectorUtils.intVector(sum.toIntArray());
		}
	}

	/**
	 * An abstract vector history for computing element wise average of vector.
	 */
	public static abstract class AVectorHistory implements IHistory, IInternalMemoryMonitored {

		/**
		 * Auto-generated serial version UID.
		 */
		private static final long serialVersionUID = -76900560694275693L;

		/**
		 * The number of contributed vectors.
		 */
		protected int count;

		/**
		 * The current sum of the contributed vectors, <code>null</code> if no vector was contributed
		 * or all contributed vectors were removed.
		 */
		protected IInternalVector sum = null;

		/**
		 * Constructor.
		 */
		protected AVectorHistory() {
			this(0, null);
		}

		/**
		 * Constructor.
		 *
		 * @param count The number of vectors in the {@link AVectorHistory#sum}
		 * @param sum   The current sum of the contributed vectors
		 */
		protected AVectorHistory(int count, IInternalVector sum) {
			this.count = count;

			// Goes through setSumVector so that the reference count of the given vector is
			// acquired.
			if (sum != null) {
				setSumVector(sum);
			}
		}

		@Override
		public boolean isNull() {
			return sum == null;
		}

		/**
		 * @return A copy of the current {@link AVectorHistory#sum}
		 */
		protected abstract IInternalVector cloneSum();

		/**
		 * Initialize the given {@link AVectorHistory} with the state of the current
		 * {@link AVectorHistory#sum} and {@link AVectorHistory#count}.
		 *
		 * @param history The history to deep copy this to
		 * @return The deep copied history
		 */
		public IHistory deepCopy(AVectorHistory history) {
			history.count = this.count;
			// cloneSum gives the copy its own vector, so changes to one history never reach the
			// other.
			history.setSumVector(this.cloneSum());
			return history;
		}

		@Override
		public void contribute(final boolean toRemove, final Object... parameters) {
			// Null vectors are skipped before the count is touched, so they do not count as
			// contributions.
			final IInternalVector input = (IInternalVector) parameters[0];
			if (input == null) {
				return;
			}

			if (toRemove) {
				// Post-decrement compares the old count: 1 means this removal empties the history.
				if (count-- == 1) {
					// count was 1, which is now 0. The corresponding vector was the only one contributed
					// to this history, but it will soon be removed from the aggregate. We should avoid
					// to keep the memory held by the sum of contributors of the history if it is empty.
					setSumVector(null);
					return;
				}
			} else {
				// The first contributed vector is held by reference in sum, so it must be copied
				// before plus changes it in place.
				if (count++ == 1) {
					// count was 1, which is now 2. The sum may still be a reference to the only vector
					// contributed so far, so it is replaced by a copy before adding to it.
					setSumVector(cloneSum());
				}
			}

			// input is not empty, ready to add it or remove it from the sum of contributors.
			if (input.size() > 0) {
				// Element-wise averaging needs every vector to have the size of the current sum.
				if (sum != null && sum.size() != input.size()) {
					throw new IllegalArgumentException(
							"Cannot aggregate vectors of different sizes: " + sum.size() + " - " + input.size());
				}

				if (toRemove) {
					removeVector(input);
				} else {
					addVector(input);
				}
			}
		}

		@Override
		public void merge(final boolean toRemove, final IHistory historyToMerge) {
			final AVectorHistory vectorHistoryToMerge = (AVectorHistory) historyToMerge;
			final int countToMerge = vectorHistoryToMerge.count;
			final IInternalVector sumToMerge = vectorHistoryToMerge.sum;
			if (!toRemove) {
				count += countToMerge;
				// When this history is empty, it takes its own copy of the other sum so that the
				// two histories never share a vector.
				if (sum == null) {
					setSumVector(vectorHistoryToMerge.cloneSum());
				} else {
					addVector(sumToMerge);
				}
			} else {
				count -= countToMerge;
				removeVector(sumToMerge);
			}
		}

		/**
		 * Adds the input vector to the {@link AVectorHistory#sum}. If the sum is currently
		 * <code>null</code> we set it to the vector itself. Otherwise we call the
		 * {@link IVector#plus(IVector) implementation} provided by the vector.
		 *
		 * @param input The vector to add
		 *
		 * @see #sum
		 */
		protected void addVector(final IInternalVector input) {
			if (sum == null) {
				// The input is kept by reference, not copied; contribute copies it once a second
				// vector arrives.
				setSumVector(input);
			} else {
				sum.plus(input);
			}
		}

		/**
		 * Removes the given vector from the sum.
		 *
		 * @param vector The vector to remove
		 * @see #addVector(IInternalVector)
		 */
		protected void removeVector(final IVector vector) {
			if (sum == null) {
				throw new IllegalStateException("Trying to disaggregate data from empty aggregate.");
			}

			// Subtracts in place from the shared sum vector.
			sum.minus(vector);
		}

		@Override
		public AMemoryStatistic getMemoryStatistic(final IMemoryCollector blockIdsCollector) {
			final IMemoryStatisticBuilder b = new DefaultMemoryStatistic.Builder()
					.withCreatorClasses(this.getClass());
			if (sum != null) {
				b.withChild(AMemoryStatistic.checkType(sum.getMemoryStatistic(blockIdsCollector)));
			}
			return b.build();
		}

		/**
		 * Change the current {@link AVectorHistory#sum} vector by a new one.
		 *
		 * @param vector The sum vector to keep
		 * @see #sum
		 */
		protected void setSumVector(IInternalVector vector) {
			// Release existing if any
			final IReleasableVector prev = sum;
			// The old vector is released before the field changes so no reference is leaked.
			if (prev != null) {
				prev.releaseReference();
			}
			sum = vector;
			// Acquire new one if any
			if (vector != null) {
				// Acquiring keeps the new sum alive while this history holds it.
				vector.acquireReference();
			}
		}

		@Override
		public void clear() {
			if (sum != null) {
				// Cause a call to releaseReference
				setSumVector(null);
			}
		}
	}
}
