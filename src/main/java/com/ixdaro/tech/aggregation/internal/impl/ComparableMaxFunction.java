package com.ixdaro.tech.aggregation.internal.impl;

import com.ixdaro.tech.aggregation.api.IAggregation;
import com.ixdaro.tech.aggregation.api.IAggregationBinding;
import com.ixdaro.tech.aggregation.api.impl.AAggregation;
import com.ixdaro.tech.aggregation.api.impl.AAggregationBinding;
import com.ixdaro.tech.aggregation.api.impl.AAggregationFunction;
import com.ixdaro.tech.chunks.api.arrays.IArrayWriter;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.chunks.api.arrays.IWritableArray;
import com.ixdaro.tech.chunks.api.types.ContentType;
import com.ixdaro.tech.chunks.api.types.Types;

/**
 * Aggregation for the max values for {@link Comparable} {@link ContentType#OBJECT OBJECTs}.
 *
 * The max is computed ignoring {@code null}s. If they are all {@code null}s the max is
 * {@code null} as well.
 *
 */
public class ComparableMaxFunction extends AAggregationFunction {

	/** Serial version UID */
	private static final long serialVersionUID = 600L;

	/** Constructor. Instantiates an aggregate provider plugin */
	public ComparableMaxFunction() {
		super("COMPARABLE_MAX");
	}

	@Override
	protected int getAggregatedType(int sourceType) {
		if (Types.isDictionarized(sourceType)) {
			throw unsupportedSourceType(sourceType);
		}

		switch (ContentType.fromType(sourceType)) {
			case BOOLEAN:
			case BOOLEAN_ARRAY:
			case INTEGER_ARRAY:
			case LONG_ARRAY:
			case FLOAT_ARRAY:
			case DOUBLE_ARRAY:
			case STRING_ARRAY:
			case OBJECT_ARRAY:
				throw unsupportedSourceType(sourceType);
			default:
				// We assume the object is Comparable, possible error at query time otherwise.
				return Types.TYPE_OBJECT;
		}
	}

	@Override
	public IAggregation createAggregation(final String fieldName, final int inputDataType) {
		return new ArgMaxAggregation(fieldName, this, inputDataType, getAggregatedType(inputDataType));
	}

	@Override
	public String key() {
		return name;
	}

	/**
	 * Creates bindings for 'comparable_max'.
	 */
	protected static class ArgMaxAggregation extends AAggregation<ComparableMaxFunction> {

		/**
		 * Constructor.
		 *
		 * @param id             The ID of the aggregate
		 * @param aggFun         The aggregation function of the aggregate
		 * @param inputType      The content type of the input data
		 * @param aggregatedType The content type of the output data
		 */
		public ArgMaxAggregation(String id, ComparableMaxFunction aggFun, int inputType, int aggregatedType) {
			super(id, aggFun, inputType, aggregatedType);
		}

		@Override
		public IAggregationBinding bindSource(
				final IPositionalReader source,
				final IArrayWriter destination) {
			return new ArgMaxBinding(source, (IWritableArray) destination);
		}

		@Override
		public IAggregationBinding bindAggregates(
				final IPositionalReader source,
				final IArrayWriter destination) {
			return new ArgMaxBinding(source, (IWritableArray) destination);
		}

	}

	/**
	 * Performs the aggregation calculation.
	 */
	public static class ArgMaxBinding extends AAggregationBinding {

		/** The input array */
		protected final IPositionalReader input;

		/** The output array */
		protected final IWritableArray output;

		/**
		 * Constructor.
		 *
		 * @param input  The input data
		 * @param output The output data
		 */
		protected ArgMaxBinding(IPositionalReader input, IWritableArray output) {
			this.input = input;
			this.output = output;
		}

		@Override
		public void copy(int from, int to) {
			output.write(to, input.read(from));
		}

		@Override
		public void aggregate(final int from, final int to) {
			// Null inputs are skipped, so an all-null set leaves the output null.
			if (input.isNull(from)) {
				return;
			}
			final Comparable<Object> in = asComparable(input.read(from));
			// The first non-null value is written directly, with nothing to compare it to.
			if (output.isNull(to)) {
				output.write(to, in);
			} else {
				final Comparable<Object> out = asComparable(output.read(to));
				// Only a strictly greater value replaces the current one, so on ties the earlier
				// value is kept.
				if (in.compareTo(out) > 0) {
					output.write(to, in);
				}
			}
		}

		@Override
		public void disaggregate(final int from, final int to) {
			// A max cannot be undone without the other values, so removal is refused.
			throw new UnsupportedOperationException(
					"COMPARABLE_MAX aggregation function is append-only, it does not support removals and disaggregation.");
		}

		private static Comparable<Object> asComparable(Object in) {
			// Unchecked cast; a value that is not Comparable fails here with a ClassCastException.
			return (Comparable<Object>) in;
		}

	}
}
