package com.ixdaro.tech.aggregation.internal.impl;

import com.ixdaro.tech.aggregation.api.IAggregationBinding;
import com.ixdaro.tech.aggregation.api.IMultiSourceAggregation;
import com.ixdaro.tech.aggregation.api.IMultiSourceAggregationFunction;
import com.ixdaro.tech.aggregation.api.impl.AAggregationBinding;
import com.ixdaro.tech.aggregation.api.impl.AMultiSourceAggregation;
import com.ixdaro.tech.aggregation.api.impl.AMultiSourceAggregationFunction;
import com.ixdaro.tech.aggregation.internal.multi.AMultiSourceVectorAggregationBinding;
import com.ixdaro.tech.chunks.api.arrays.IArrayWriter;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.chunks.api.types.ContentType;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.Arrays;
import java.util.List;

/**
 * Aggregation function that is similar to {@link SumFunction}, but returns the sum of the product of each given source.
 */
public class SumProductFunction extends AMultiSourceAggregationFunction {

	private static final long serialVersionUID = 60000L;

	/** The key of this aggregation function plugin. */
	public static final String PLUGIN_KEY = "SUM_PRODUCT";

	/** Empty constructor. */
	public SumProductFunction() {
		super(PLUGIN_KEY);
	}

	@Override
	public String key() {
		return PLUGIN_KEY;
	}

	@Override
	public int getAggregatedType(int[] sourceTypes) {
		// With a single source the product reduces to a plain sum, so a single source is rejected
		// rather than handled here.
		if (sourceTypes.length < 2) {
			throw new IxdaRoRuntimeException(
					unsupportedSourceTypeCombination(sourceTypes),
					"Expecting at least 2 sources for the Sum Product aggregation function. "
							+ "Otherwise, SumFunction will be more efficient.");
		}
		// Detecting null columns in input is done at runtime.

		// Not supporting dictionarization.
		if (Arrays.stream(sourceTypes).anyMatch(Types::isDictionarized)) {
			throw unsupportedSourceTypeCombination(sourceTypes);
		}

		// Check other column types.
		for (int i = 0; i < sourceTypes.length - 1; ++i) {
			if (Types.isArray(sourceTypes[i])) {
				throw new IxdaRoRuntimeException(
						unsupportedSourceTypeCombination(sourceTypes),
						"Sum Product aggregation function can only be used with arrays if the source containing arrays is found at the last position."
				);
			} else if (!Types.isNumericalType(sourceTypes[i])) {
				throw new IxdaRoRuntimeException(
						unsupportedSourceTypeCombination(sourceTypes),
						"Sum Product aggregation function can only be used with numerical values.");
			}
		}
		// The last source may be either a numerical scalar or a numerical vector, so it is checked
		// against both ordered lists.
		final int typeOfLastSource = sourceTypes[sourceTypes.length - 1];
		if (!AggregationUtils.ORDERED_NUMERICAL_VECTOR_TYPES.contains(ContentType.fromType(typeOfLastSource))
				&& !AggregationUtils.ORDERED_NUMERICAL_TYPES.contains(ContentType.fromType(typeOfLastSource))
		) {
			throw new IxdaRoRuntimeException(
					unsupportedSourceTypeCombination(sourceTypes),
					"Sum Product aggregation function can only be used with numerical values. "
							+ "The last source can either be numerical or contain arrays of numerical values.");
		}
		return inferAggregatedType(sourceTypes);
	}

