/*
 * Computes a sum of squares per destination row. getAggregatedType picks the result type from the
 * source type, and createAggregation uses that result to pick one of six aggregation classes, one
 * per long, float or double result, each with or without nulls. Each aggregation hands out two
 * bindings. bindSource squares raw source rows as they are copied, added or removed.
 * bindAggregates merges partial results already squared, so it reuses the plain sum bindings of
 * SumFunction.
 */
package com.ixdaro.tech.aggregation.internal.impl;

import com.ixdaro.tech.aggregation.api.IAggregation;
import com.ixdaro.tech.aggregation.api.IAggregationBinding;
import com.ixdaro.tech.aggregation.api.impl.AAggregation;
import com.ixdaro.tech.aggregation.api.impl.AAggregationBinding;
import com.ixdaro.tech.aggregation.api.impl.AAggregationFunction;
import com.ixdaro.tech.chunks.api.arrays.IArrayWriter;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.chunks.api.types.ContentType;
import com.ixdaro.tech.chunks.api.types.Types;

public class SquareSumFunction extends AAggregationFunction {

	private static final long serialVersionUID = 60000L;

	/** Plugin key */
	public static final String PLUGIN_KEY = "SQ_SUM";

	/**
	 * Registers the function under PLUGIN_KEY with the base class; key() returns the same
	 * constant.
	 */
	public SquareSumFunction() {
		super(PLUGIN_KEY);
	}

	@Override
	public String key() {
		return PLUGIN_KEY;
	}

	@Override
	public int getAggregatedType(final int sourceType) {
		// Dictionarized sources are rejected before the content-type switch, whatever their
		// content type.
		if (Types.isDictionarized(sourceType)) {
			throw unsupportedSourceType(sourceType);
		}
		switch (ContentType.fromType(sourceType)) {
			// Integer sources widen to long and keep their nullable flag. For example, 50000
			// squared is 2,500,000,000, which is above the int maximum of 2,147,483,647 but fits
			// in a long.
			case INTEGER: {
				return Types.isNullable(sourceType)
						? Types.TYPE_LONG_NULLABLE : Types.TYPE_LONG;
			}
			// Long, float and double sources keep their exact source type, nullable flag included,
			// so a nullable double source gives a nullable double result.
			case LONG:
			case FLOAT:
			case DOUBLE:
				return sourceType;
			// Object sources always produce a nullable double result.
			case OBJECT:
				return Types.TYPE_DOUBLE_NULLABLE;
			default:
				throw unsupportedSourceType(sourceType);
		}
	}

	/**
	 * Calls getAggregatedType again, so an unsupported source type throws from there before any
	 * aggregation is built. The content type and nullable flag of the result then choose the
	 * class; an integer source, for example, lands in the LONG case.
	 */
	@Override
	public IAggregation createAggregation(
			final String sourceIdentifier,
			final int sourceType) {
		final int aggregatedType = getAggregatedType(sourceType);
		switch (ContentType.fromType(aggregatedType)) {
			case LONG: {
				if (Types.isNullable(aggregatedType)) {
					return new SquareSumAggregationLongNullable(
							sourceIdentifier,
							this,
							sourceType);
				}
				return new SquareSumAggregationLong(
						sourceIdentifier,
						this,
						sourceType);
			}
			case FLOAT: {
				if (Types.isNullable(aggregatedType)) {
					return new SquareSumAggregationFloatNullable(
							sourceIdentifier,
							this,
							sourceType);
				}
				return new SquareSumAggregationFloat(
						sourceIdentifier,
						this,
						sourceType);
			}
			case DOUBLE: {
				if (Types.isNullable(aggregatedType)) {
					return new SquareSumAggregationDoubleNullable(
							sourceIdentifier,
							this,
							sourceType);
				}
				return new SquareSumAggregationDouble(
						sourceIdentifier,
						this,
						sourceType);
			}
			default:
				throw unsupportedSourceType(sourceType);
		}
	}

	/**
	 * Each aggregation class passes a fixed result type to its super constructor. That type has to
	 * match what getAggregatedType returns for the sources routed to it by createAggregation.
	 */
	protected static class SquareSumAggregationLong extends
			AAggregation<SquareSumFunction> {

		public SquareSumAggregationLong(
				final String id,
				final SquareSumFunction aggFun,
				final int sourceType) {
			super(id, aggFun, sourceType, Types.TYPE_LONG);
		}

		@Override
		public IAggregationBinding bindSource(
				final IPositionalReader source,
				final IArrayWriter destination) {
			return new SquareSumBindingLong(source, destination);
		}

		/**
		 * Partial results are already sums of squares, so merging them is plain addition. Partials
		 * 13 and 4 combine to 17; squaring them again would give 185.
		 */
		@Override
		public IAggregationBinding bindAggregates(
				final IPositionalReader source,
				final IArrayWriter destination) {
			return new SumFunction.SumBindingLong(source, destination);
		}
	}

