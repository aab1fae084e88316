package com.ixdaro.tech.aggregation.internal.impl;

import com.ixdaro.tech.aggregation.api.IAggregation;
import com.ixdaro.tech.aggregation.api.IAggregationBinding;
import com.ixdaro.tech.aggregation.api.IAggregationFunction;
import com.ixdaro.tech.aggregation.api.impl.AAggregation;
import com.ixdaro.tech.aggregation.api.impl.AAggregationBinding;
import com.ixdaro.tech.aggregation.api.impl.AAggregationFunction;
import com.ixdaro.tech.chunks.api.arrays.IArrayWriter;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.chunks.api.types.ContentType;
import com.ixdaro.tech.chunks.api.types.Types;

/**
 * The gross sum: the sum of the absolute values, so that opposite values do not cancel out.
 *
 * <p>The numeric scalar types are supported and keep their type; {@link ContentType#OBJECT}
 * sources are summed as nullable doubles. Null values are ignored. The partial gross sums are
 * non-negative, so they are combined by a plain sum.
 */
public class GrossSumFunction extends AAggregationFunction {

	private static final long serialVersionUID = 60113L;

	/** The key of the function. */
	public static final String PLUGIN_KEY = IAggregationFunction.GROSS_SUM_FUNCTION_PLUGIN_KEY;

	/** Constructor. */
	public GrossSumFunction() {
		super(PLUGIN_KEY);
	}

	@Override
	public String key() {
		return PLUGIN_KEY;
	}

	@Override
	public int getAggregatedType(final int sourceType) {
		// Dictionarized sources are rejected whatever their content type.
		if (Types.isDictionarized(sourceType)) {
			throw unsupportedSourceType(sourceType);
		}
		switch (ContentType.fromType(sourceType)) {
			case INTEGER:
			case LONG:
			case FLOAT:
			case DOUBLE:
				// The numeric types keep their width, so an int source gives int sums and a float
				// source gives float sums.
				return sourceType;
			case OBJECT:
				// OBJECT sources get a nullable double aggregate, which the binding reads and
				// writes through its double branch.
				return Types.TYPE_DOUBLE_NULLABLE;
			default:
				throw unsupportedSourceType(sourceType);
		}
	}

	@Override
	public IAggregation createAggregation(final String sourceIdentifier, final int sourceType) {
		return new GrossSumAggregation(sourceIdentifier, this, sourceType, getAggregatedType(sourceType));
	}

	/** The gross sum of the source values, and the sum of the partial gross sums. */
	protected static class GrossSumAggregation extends AAggregation<GrossSumFunction> {

		private static final long serialVersionUID = 60113L;

		/**
		 * Constructor.
		 *
		 * @param id the source identifier
		 * @param aggFun the function
		 * @param sourceType the type of the source
		 * @param aggregatedType the type of the aggregates
		 */
		public GrossSumAggregation(
				final String id,
				final GrossSumFunction aggFun,
				final int sourceType,
				final int aggregatedType) {
			super(id, aggFun, sourceType, aggregatedType);
		}

		@Override
		public IAggregationBinding bindSource(final IPositionalReader source, final IArrayWriter destination) {
			// The switch follows the aggregated type, not the source type, so an OBJECT source is
			// read with readDouble.
			return new GrossSumBinding(ContentType.fromType(getAggregatedDataType()), source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(final IPositionalReader source, final IArrayWriter destination) {
			// The partial gross sums are non-negative: their absolute values are themselves.
			return new GrossSumBinding(ContentType.fromType(getAggregatedDataType()), source, destination);
		}
	}

	/** Adds the absolute values of the source to the aggregates, ignoring nulls. */
	protected static class GrossSumBinding extends AAggregationBinding {

		/** The content type of the aggregates. */
		protected final ContentType type;

		/** The source values. */
		protected final IPositionalReader input;

		/** The aggregates. */
		protected final IArrayWriter output;

		/**
		 * Constructor.
		 *
		 * @param type the content type of the aggregates
		 * @param input the source values
		 * @param output the aggregates
		 */
		protected GrossSumBinding(final ContentType type, final IPositionalReader input, final IArrayWriter output) {
			this.type = type;
			this.input = input;
			this.output = output;
		}

		@Override
		public void copy(final int from, final int to) {
			// A null source writes a null aggregate rather than 0. Otherwise the stored value is
			// the absolute one, for example -5 is copied as 5.
			if (this.input.isNull(from)) {
				this.output.write(to, null);
				return;
			}
			switch (this.type) {
				case INTEGER -> this.output.writeInt(to, Math.abs(this.input.readInt(from)));
				case LONG -> this.output.writeLong(to, Math.abs(this.input.readLong(from)));
				case FLOAT -> this.output.writeFloat(to, Math.abs(this.input.readFloat(from)));
				// DOUBLE is the only other type getAggregatedType returns, so this branch covers
				// both DOUBLE and OBJECT sources.
				default -> this.output.writeDouble(to, Math.abs(this.input.readDouble(from)));
			}
		}

		@Override
		public void aggregate(final int from, final int to) {
			add(from, to, false);
		}

		@Override
		public void disaggregate(final int from, final int to) {
			add(from, to, true);
		}

		/**
		 * Adds the absolute value of a source value to an aggregate, or removes it.
		 *
		 * @param from the source row
		 * @param to the aggregate row
		 * @param remove whether the value is removed
		 */
		protected void add(final int from, final int to, final boolean remove) {
			// Nulls leave the aggregate unchanged both when adding and when removing, mirroring
			// the null check in copy.
			if (this.input.isNull(from)) {
				return;
			}
			switch (this.type) {
				case INTEGER -> {
					final int value = Math.abs(this.input.readInt(from));
					// A removal subtracts the absolute value. For example, after -3 and 5 the
					// aggregate is 8, and removing -3 leaves 5.
					this.output.addInt(to, remove ? -value : value);
				}
				case LONG -> {
					final long value = Math.abs(this.input.readLong(from));
					this.output.addLong(to, remove ? -value : value);
				}
				case FLOAT -> {
					final float value = Math.abs(this.input.readFloat(from));
					this.output.addFloat(to, remove ? -value : value);
				}
				default -> {
					final double value = Math.abs(this.input.readDouble(from));
					this.output.addDouble(to, remove ? -value : value);
				}
			}
		}
	}
}