	/**
	 * Picks the widest numerical type among the sources. It moves to the vector form if any source
	 * is an array, and to the nullable form if any source is nullable.
	 */
	public static int inferAggregatedType(final int[] sourceTypes) {
		ContentType widestType = AggregationUtils.getWidestNumericalType(sourceTypes);

		// Handle arrays.
		boolean containArray = Arrays.stream(sourceTypes).anyMatch(Types::isArray);
		if (containArray) {
			final ContentType widestVectorType = AggregationUtils.getWidestNumericalVectorType(sourceTypes);
			// The widest scalar and vector types are compared by their positions in the two
			// ordered lists. This relies on both lists ranking element types in the same order.
			// For example, a widest scalar of DOUBLE with a LONG_ARRAY source yields DOUBLE_ARRAY.
			int widestIndex = Math.max(
					AggregationUtils.ORDERED_NUMERICAL_TYPES.indexOf(widestType),
					AggregationUtils.ORDERED_NUMERICAL_VECTOR_TYPES.indexOf(widestVectorType)
			);
			widestType = AggregationUtils.ORDERED_NUMERICAL_VECTOR_TYPES.get(widestIndex);
		}

		// Nullability only affects scalar results. The array result types below are never
		// nullable.
		boolean isNullable = Arrays.stream(sourceTypes).anyMatch(Types::isNullable);

		// Map the widest type to the aggregated type.
		switch (widestType) {
			case DOUBLE:
				return isNullable ? Types.TYPE_DOUBLE_NULLABLE : Types.TYPE_DOUBLE;
			case FLOAT:
				return isNullable ? Types.TYPE_FLOAT_NULLABLE : Types.TYPE_FLOAT;
			// Integer inputs are widened to long so that products of two ints do not overflow as
			// easily.
			case INTEGER:
			case LONG:
				return isNullable ? Types.TYPE_LONG_NULLABLE : Types.TYPE_LONG;
			case DOUBLE_ARRAY:
				return Types.TYPE_DOUBLE_ARRAY;
			case FLOAT_ARRAY:
				return Types.TYPE_FLOAT_ARRAY;
			case INTEGER_ARRAY:
			case LONG_ARRAY:
				return Types.TYPE_LONG_ARRAY;
			default:
				throw unsupportedSourceTypeCombination(SumProductFunction.class.getSimpleName(), sourceTypes);
		}
	}

	@Override
	public IMultiSourceAggregation createAggregation(final List<String> sourceIdentifiers, final int[] sourceTypes) {
		// This validates the sources again and throws for an unsupported combination before any
		// aggregation is built.
		final int aggregatedType = getAggregatedType(sourceTypes);
		switch (ContentType.fromType(aggregatedType)) {
			case DOUBLE: {
				return Types.isNullable(aggregatedType)
						? new SumProductAggregationDoubleNullable(sourceIdentifiers, sourceTypes, this)
						: new SumProductAggregationDouble(sourceIdentifiers, sourceTypes, this);
			}
			case FLOAT:
				return Types.isNullable(aggregatedType)
						? new SumProductAggregationFloatNullable(sourceIdentifiers, sourceTypes, this)
						: new SumProductAggregationFloat(sourceIdentifiers, sourceTypes, this);
			case LONG:
				return Types.isNullable(aggregatedType)
						? new SumProductAggregationLongNullable(sourceIdentifiers, sourceTypes, this)
						: new SumProductAggregationLong(sourceIdentifiers, sourceTypes, this);
			case DOUBLE_ARRAY:
				return new SumProductAggregationVectorDouble(sourceIdentifiers, sourceTypes, this);
			case FLOAT_ARRAY:
				return new SumProductAggregationVectorFloat(sourceIdentifiers, sourceTypes, this);
			case LONG_ARRAY:
				return new SumProductAggregationVectorLong(sourceIdentifiers, sourceTypes, this);
			default:
				throw unsupportedSourceTypeCombination(sourceTypes);
		}
	}


	protected static class SumProductAggregationDoubleNullable extends AMultiSourceAggregation {

		/**
		 * Constructor.
		 *
		 * @param sourceIdentifiers
		 * 		the  {@link #getSourceIdentifiers() source identifiers}
		 * @param sourceTypes
		 * 		the {@link #getSourceTypes() source types}
		 * @param aggregationFunction
		 * 		the {@link #getAggregationFunction() parent aggregation}
		 */
		public SumProductAggregationDoubleNullable(
				final List<String> sourceIdentifiers,
				final int[] sourceTypes,
				final IMultiSourceAggregationFunction aggregationFunction) {
			super(sourceIdentifiers, sourceTypes, Types.TYPE_DOUBLE_NULLABLE, aggregationFunction);
		}

		@Override
		public IAggregationBinding bindSources(final IPositionalReader[] sources, final IArrayWriter aggregates) {
			return new SumProductBindingDoubleNullable(sources, aggregates);
		}

