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
 * Base of the functions keeping the maximum of the values of a field, without removal: the
 * aggregate only keeps the current maximum, so a value cannot be taken out of it.
 *
 * <p>The numeric types and {@link ContentType#OBJECT} (holding {@link Comparable} values) are
 * supported, and the result has the type of the source. Null values are ignored: the maximum of
 * null values only is null.
 */
public abstract class AMaxFunction extends AAggregationFunction {

	private static final long serialVersionUID = 60102L;

	/**
	 * Constructor.
	 *
	 * @param name the plugin key of the function
	 */
	protected AMaxFunction(final String name) {
		super(name);
	}

	@Override
	public int getAggregatedType(final int sourceType) {
		// Dictionarized types are rejected first, even when their content type is one of those
		// accepted below.
		if (Types.isDictionarized(sourceType)) {
			throw unsupportedSourceType(sourceType);
		}
		switch (ContentType.fromType(sourceType)) {
			case INTEGER:
			case LONG:
			case FLOAT:
			case DOUBLE:
			case OBJECT:
				// The maximum is one of the inputs, so the result keeps the source type.
				return sourceType;
			// Vector content types, among others, fall here and are rejected.
			default:
				throw unsupportedSourceType(sourceType);
		}
	}

	@Override
	public IAggregation createAggregation(final String sourceIdentifier, final int sourceType) {
		// The aggregated type is checked here, so an unsupported source fails when the aggregation
		// is created rather than when values are bound.
		return new MaxAggregation(sourceIdentifier, this, sourceType, getAggregatedType(sourceType));
	}

	/**
	 * Creates the binding of the content type of the aggregates.
	 *
	 * @param aggregatedType the type of the aggregates
	 * @param input the values to aggregate
	 * @param output the aggregates
	 * @return the binding
	 */
	protected static IAggregationBinding createBinding(
			final int aggregatedType,
			final IPositionalReader input,
			final IArrayWriter output) {
		// The destination must be an IWritableArray, or this cast throws ClassCastException. The
		// bindings read the current aggregate to compare it with each new value.
		final IWritableArray aggregates = (IWritableArray) output;
		switch (ContentType.fromType(aggregatedType)) {
			case INTEGER:
				return new MaxBindingInt(input, aggregates);
			case LONG:
				return new MaxBindingLong(input, aggregates);
			case FLOAT:
				return new MaxBindingFloat(input, aggregates);
			case DOUBLE:
				return new MaxBindingDouble(input, aggregates);
			// OBJECT, like any other content type reaching this point, gets the Comparable
			// binding. Its values are cast only when they are compared.
			default:
				return new MaxBindingComparable(input, aggregates);
		}
	}

	/**
	 * Aggregation keeping the maximum: a maximum of maximums is the maximum of all the values, so
	 * the source values and the aggregates use the same binding.
	 */
	protected static class MaxAggregation extends AAggregation<AMaxFunction> {

		private static final long serialVersionUID = 60102L;

		/**
		 * Constructor.
		 *
		 * @param id the source identifier
		 * @param aggFun the function
		 * @param sourceType the type of the source
		 * @param aggregatedType the type of the aggregates
		 */
		public MaxAggregation(final String id, final AMaxFunction aggFun, final int sourceType, final int aggregatedType) {
			super(id, aggFun, sourceType, aggregatedType);
		}

		@Override
		public IAggregationBinding bindSource(final IPositionalReader source, final IArrayWriter destination) {
			return createBinding(getAggregatedDataType(), source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(final IPositionalReader source, final IArrayWriter destination) {
			return createBinding(getAggregatedDataType(), source, destination);
		}
	}

	/** Base of the bindings: the removal of a value is not supported. */
	protected abstract static class AMaxBinding extends AAggregationBinding {

		/** The values to aggregate. */
		protected final IPositionalReader input;

		/** The aggregates. */
		protected final IWritableArray output;

		/**
		 * Constructor.
		 *
		 * @param input the values to aggregate
		 * @param output the aggregates
		 */
		protected AMaxBinding(final IPositionalReader input, final IWritableArray output) {
			this.input = input;
			this.output = output;
		}

		@Override
		public void copy(final int from, final int to) {
			// This plain copy is kept by the Comparable binding. The primitive bindings override
			// it to write through their typed methods.
			this.output.write(to, this.input.read(from));
		}

		@Override
		public void disaggregate(final int from, final int to) {
			// This is thrown on every call. A maximum that must lose values has to come from
			// another function.
			throw new UnsupportedOperationException(
					"A maximum does not support removals, use the function with removal support.");
		}
	}

	/** Binding of the int values. */
	protected static class MaxBindingInt extends AMaxBinding {

		/**
		 * Constructor.
		 *
		 * @param input the values to aggregate
		 * @param output the aggregates
		 */
		protected MaxBindingInt(final IPositionalReader input, final IWritableArray output) {
			super(input, output);
		}

		@Override
		public void copy(final int from, final int to) {
			// A null source is written as null rather than through writeInt, which keeps null
			// apart from any int value such as 0.
			if (this.input.isNull(from)) {
				this.output.write(to, null);
			} else {
				this.output.writeInt(to, this.input.readInt(from));
			}
		}

		@Override
		public void aggregate(final int from, final int to) {
			if (this.input.isNull(from)) {
				return;
			}
			final int value = this.input.readInt(from);
			// An empty aggregate takes the first non-null value as it is. After that, only a
			// strictly larger value is written, so ties leave the aggregate unchanged. Values 3,
			// null, 7 and 5 leave 7.
			if (this.output.isNull(to) || value > this.output.readInt(to)) {
				this.output.writeInt(to, value);
			}
		}
	}

	/** Binding of the long values. */
	protected static class MaxBindingLong extends AMaxBinding {

		/**
		 * Constructor.
		 *
		 * @param input the values to aggregate
		 * @param output the aggregates
		 */
		protected MaxBindingLong(final IPositionalReader input, final IWritableArray output) {
			super(input, output);
		}

		@Override
		public void copy(final int from, final int to) {
			if (this.input.isNull(from)) {
				this.output.write(to, null);
			} else {
				this.output.writeLong(to, this.input.readLong(from));
			}
		}

		@Override
		public void aggregate(final int from, final int to) {
			if (this.input.isNull(from)) {
				return;
			}
			final long value = this.input.readLong(from);
			// Same rule as for ints: the first non-null value fills the aggregate, then only
			// strictly larger ones replace it.
			if (this.output.isNull(to) || value > this.output.readLong(to)) {
				this.output.writeLong(to, value);
			}
		}
	}

	/** Binding of the float values. */
	protected static class MaxBindingFloat extends AMaxBinding {

		/**
		 * Constructor.
		 *
		 * @param input the values to aggregate
		 * @param output the aggregates
		 */
		protected MaxBindingFloat(final IPositionalReader input, final IWritableArray output) {
			super(input, output);
		}

		@Override
		public void copy(final int from, final int to) {
			if (this.input.isNull(from)) {
				this.output.write(to, null);
			} else {
				this.output.writeFloat(to, this.input.readFloat(from));
			}
		}

		@Override
		public void aggregate(final int from, final int to) {
			if (this.input.isNull(from)) {
				return;
			}
			final float value = this.input.readFloat(from);
			// A NaN is written only into an empty aggregate, because both value > NaN and NaN >
			// value are false. Once stored, a NaN is never replaced.
			if (this.output.isNull(to) || value > this.output.readFloat(to)) {
				this.output.writeFloat(to, value);
			}
		}
	}

	/** Binding of the double values. */
	protected static class MaxBindingDouble extends AMaxBinding {

		/**
		 * Constructor.
		 *
		 * @param input the values to aggregate
		 * @param output the aggregates
		 */
		protected MaxBindingDouble(final IPositionalReader input, final IWritableArray output) {
			super(input, output);
		}

		@Override
		public void copy(final int from, final int to) {
			if (this.input.isNull(from)) {
				this.output.write(to, null);
			} else {
				this.output.writeDouble(to, this.input.readDouble(from));
			}
		}

		@Override
		public void aggregate(final int from, final int to) {
			if (this.input.isNull(from)) {
				return;
			}
			final double value = this.input.readDouble(from);
			// Same comparison as for floats: a NaN stored first stays the aggregate.
			if (this.output.isNull(to) || value > this.output.readDouble(to)) {
				this.output.writeDouble(to, value);
			}
		}
	}

	/** Binding of the {@link Comparable} objects. */
	protected static class MaxBindingComparable extends AMaxBinding {

		/**
		 * Constructor.
		 *
		 * @param input the values to aggregate
		 * @param output the aggregates
		 */
		protected MaxBindingComparable(final IPositionalReader input, final IWritableArray output) {
			super(input, output);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void aggregate(final int from, final int to) {
			// A null value is skipped, like the null cells of the primitive bindings.
			final Object value = this.input.read(from);
			if (value == null) {
				return;
			}
			final Object current = this.output.read(to);
			// The new value's compareTo is used, so the stored and incoming values must be
			// mutually comparable, or a ClassCastException is thrown. Equal values keep the stored
			// one.
			if (current == null || ((Comparable<Object>) value).compareTo(current) > 0) {
				this.output.write(to, value);
			}
		}
	}
}