	protected static class SquareSumAggregationLongNullable extends
			AAggregation<SquareSumFunction> {

		public SquareSumAggregationLongNullable(
				final String id,
				final SquareSumFunction aggFun,
				final int sourceType) {
			super(id, aggFun, sourceType, Types.TYPE_LONG_NULLABLE);
		}

		@Override
		public IAggregationBinding bindSource(
				final IPositionalReader source,
				final IArrayWriter destination) {
			return new SquareSumBindingLongNullable(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(
				final IPositionalReader source,
				final IArrayWriter destination) {
			return new SumFunction.SumBindingLongNullable(source, destination);
		}
	}

	protected static class SquareSumAggregationDouble extends
			AAggregation<SquareSumFunction> {
		public SquareSumAggregationDouble(
				final String id,
				final SquareSumFunction aggFun,
				final int sourceType) {
			super(id, aggFun, sourceType, Types.TYPE_DOUBLE);
		}

		@Override
		public IAggregationBinding bindSource(
				final IPositionalReader source,
				final IArrayWriter destination) {
			return new SquareSumBindingDouble(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(
				final IPositionalReader source,
				final IArrayWriter destination) {
			return new SumFunction.SumBindingDouble(source, destination);
		}
	}

	protected static class SquareSumAggregationFloat extends
			AAggregation<SquareSumFunction> {

		public SquareSumAggregationFloat(
				final String id,
				final SquareSumFunction aggFun,
				final int sourceType) {
			super(id, aggFun, sourceType, Types.TYPE_FLOAT);
		}

		@Override
		public IAggregationBinding bindSource(
				final IPositionalReader source,
				final IArrayWriter destination) {
			return new SquareSumBindingFloat(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(
				final IPositionalReader source,
				final IArrayWriter destination) {
			return new SumFunction.SumBindingFloat(source, destination);
		}
	}

	protected static class SquareSumAggregationDoubleNullable extends
			AAggregation<SquareSumFunction> {
		public SquareSumAggregationDoubleNullable(
				final String id,
				final SquareSumFunction aggFun,
				final int sourceType) {
			super(id, aggFun, sourceType, Types.TYPE_DOUBLE_NULLABLE);
		}

		@Override
		public IAggregationBinding bindSource(
				final IPositionalReader source,
				final IArrayWriter destination) {
			return new SquareSumBindingDoubleNullable(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(
				final IPositionalReader source,
				final IArrayWriter destination) {
			return new SumFunction.SumBindingDoubleNullable(
					source,
					destination);
		}
	}

	protected static class SquareSumAggregationFloatNullable extends
			AAggregation<SquareSumFunction> {

		public SquareSumAggregationFloatNullable(
				final String id,
				final SquareSumFunction aggFun,
				final int sourceType) {
			super(id, aggFun, sourceType, Types.TYPE_FLOAT_NULLABLE);
		}

		@Override
		public IAggregationBinding bindSource(
				final IPositionalReader source,
				final IArrayWriter destination) {
			return new SquareSumBindingFloatNullable(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(
				final IPositionalReader source,
				final IArrayWriter destination) {
			return new SumFunction.SumBindingFloatNullable(source, destination);
		}
	}

	/**
	 * Squares long values with no null handling. Each method reads the row at from and writes or
	 * adds into the row at to.
	 */
	public static class SquareSumBindingLong extends AAggregationBinding {

		protected final IPositionalReader input;
		protected final IArrayWriter output;

		protected SquareSumBindingLong(
				final IPositionalReader input,
				final IArrayWriter output) {
			this.input = input;
			this.output = output;
		}

		@Override
		public void copy(final int from, final int to) {
			// copy overwrites the destination, so it is meant for the first contribution to a row.
			// aggregate adds to whatever the row already holds.
			final long in = input.readLong(from);
			// Java long multiplication wraps on overflow: any value with magnitude above about
			// 3.04 billion gives a product that no longer fits.
			output.writeLong(to, in * in);
		}

		@Override
		public void aggregate(final int from, final int to) {
			final long in = input.readLong(from);
			output.addLong(to, in * in);
		}

		@Override
		public void disaggregate(final int from, final int to) {
			final long in = input.readLong(from);
			// Unary minus binds before the multiplication, so (-in) * in equals -(in * in). For in
			// = 3 this adds -9, undoing an earlier aggregate of 3.
			output.addLong(to, -in * in);
		}
	}

	/**
	 * Same as the long binding, except that null rows count as absent rather than zero.
	 */
	public static class SquareSumBindingLongNullable
			extends
			AAggregationBinding {

		protected final IPositionalReader input;
		protected final IArrayWriter output;

		protected SquareSumBindingLongNullable(
				final IPositionalReader input,
				final IArrayWriter output) {
			this.input = input;
			this.output = output;
		}

		@Override
		public void copy(final int from, final int to) {
			// A null source row makes the destination row null rather than 0. A later aggregate of
			// a non-null value then adds to that row.
			if (this.input.isNull(from)) {
				this.output.write(to, null);
			} else {
				final long in = this.input.readLong(from);
				this.output.writeLong(to, in * in);
			}
		}

		@Override
		public void aggregate(final int from, final int to) {
			// Null rows are skipped. Sources 2, null, 3 give copy 4, then skip, then add 9, for
			// 13; a disaggregate of 3 brings the row back to 4.
			if (!this.input.isNull(from)) {
				final long in = this.input.readLong(from);
				this.output.addLong(to, in * in);
			}
		}

		@Override
		public void disaggregate(final int from, final int to) {
			// The null check matches aggregate, so removing a null row changes nothing, just as
			// adding it did.
			if (!this.input.isNull(from)) {
				final long in = this.input.readLong(from);
				this.output.addLong(to, -in * in);
			}
		}
	}

	/**
	 * Double version of the long binding: the same squaring, adding and subtracting, in double
	 * arithmetic and with no null handling.
	 */
	public static class SquareSumBindingDouble extends AAggregationBinding {

		protected final IPositionalReader input;
		protected final IArrayWriter output;

		protected SquareSumBindingDouble(
				final IPositionalReader input,
				final IArrayWriter output) {
			this.input = input;
			this.output = output;
		}

		@Override
		public void copy(final int from, final int to) {
			final double in = this.input.readDouble(from);
			this.output.writeDouble(to, in * in);
		}

		@Override
		public void aggregate(final int from, final int to) {
			final double in = this.input.readDouble(from);
			this.output.addDouble(to, in * in);
		}

		@Override
		public void disaggregate(final int from, final int to) {
			final double in = this.input.readDouble(from);
			// Floating-point rounding means that adding x² and then subtracting it may not give
			// back the earlier sum bit for bit.
			this.output.addDouble(to, -in * in);
		}
	}

	/**
	 * Float version of the binding. A square above the float range becomes Infinity; 1e20f squared
	 * is 1e40, for example.
	 */
	public static class SquareSumBindingFloat extends AAggregationBinding {

		protected final IPositionalReader input;
		protected final IArrayWriter output;

		protected SquareSumBindingFloat(
				final IPositionalReader input,
				final IArrayWriter output) {
			this.input = input;
			this.output = output;
		}

		@Override
		public void copy(final int from, final int to) {
			final float in = this.input.readFloat(from);
			this.output.writeFloat(to, in * in);
		}

		@Override
		public void aggregate(final int from, final int to) {
			final float in = this.input.readFloat(from);
			// The accumulation stays in float precision, so small squares added to a large running
			// sum can be lost to rounding.
			this.output.addFloat(to, in * in);
		}

		@Override
		public void disaggregate(final int from, final int to) {
			final float in = this.input.readFloat(from);
			this.output.addFloat(to, -in * in);
		}
	}

	/**
	 * Nullable double binding. A null row writes null on copy and is skipped on aggregate and
	 * disaggregate, as in the nullable long binding.
	 */
	public static class SquareSumBindingDoubleNullable
			extends
			AAggregationBinding {

		protected final IPositionalReader input;
		protected final IArrayWriter output;

		protected SquareSumBindingDoubleNullable(
				final IPositionalReader input,
				final IArrayWriter output) {
			this.input = input;
			this.output = output;
		}

		@Override
		public void copy(final int from, final int to) {
			// This binding also serves object sources, which getAggregatedType maps to a nullable
			// double result, so each such row is checked for null before readDouble.
			if (this.input.isNull(from)) {
				this.output.write(to, null);
			} else {
				final double in = this.input.readDouble(from);
				this.output.writeDouble(to, in * in);
			}
		}

		@Override
		public void aggregate(final int from, final int to) {
			if (!this.input.isNull(from)) {
				final double in = this.input.readDouble(from);
				this.output.addDouble(to, in * in);
			}
		}

		@Override
		public void disaggregate(final int from, final int to) {
			if (!this.input.isNull(from)) {
				final double in = this.input.readDouble(from);
				this.output.addDouble(to, -in * in);
			}
		}
	}

	/**
	 * Nullable float binding. It follows the same null rules as the nullable long and double
	 * bindings, with float arithmetic and its range limits.
	 */
	public static class SquareSumBindingFloatNullable extends
			AAggregationBinding {

		protected final IPositionalReader input;
		protected final IArrayWriter output;

		protected SquareSumBindingFloatNullable(
				final IPositionalReader input,
				final IArrayWriter output) {
			this.input = input;
			this.output = output;
		}

		@Override
		public void copy(final int from, final int to) {
			// Writes null instead of squaring, so a row whose only contributions are nulls ends as
			// null, not 0.
			if (this.input.isNull(from)) {
				this.output.write(to, null);
			} else {
				final float in = this.input.readFloat(from);
				this.output.writeFloat(to, in * in);
			}
		}

		@Override
		public void aggregate(final int from, final int to) {
			if (!this.input.isNull(from)) {
				final float in = this.input.readFloat(from);
				this.output.addFloat(to, in * in);
			}
		}

		@Override
		public void disaggregate(final int from, final int to) {
			// Skips nulls to stay symmetric with aggregate, so a disaggregate only removes a
			// square that an aggregate actually added.
			if (!this.input.isNull(from)) {
				final float in = this.input.readFloat(from);
				this.output.addFloat(to, -in * in);
			}
		}
	}
}