		@Override
		public IAggregationBinding bindAggregates(final IPositionalReader input, final IArrayWriter output) {
			// Merging partial results only needs a plain sum, so the sum binding from SumFunction
			// is reused.
			return new SumFunction.SumBindingDoubleNullable(input, output);
		}
	}


	/**
	 * Nullable double {@link IAggregationBinding}.
	 *
	 */
	public static class SumProductBindingDoubleNullable extends AAggregationBinding {

		/** The binding to the columns storing the input values. */
		protected final IPositionalReader[] sources;

		/** The binding to the columns storing the aggregated values. */
		protected final IArrayWriter aggregates;

		/**
		 * Constructor.
		 *
		 * @param sources
		 * 		The binding to the columns storing the input values.
		 * @param aggregates
		 * 		The binding to the columns storing the aggregated values.
		 */
		public SumProductBindingDoubleNullable(final IPositionalReader[] sources, final IArrayWriter aggregates) {
			this.sources = sources;
			this.aggregates = aggregates;
		}

		@Override
		public void copy(final int from, final int to) {
			// The product starts at 1, the neutral element, and each source multiplies into it in
			// order.
			double result = 1;
			for (IPositionalReader source : this.sources) {
				// Catch nulls on-the-fly to avoid useless computation.
				if (source.isNull(from)) {
					// A null in any source makes the product null, so null is written and the
					// remaining sources are not read.
					this.aggregates.write(to, null);
					return;
				}
				result *= source.readDouble(from);
			}
			this.aggregates.writeDouble(to, result);
		}

		@Override
		public void aggregate(final int from, final int to) {
			double result = 1;
			for (IPositionalReader source : this.sources) {
				// Catch nulls on-the-fly to avoid useless computation.
				if (source.isNull(from)) {
					// A null row adds nothing to the running sum.
					return;
				}
				result *= source.readDouble(from);
			}
			this.aggregates.addDouble(to, result);
		}

		@Override
		public void disaggregate(final int from, final int to) {
			double result = 1;
			for (IPositionalReader source : this.sources) {
				// Catch nulls on-the-fly to avoid useless computation.
				if (source.isNull(from)) {
					return;
				}
				result *= source.readDouble(from);
			}
			// Disaggregation subtracts the same product that aggregation added, so the two must
			// stay symmetric.
			this.aggregates.addDouble(to, -result);
		}
	}


	protected static class SumProductAggregationDouble extends AMultiSourceAggregation {

		/**
		 * Constructor.
		 *
		 * @param sourceIdentifiers
		 * 		the  {@link #getSourceIdentifiers() source identifiers}
		 * @param sourceTypes
		 * 		the {@link #getSourceTypes() source types}
		 * @param aggregationFunction
		 * 		the {@link #getAggregationFunction() parent aggregation}
		 */
		public SumProductAggregationDouble(
				final List<String> sourceIdentifiers,
				final int[] sourceTypes,
				final IMultiSourceAggregationFunction aggregationFunction) {
			super(sourceIdentifiers, sourceTypes, Types.TYPE_DOUBLE, aggregationFunction);
		}

		@Override
		public IAggregationBinding bindSources(final IPositionalReader[] sources, final IArrayWriter aggregates) {
			return new SumProductBindingDouble(sources, aggregates);
		}

		@Override
		public IAggregationBinding bindAggregates(final IPositionalReader input, final IArrayWriter output) {
			return new SumFunction.SumBindingDouble(input, output);
		}
	}


	/**
	 * Default double {@link IAggregationBinding}.
	 *
	 */
	public static class SumProductBindingDouble extends AAggregationBinding {

		/** The binding to the columns storing the input values. */
		protected final IPositionalReader[] sources;

		/** The binding to the columns storing the aggregated values. */
		protected final IArrayWriter aggregates;

		/**
		 * Constructor.
		 *
		 * @param sources
		 * 		The binding to the columns storing the input values.
		 * @param aggregates
		 * 		The binding to the columns storing the aggregated values.
		 */
		public SumProductBindingDouble(final IPositionalReader[] sources, final IArrayWriter aggregates) {
			this.sources = sources;
			this.aggregates = aggregates;
		}

		@Override
		public void copy(final int from, final int to) {
			// This non-nullable binding reads every source without a null check, so it relies on
			// the declared source types not being nullable.
			double result = 1;
			for (IPositionalReader source : this.sources) {
				result *= source.readDouble(from);
			}
			this.aggregates.writeDouble(to, result);
		}

		@Override
		public void aggregate(final int from, final int to) {
			double result = 1;
			for (IPositionalReader source : this.sources) {
				result *= source.readDouble(from);
			}
			this.aggregates.addDouble(to, result);
		}

		@Override
		public void disaggregate(final int from, final int to) {
			double result = 1;
			for (IPositionalReader source : this.sources) {
				result *= source.readDouble(from);
			}
			this.aggregates.addDouble(to, -result);
		}
	}


	protected static class SumProductAggregationFloatNullable extends AMultiSourceAggregation {

		/**
		 * Constructor.
		 *
		 * @param sourceIdentifiers
		 * 		the  {@link #getSourceIdentifiers() source identifiers}
		 * @param sourceTypes
		 * 		the {@link #getSourceTypes() source types}
		 * @param aggregationFunction
		 * 		the {@link #getAggregationFunction() parent aggregation}
		 */
		public SumProductAggregationFloatNullable(
				final List<String> sourceIdentifiers,
				final int[] sourceTypes,
				final IMultiSourceAggregationFunction aggregationFunction) {
			super(sourceIdentifiers, sourceTypes, Types.TYPE_FLOAT_NULLABLE, aggregationFunction);
		}

		@Override
		public IAggregationBinding bindSources(final IPositionalReader[] sources, final IArrayWriter aggregates) {
			return new SumProductBindingFloatNullable(sources, aggregates);
		}

		@Override
		public IAggregationBinding bindAggregates(final IPositionalReader input, final IArrayWriter output) {
			return new SumFunction.SumBindingFloatNullable(input, output);
		}
	}



	/**
	 * Nullable float {@link IAggregationBinding}.
	 *
	 */
	public static class SumProductBindingFloatNullable extends AAggregationBinding {

		/** The binding to the columns storing the input values. */
		protected final IPositionalReader[] sources;

		/** The binding to the columns storing the aggregated values. */
		protected final IArrayWriter aggregates;

		/**
		 * Constructor.
		 *
		 * @param sources
		 * 		The binding to the columns storing the input values.
		 * @param aggregates
		 * 		The binding to the columns storing the aggregated values.
		 */
		public SumProductBindingFloatNullable(final IPositionalReader[] sources, final IArrayWriter aggregates) {
			this.sources = sources;
			this.aggregates = aggregates;
		}

		@Override
		public void copy(final int from, final int to) {
			// The product is accumulated in float, so mixed inputs lose precision relative to
			// double.
			float result = 1;
			for (IPositionalReader source : this.sources) {
				// Catch nulls on-the-fly to avoid useless computation.
				if (source.isNull(from)) {
					this.aggregates.write(to, null);
					return;
				}
				result *= source.readFloat(from);
			}
			this.aggregates.writeFloat(to, result);
		}

		@Override
		public void aggregate(final int from, final int to) {
			float result = 1;
			for (IPositionalReader source : this.sources) {
				// Catch nulls on-the-fly to avoid useless computation.
				if (source.isNull(from)) {
					return;
				}
				result *= source.readFloat(from);
			}
			this.aggregates.addFloat(to, result);
		}

		@Override
		public void disaggregate(final int from, final int to) {
			float result = 1;
			for (IPositionalReader source : this.sources) {
				// Catch nulls on-the-fly to avoid useless computation.
				if (source.isNull(from)) {
					return;
				}
				result *= source.readFloat(from);
			}
			this.aggregates.addFloat(to, -result);
		}
	}




	protected static class SumProductAggregationFloat extends AMultiSourceAggregation {

		/**
		 * Constructor.
		 *
		 * @param sourceIdentifiers
		 * 		the  {@link #getSourceIdentifiers() source identifiers}
		 * @param sourceTypes
		 * 		the {@link #getSourceTypes() source types}
		 * @param aggregationFunction
		 * 		the {@link #getAggregationFunction() parent aggregation}
		 */
		public SumProductAggregationFloat(
				final List<String> sourceIdentifiers,
				final int[] sourceTypes,
				final IMultiSourceAggregationFunction aggregationFunction) {
			super(sourceIdentifiers, sourceTypes, Types.TYPE_FLOAT, aggregationFunction);
		}

		@Override
		public IAggregationBinding bindSources(final IPositionalReader[] sources, final IArrayWriter aggregates) {
			return new SumProductBindingFloat(sources, aggregates);
		}

		@Override
		public IAggregationBinding bindAggregates(final IPositionalReader input, final IArrayWriter output) {
			return new SumFunction.SumBindingFloat(input, output);
		}
	}


	/**
	 * Default float {@link IAggregationBinding}.
	 *
	 */
	public static class SumProductBindingFloat extends AAggregationBinding {

		/** The binding to the columns storing the input values. */
		protected final IPositionalReader[] sources;

		/** The binding to the columns storing the aggregated values. */
		protected final IArrayWriter aggregates;

		/**
		 * Constructor.
		 *
		 * @param sources
		 * 		The binding to the columns storing the input values.
		 * @param aggregates
		 * 		The binding to the columns storing the aggregated values.
		 */
		public SumProductBindingFloat(final IPositionalReader[] sources, final IArrayWriter aggregates) {
			this.sources = sources;
			this.aggregates = aggregates;
		}

		@Override
		public void copy(final int from, final int to) {
			float result = 1;
			for (IPositionalReader source : this.sources) {
				result *= source.readFloat(from);
			}
			this.aggregates.writeFloat(to, result);
		}

		@Override
		public void aggregate(final int from, final int to) {
			float result = 1;
			for (IPositionalReader source : this.sources) {
				result *= source.readFloat(from);
			}
			this.aggregates.addFloat(to, result);
		}

		@Override
		public void disaggregate(final int from, final int to) {
			float result = 1;
			for (IPositionalReader source : this.sources) {
				result *= source.readFloat(from);
			}
			this.aggregates.addFloat(to, -result);
		}
	}


	protected static class SumProductAggregationLongNullable extends AMultiSourceAggregation {

		/**
		 * Constructor.
		 *
		 * @param sourceIdentifiers
		 * 		the  {@link #getSourceIdentifiers() source identifiers}
		 * @param sourceTypes
		 * 		the {@link #getSourceTypes() source types}
		 * @param aggregationFunction
		 * 		the {@link #getAggregationFunction() parent aggregation}
		 */
		public SumProductAggregationLongNullable(
				final List<String> sourceIdentifiers,
				final int[] sourceTypes,
				final IMultiSourceAggregationFunction aggregationFunction) {
			super(sourceIdentifiers, sourceTypes, Types.TYPE_LONG_NULLABLE, aggregationFunction);
		}

		@Override
		public IAggregationBinding bindSources(final IPositionalReader[] sources, final IArrayWriter aggregates) {
			return new SumProductBindingLongNullable(sources, aggregates);
		}

		@Override
		public IAggregationBinding bindAggregates(final IPositionalReader input, final IArrayWriter output) {
			return new SumFunction.SumBindingLongNullable(input, output);
		}
	}


	/**
	 * Nullable long {@link IAggregationBinding}.
	 *
	 */
	public static class SumProductBindingLongNullable extends AAggregationBinding {

		/** The binding to the columns storing the input values. */
		protected final IPositionalReader[] sources;

		/** The binding to the columns storing the aggregated values. */
		protected final IArrayWriter aggregates;

		/**
		 * Constructor.
		 *
		 * @param sources
		 * 		The binding to the columns storing the input values.
		 * @param aggregates
		 * 		The binding to the columns storing the aggregated values.
		 */
		public SumProductBindingLongNullable(final IPositionalReader[] sources, final IArrayWriter aggregates) {
			this.sources = sources;
			this.aggregates = aggregates;
		}

		@Override
		public void copy(final int from, final int to) {
			// The long product wraps around silently on overflow, following Java arithmetic.
			long result = 1L;
			for (IPositionalReader source : this.sources) {
				// Catch nulls on-the-fly to avoid useless computation.
				if (source.isNull(from)) {
					this.aggregates.write(to, null);
					return;
				}
				result *= source.readLong(from);
			}
			this.aggregates.writeLong(to, result);
		}

		@Override
		public void aggregate(final int from, final int to) {
			long result = 1;
			for (IPositionalReader source : this.sources) {
				// Catch nulls on-the-fly to avoid useless computation.
				if (source.isNull(from)) {
					return;
				}
				result *= source.readLong(from);
			}
			this.aggregates.addLong(to, result);
		}

		@Override
		public void disaggregate(final int from, final int to) {
			long result = 1;
			for (IPositionalReader source : this.sources) {
				// Catch nulls on-the-fly to avoid useless computation.
				if (source.isNull(from)) {
					return;
				}
				result *= source.readLong(from);
			}
			// The negation of Long.MIN_VALUE is Long.MIN_VALUE itself, so that single product
			// cannot be subtracted by negation.
			this.aggregates.addLong(to, -result);
		}
	}

	protected static class SumProductAggregationLong extends AMultiSourceAggregation {

		/**
		 * Constructor.
		 *
		 * @param sourceIdentifiers
		 * 		the  {@link #getSourceIdentifiers() source identifiers}
		 * @param sourceTypes
		 * 		the {@link #getSourceTypes() source types}
		 * @param aggregationFunction
		 * 		the {@link #getAggregationFunction() parent aggregation}
		 */
		public SumProductAggregationLong(
				final List<String> sourceIdentifiers,
				final int[] sourceTypes,
				final IMultiSourceAggregationFunction aggregationFunction) {
			super(sourceIdentifiers, sourceTypes, Types.TYPE_LONG, aggregationFunction);
		}

		@Override
		public IAggregationBinding bindSources(final IPositionalReader[] sources, final IArrayWriter aggregates) {
			return new SumProductBindingLong(sources, aggregates);
		}

		@Override
		public IAggregationBinding bindAggregates(final IPositionalReader input, final IArrayWriter output) {
			return new SumFunction.SumBindingLong(input, output);
		}
	}

	/**
	 * Default long {@link IAggregationBinding}.
	 *
	 */
	public static class SumProductBindingLong extends AAggregationBinding {

		/** The binding to the columns storing the input values. */
		protected final IPositionalReader[] sources;

		/** The binding to the columns storing the aggregated values. */
		protected final IArrayWriter aggregates;

		/**
		 * Constructor.
		 *
		 * @param sources
		 * 		The binding to the columns storing the input values.
		 * @param aggregates
		 * 		The binding to the columns storing the aggregated values.
		 */
		public SumProductBindingLong(final IPositionalReader[] sources, final IArrayWriter aggregates) {
			this.sources = sources;
			this.aggregates = aggregates;
		}

		@Override
		public void copy(final int from, final int to) {
			long result = 1;
			for (IPositionalReader source : this.sources) {
				result *= source.readLong(from);
			}
			this.aggregates.writeLong(to, result);
		}

		@Override
		public void aggregate(final int from, final int to) {
			long result = 1;
			for (IPositionalReader source : this.sources) {
				result *= source.readLong(from);
			}
			this.aggregates.addLong(to, result);
		}

		@Override
		public void disaggregate(final int from, final int to) {
			long result = 1;
			for (IPositionalReader source : this.sources) {
				result *= source.readLong(from);
			}
			this.aggregates.addLong(to, -result);
		}
	}


	/**
	 * Double vector aggregation: the last source holds the vectors, the other sources scale them.
	 *
	 */
	public static class SumProductAggregationVectorDouble extends AMultiSourceAggregation {

		public SumProductAggregationVectorDouble(
				List<String> sourceIdentifiers,
				int[] sourceTypes,
				IMultiSourceAggregationFunction aggregationFunction) {
			super(sourceIdentifiers, sourceTypes, Types.TYPE_DOUBLE_ARRAY, aggregationFunction);
		}


		@Override
		public IAggregationBinding bindSources(final IPositionalReader[] sources, final IArrayWriter aggregates) {
			return new SumProductBindingVectorDouble(sources, aggregates);
		}

		@Override
		public IAggregationBinding bindAggregates(final IPositionalReader input, final IArrayWriter output) {
			// Partial vector aggregates are merged by a plain vector sum.
			return new SumVectorAggregationBinding(input, output);
		}
	}


	public static class SumProductAggregationVectorFloat extends AMultiSourceAggregation {

		public SumProductAggregationVectorFloat(
				List<String> sourceIdentifiers,
				int[] sourceTypes,
				IMultiSourceAggregationFunction aggregationFunction) {
			super(sourceIdentifiers, sourceTypes, Types.TYPE_FLOAT_ARRAY, aggregationFunction);
		}


		@Override
		public IAggregationBinding bindSources(final IPositionalReader[] sources, final IArrayWriter aggregates) {
			return new SumProductBindingVectorFloat(sources, aggregates);
		}

		@Override
		public IAggregationBinding bindAggregates(final IPositionalReader input, final IArrayWriter output) {
			return new SumVectorAggregationBinding(input, output);
		}
	}


	public static class SumProductAggregationVectorLong extends AMultiSourceAggregation {

		public SumProductAggregationVectorLong(
				List<String> sourceIdentifiers,
				int[] sourceTypes,
				IMultiSourceAggregationFunction aggregationFunction) {
			super(sourceIdentifiers, sourceTypes, Types.TYPE_LONG_ARRAY, aggregationFunction);
		}


		@Override
		public IAggregationBinding bindSources(final IPositionalReader[] sources, final IArrayWriter aggregates) {
			return new SumProductBindingVectorLong(sources, aggregates);
		}

		@Override
		public IAggregationBinding bindAggregates(final IPositionalReader input, final IArrayWriter output) {
			return new SumVectorAggregationBinding(input, output);
		}
	}


	public static class SumProductBindingVectorDouble extends ASumProductBindingVector {

		public SumProductBindingVectorDouble(
				IPositionalReader[] sources,
				IArrayWriter aggregates) {
			super(sources, aggregates);
		}

		@Override
		protected void scaleVector(final IVector vectorToWrite, final int fromPosition) {
			double factor = 1d;
			// The bound stops before the last source because that source holds the vector being
			// scaled. With factors 2 and 3 and vector [1, 4], the result is [6, 24].
			for (int i = 0; i < getSourceCount() - 1; i++) {
				IPositionalReader column = getSource(i);
				factor *= column.readDouble(fromPosition);
			}
			vectorToWrite.scale(factor);
		}
	}


	public static class SumProductBindingVectorFloat extends ASumProductBindingVector {

		public SumProductBindingVectorFloat(
				IPositionalReader[] sources,
				IArrayWriter aggregates) {
			super(sources, aggregates);
		}

		@Override
		protected void scaleVector(final IVector vectorToWrite, final int fromPosition) {
			float factor = 1f;
			// The last source is left out because it holds the vector. The factor is built in
			// float precision before it scales the vector.
			for (int i = 0; i < getSourceCount() - 1; i++) {
				IPositionalReader column = getSource(i);
				factor *= column.readFloat(fromPosition);
			}
			vectorToWrite.scale(factor);
		}
	}


	public static class SumProductBindingVectorLong extends ASumProductBindingVector {

		public SumProductBindingVectorLong(
				IPositionalReader[] sources,
				IArrayWriter aggregates) {
			super(sources, aggregates);
		}

		@Override
		protected void scaleVector(final IVector vectorToWrite, final int fromPosition) {
			long factor = 1L;
			// The last source is left out because it holds the vector. The long product can
			// overflow silently without raising an error.
			for (int i = 0; i < getSourceCount() - 1; i++) {
				IPositionalReader column = getSource(i);
				factor *= column.readLong(fromPosition);
			}
			vectorToWrite.scale(factor);
		}
	}

	/**
	 * Base class for the vector bindings. Every source must be non-null for a row to count. The
	 * last source gives the vector and the earlier sources give the scalar factor applied by
	 * scaleVector.
	 */
	protected abstract static class ASumProductBindingVector extends AMultiSourceVectorAggregationBinding {

		/**
		 * Constructor.
		 *
		 * @param sources    bindings to the source measures
		 * @param aggregates binding to the aggregated measures
		 */
		protected ASumProductBindingVector(
				final IPositionalReader[] sources,
				final IArrayWriter aggregates) {
			super(sources, aggregates);
		}

		@Override
		protected final void doCopy(final int from, final int to) {
			{
				// Any null source makes the whole product null, so nulls are checked first, before
				// the vector is read or cloned.
				final int sourceCount = getSourceCount();
				for (int i = 0; i < sourceCount; i++) {
					final IPositionalReader column = getSource(i);
					if (column.isNull(from)) {
						writeReadOnlyAggregate(to, null);
						return;
					}
				}
			}
			// Only the last source may hold vectors; getAggregatedType rejects arrays at any
			// earlier position.
			final IVector sourceVector = getSource(getSourceCount() - 1).readVector(from);
			if (sourceVector.size() == 0) {
				writeReadOnlyAggregate(to, sourceVector);
			}
			// The source vector is cloned before scaling so that the stored input column is never
			// changed in place.
			final IVector vectorToWrite = cloneAggregate(sourceVector);
			scaleVector(vectorToWrite, from);
			writeWritableAggregate(to, vectorToWrite);
		}


		/**
		 * Multiplies the vector in place by the product of every source except the last one, all
		 * read at the given row.
		 */
		protected abstract void scaleVector(final IVector vectorToWrite, final int from);

		@Override
		protected final void doAggregate(final int from, final int to) {
			// A row with a null in any source adds nothing to the aggregate.
			for (int i = 0; i < getSourceCount(); i++) {
				final IPositionalReader column = getSource(i);
				if (column.isNull(from)) {
					return;
				}
			}
			final IVector sourceVector = getSource(getSourceCount() - 1).readVector(from);
			// An empty vector contributes nothing to a sum, so the row is skipped.
			if (sourceVector.size() == 0) {
				return;
			}
			final IVector readOnlyToVector = readReadOnlyAggregate(to);
			// A missing or empty aggregate has nothing to add to, so the scaled source is written
			// as a fresh aggregate through the copy path.
			if (readOnlyToVector == null || readOnlyToVector.size() == 0) {
				// Nothing aggregated yet: copy the scaled source vector.
				doCopy(from, to);
			} else {
				final IVector clonedSourceVector = cloneAggregate(sourceVector);
				scaleVector(clonedSourceVector, from);
				// When the scaled source vector is longer than the current aggregate, it becomes
				// the new aggregate and the old one is added into it. Adding the other way round
				// would need the aggregate to grow. For example, a source of size 5 and an
				// aggregate of size 3 give a result of size 5.
				if (clonedSourceVector.size() > readOnlyToVector.size()) {
					writeWritableAggregate(to, clonedSourceVector);
					clonedSourceVector.plus(readOnlyToVector);
				} else {
					readWritableAggregate(to).plus(clonedSourceVector);
				}
			}
		}


		@Override
		protected final void doDisaggregate(final int from, final int to) {
			// A row with a null in any source added nothing to the aggregate, so it removes nothing.
			for (int i = 0; i < getSourceCount(); i++) {
				final IPositionalReader column = getSource(i);
				if (column.isNull(from)) {
					return;
				}
			}
			final IVector sourceVector = getSource(getSourceCount() - 1).readVector(from);
			// An empty source vector removes nothing from the aggregate.
			if (sourceVector.size() == 0) {
				return;
			}
			final IVector readOnlyToVector = readReadOnlyAggregate(to);
			// Disaggregation assumes the row was aggregated before, so a non-empty row must find
			// an existing aggregate.
			if (readOnlyToVector == null) {
				throw new IllegalStateException("Disaggregating from a null vector is not possible.");
			}
			if (readOnlyToVector.size() == 0) {
				return;
			}
			// Subtracting is only done element by element into the stored aggregate, so the
			// aggregate must be at least as long as the removed vector.
			if (readOnlyToVector.size() < sourceVector.size()) {
				throw new IllegalArgumentException("Cannot disaggregate from a vector that is smaller than the disaggregated element.");
			}
			// The same vector instance is stored as the aggregate, so the aggregate is dropped
			// instead of subtracting the vector from itself.
			if (sourceVector == readOnlyToVector) {
				removeAggregate(to);
			} else {
				final IVector clonedSourceVector = cloneAggregate(sourceVector);
				scaleVector(clonedSourceVector, from);
				readWritableAggregate(to).minus(clonedSourceVector);
			}
		}
	}

}
