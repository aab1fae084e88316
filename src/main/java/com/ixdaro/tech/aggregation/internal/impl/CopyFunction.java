package com.ixdaro.tech.aggregation.internal.impl;

import com.ixdaro.tech.aggregation.api.IAggregation;
import com.ixdaro.tech.aggregation.api.IAggregationBinding;
import com.ixdaro.tech.aggregation.api.IAggregationFunction;
import com.ixdaro.tech.aggregation.api.IGenericAggregationFunction;
import com.ixdaro.tech.aggregation.api.impl.AAggregation;
import com.ixdaro.tech.aggregation.api.impl.AAggregationBinding;
import com.ixdaro.tech.aggregation.api.impl.AAggregationFunction;
import com.ixdaro.tech.aggregation.api.impl.AVectorAggregationBinding;
import com.ixdaro.tech.chunks.api.arrays.IArrayWriter;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.chunks.api.types.ContentType;
import com.ixdaro.tech.chunks.api.types.Types;

import java.util.Collections;

/** Implementation of {@link IAggregationFunction} used for the COPY aggregation function. */
public class CopyFunction extends AAggregationFunction {

	/** UID */
	private static final long serialVersionUID = 60_113L;

	/** The key of the copy function */
	public static final String PLUGIN_KEY = "COPY";
	
	/** The aggregate error message */
	private static final String AGGREGATE_ERROR_MESSAGE = "Cannot aggregate with a copy binding.";

	/** The disaggregate error message */
	private static final String DISAGGREGATE_ERROR_MESSAGE =
		"Cannot disaggregate with a copy binding.";

	/**
	 * Constructor.
	 */
	public CopyFunction() {
		super(PLUGIN_KEY);
	}

	@Override
	public String key() {
		return PLUGIN_KEY;
	}

	@Override
	public int getAggregatedType(int sourceType) {
		// Dictionarized sources are rejected before any other check, so an array that is also
		// dictionarized still fails here.
		if (Types.isDictionarized(sourceType)) {
			throw unsupportedSourceType(sourceType);
		}
		// Array results are always made nullable, so a copied position can hold no vector at all.
		if (Types.isArray(sourceType)) {
			return Types.setNullable(sourceType);
		}
		return sourceType;
	}

	@Override
	public IAggregation createAggregation(String sourceIdentifier, int sourceType) {
		final int aggregatedType = getAggregatedType(sourceType);
		// Any non-primitive aggregated type, including the nullable array type from above, goes to
		// the generic object copy before the primitive switch is reached.
		if (!Types.isPrimitive(aggregatedType)) {
			return new CopyAggregationObject(sourceIdentifier, this, sourceType, aggregatedType);
		}
		switch (ContentType.fromType(aggregatedType)) {
			case LONG:
				return Types.isNullable(aggregatedType)
						? new CopyAggregationLongNullable(sourceIdentifier, this, sourceType)
						: new CopyAggregationLong(sourceIdentifier, this, sourceType);
			case INTEGER:
				return Types.isNullable(aggregatedType)
						? new CopyAggregationIntNullable(sourceIdentifier, this, sourceType)
						: new CopyAggregationInt(sourceIdentifier, this, sourceType);
			case DOUBLE:
				return Types.isNullable(aggregatedType)
						? new CopyAggregationDoubleNullable(sourceIdentifier, this, sourceType)
						: new CopyAggregationDouble(sourceIdentifier, this, sourceType);
			case FLOAT:
				return Types.isNullable(aggregatedType)
						? new CopyAggregationFloatNullable(sourceIdentifier, this, sourceType)
						: new CopyAggregationFloat(sourceIdentifier, this, sourceType);
			// A nullable boolean has no primitive nullable variant here, so it falls back to the
			// object copy, which carries null through write and read.
			case BOOLEAN:
				return Types.isNullable(aggregatedType)
						? new CopyAggregationObject(sourceIdentifier, this, sourceType, aggregatedType)
						: new CopyAggregationBoolean(sourceIdentifier, this, sourceType);
			// Any content type not listed above is copied as an object, so a new primitive type
			// still works, though without a specialised binding.
			default:
				return new CopyAggregationObject(sourceIdentifier, this, sourceType, aggregatedType);
		}
	}

	/**
	 * Conveniently creates a new copy aggregation from the registered copy function.
	 *
	 * @param sourceType source type
	 *
	 * @return a new copy aggregation
	 */
	public static IAggregation createAggregation(int sourceType){
		// Looks the function up through the registry rather than using a new instance, so whatever
		// is registered under COPY decides the result, and the cast fails if that is not an
		// IAggregationFunction.
		final IAggregationFunction fun = (IAggregationFunction) IGenericAggregationFunction.getFunction(CopyFunction.PLUGIN_KEY);
		// The source identifier is always the fixed name "copy", so callers that need a distinct
		// identifier must use the instance method instead.
		return fun.createAggregation(Collections.singletonList("copy"), new int[]{sourceType});
	}

	// Aggregations

	/**
	 * Implementation of {@link IAggregation} for copy of primitive types.
	 */
	protected static class CopyAggregationLong extends AAggregation<CopyFunction> {

		/**
		 * Constructor.
		 *
		 * @param id Unique identifier of the aggregation.
		 * @param aggFun Function of the aggregation.
		 * @param sourceType Type of the value to be aggregated.
		 */
		public CopyAggregationLong(final String id, final CopyFunction aggFun, int sourceType) {
			super(id, aggFun, Types.TYPE_LONG, Types.TYPE_LONG);
			// Validation runs after the super call because Java requires super first; a source
			// type that cannot be copied to long still fails at construction, before any binding
			// is made.
			AggregationUtils.validateCopySourceType(getClass(), sourceType, Types.TYPE_LONG);
		}

		@Override
		public IAggregationBinding bindSource(IPositionalReader source, IArrayWriter destination) {
			return new CopyBindingLong(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(IPositionalReader source, IArrayWriter destination) {
			// Copy never combines values, so aggregates are bound exactly like raw source values
			// and any later aggregate call throws.
			return new CopyBindingLong(source, destination);
		}
	}

	/**
	 * Implementation of {@link IAggregation} for copy of primitive types.
	 */
	protected static class CopyAggregationInt extends AAggregation<CopyFunction> {

		/**
		 * Constructor.
		 *
		 * @param id Unique identifier of the aggregation.
		 * @param aggFun Function of the aggregation.
		 * @param sourceType Type of the value to be aggregated.
		 */
		public CopyAggregationInt(final String id, final CopyFunction aggFun, int sourceType) {
			super(id, aggFun, Types.TYPE_INT, Types.TYPE_INT);
			AggregationUtils.validateCopySourceType(getClass(), sourceType, Types.TYPE_INT);
		}

		@Override
		public IAggregationBinding bindSource(IPositionalReader source, IArrayWriter destination) {
			return new CopyBindingInt(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(IPositionalReader source, IArrayWriter destination) {
			return new CopyBindingInt(source, destination);
		}
	}

	/**
	 * Implementation of {@link IAggregation} for copy of primitive types.
	 */
	protected static class CopyAggregationBoolean extends AAggregation<CopyFunction> {

		/**
		 * Constructor.
		 *
		 * @param id Unique identifier of the aggregation.
		 * @param aggFun Function of the aggregation.
		 * @param sourceType Type of the value to be aggregated.
		 */
		public CopyAggregationBoolean(final String id, final CopyFunction aggFun, int sourceType) {
			super(id, aggFun, Types.TYPE_BOOLEAN, Types.TYPE_BOOLEAN);
			AggregationUtils.validateCopySourceType(getClass(), sourceType, Types.TYPE_BOOLEAN);
		}

		@Override
		public IAggregationBinding bindSource(IPositionalReader source, IArrayWriter destination) {
			return new CopyBindingBoolean(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(IPositionalReader source, IArrayWriter destination) {
			return new CopyBindingBoolean(source, destination);
		}
	}

	/**
	 * Implementation of {@link IAggregation} for copy of nullable primitive types.
	 */
	protected static class CopyAggregationLongNullable extends AAggregation<CopyFunction> {

		/**
		 * Constructor.
		 *
		 * @param id Unique identifier of the aggregation.
		 * @param aggFun Function of the aggregation.
		 * @param sourceType Type of the value to be aggregated.
		 */
		public CopyAggregationLongNullable(final String id, final CopyFunction aggFun, int sourceType) {
			super(id, aggFun, Types.TYPE_LONG_NULLABLE, Types.TYPE_LONG_NULLABLE);
			AggregationUtils.validateCopySourceType(getClass(), sourceType, Types.TYPE_LONG_NULLABLE);
		}

		@Override
		public IAggregationBinding bindSource(IPositionalReader source, IArrayWriter destination) {
			// The long binding alone would read the null marker as a plain value; the decorator
			// checks isNull first and writes a real null instead.
			return new NullableCopyBindingDecorator(new CopyBindingLong(source, destination));
		}

		@Override
		public IAggregationBinding bindAggregates(IPositionalReader source, IArrayWriter destination) {
			return new NullableCopyBindingDecorator(new CopyBindingLong(source, destination));
		}
	}

	/**
	 * Implementation of {@link IAggregation} for copy of nullable primitive types.
	 */
	protected static class CopyAggregationIntNullable extends AAggregation<CopyFunction> {

		/**
		 * Constructor.
		 *
		 * @param id Unique identifier of the aggregation.
		 * @param aggFun Function of the aggregation.
		 * @param sourceType Type of the value to be aggregated.
		 */
		public CopyAggregationIntNullable(final String id, final CopyFunction aggFun, int sourceType) {
			super(id, aggFun, Types.TYPE_INT_NULLABLE, Types.TYPE_INT_NULLABLE);
			AggregationUtils.validateCopySourceType(getClass(), sourceType, Types.TYPE_INT_NULLABLE);
		}

		@Override
		public IAggregationBinding bindSource(IPositionalReader source, IArrayWriter destination) {
			return new NullableCopyBindingDecorator(new CopyBindingInt(source, destination));
		}

		@Override
		public IAggregationBinding bindAggregates(IPositionalReader source, IArrayWriter destination) {
			return new NullableCopyBindingDecorator(new CopyBindingInt(source, destination));
		}
	}

	/**
	 * Implementation of {@link IAggregation} for copy of primitive types.
	 */
	protected static class CopyAggregationDouble extends AAggregation<CopyFunction> {

		/**
		 * Constructor.
		 *
		 * @param id Unique identifier of the aggregation.
		 * @param aggFun Function of the aggregation.
		 * @param sourceType Type of the value to be aggregated.
		 */
		public CopyAggregationDouble(final String id, final CopyFunction aggFun, int sourceType) {
			super(id, aggFun, Types.TYPE_DOUBLE, Types.TYPE_DOUBLE);
			AggregationUtils.validateCopySourceType(getClass(), sourceType, Types.TYPE_DOUBLE);
		}

		@Override
		public IAggregationBinding bindSource(IPositionalReader source, IArrayWriter destination) {
			return new CopyBindingDouble(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(IPositionalReader source, IArrayWriter destination) {
			return new CopyBindingDouble(source, destination);
		}
	}

	/**
	 * Implementation of {@link IAggregation} for copy of primitive types.
	 */
	protected static class CopyAggregationFloat extends AAggregation<CopyFunction> {

		/**
		 * Constructor.
		 *
		 * @param id Unique identifier of the aggregation.
		 * @param aggFun Function of the aggregation.
		 * @param sourceType Type of the value to be aggregated.
		 */
		public CopyAggregationFloat(final String id, final CopyFunction aggFun, int sourceType) {
			super(id, aggFun, Types.TYPE_FLOAT, Types.TYPE_FLOAT);
			AggregationUtils.validateCopySourceType(getClass(), sourceType, Types.TYPE_FLOAT);
		}

		@Override
		public IAggregationBinding bindSource(IPositionalReader source, IArrayWriter destination) {
			return new CopyBindingFloat(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(IPositionalReader source, IArrayWriter destination) {
			return new CopyBindingFloat(source, destination);
		}
	}

	/**
	 * Implementation of {@link IAggregation} for copy of nullable primitive types.
	 */
	protected static class CopyAggregationDoubleNullable extends AAggregation<CopyFunction> {

		/**
		 * Constructor.
		 *
		 * @param id Unique identifier of the aggregation.
		 * @param aggFun Function of the aggregation.
		 * @param sourceType Type of the value to be aggregated.
		 */
		public CopyAggregationDoubleNullable(final String id, final CopyFunction aggFun, int sourceType) {
			super(id, aggFun, Types.TYPE_DOUBLE_NULLABLE, Types.TYPE_DOUBLE_NULLABLE);
			AggregationUtils.validateCopySourceType(getClass(), sourceType, Types.TYPE_DOUBLE_NULLABLE);
		}

		@Override
		public IAggregationBinding bindSource(IPositionalReader source, IArrayWriter destination) {
			return new NullableCopyBindingDecorator(new CopyBindingDouble(source, destination));
		}

		@Override
		public IAggregationBinding bindAggregates(IPositionalReader source, IArrayWriter destination) {
			return new NullableCopyBindingDecorator(new CopyBindingDouble(source, destination));
		}
	}

	/**
	 * Implementation of {@link IAggregation} for copy of nullable primitive types.
	 */
	protected static class CopyAggregationFloatNullable extends AAggregation<CopyFunction> {

		/**
		 * Constructor.
		 *
		 * @param id Unique identifier of the aggregation.
		 * @param aggFun Function of the aggregation.
		 * @param sourceType Type of the value to be aggregated.
		 */
		public CopyAggregationFloatNullable(final String id, final CopyFunction aggFun, int sourceType) {
			super(id, aggFun, Types.TYPE_FLOAT_NULLABLE, Types.TYPE_FLOAT_NULLABLE);
			AggregationUtils.validateCopySourceType(getClass(), sourceType, Types.TYPE_FLOAT_NULLABLE);
		}

		@Override
		public IAggregationBinding bindSource(IPositionalReader source, IArrayWriter destination) {
			return new NullableCopyBindingDecorator(new CopyBindingFloat(source, destination));
		}

		@Override
		public IAggregationBinding bindAggregates(IPositionalReader source, IArrayWriter destination) {
			return new NullableCopyBindingDecorator(new CopyBindingFloat(source, destination));
		}
	}

	/**
	 * Implementation of {@link IAggregation} for copy of other types.
	 */
	protected static class CopyAggregationObject extends AAggregation<CopyFunction> {

		/**
		 * Constructor.
		 *
		 * @param id          Unique identifier of the aggregation.
		 * @param aggFun      Function of the aggregation.
		 * @param sourceType  Type of the value to be aggregated.
		 * @param aggregatedType Final aggregated type.
		 */
		public CopyAggregationObject(final String id, final CopyFunction aggFun, int sourceType, int aggregatedType) {
			// Unlike the primitive variants, the declared source and aggregated types are taken
			// from the caller, so one class serves every fallback type.
			super(id, aggFun, sourceType, aggregatedType);
			AggregationUtils.validateCopySourceType(getClass(), sourceType, aggregatedType);
		}

		@Override
		public IAggregationBinding bindSource(IPositionalReader source, IArrayWriter destination) {
			return new CopyBindingObject(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(IPositionalReader source, IArrayWriter destination) {
			return new CopyBindingObject(source, destination);
		}
	}

	// Bindings

	/**
	 * Nullable copy binding decorator.
	 *
	 */
	protected static class NullableCopyBindingDecorator extends AAggregationBinding {

		/**
		 * Protected constructor.
		 *
		 * @param nonNullableBinding non nullable copy binding
		 */
		protected NullableCopyBindingDecorator(final ACopyBinding nonNullableBinding) {
			this.nonNullableBinding = nonNullableBinding;
		}

		/** Non nullable copy binding */
		protected final ACopyBinding nonNullableBinding;

		/**
		 * Final, so subclasses cannot bypass the null check that must run before the primitive
		 * read.
		 */
		@Override
		public final void copy(int from, int to) {
			// Null is checked on the wrapped binding's reader, so the decorator and the wrapped
			// binding always share one source and one destination.
			if (this.nonNullableBinding.input.isNull(from)) {
				this.nonNullableBinding.output.write(to, null);
			} else {
				this.nonNullableBinding.copy(from, to);
			}
		}
		
		/**
		 * Copy supports only copy; aggregate and disaggregate throw on both the decorator and the
		 * wrapped binding.
		 */
		@Override
		public void aggregate(int from, int to){
			throw new UnsupportedOperationException(AGGREGATE_ERROR_MESSAGE);

		}
		
		@Override
		public void disaggregate(int from, int to){
			throw new UnsupportedOperationException(DISAGGREGATE_ERROR_MESSAGE);

		}
	}

	/**
	 * Abstract class representing a binding for the copy function.
	 *
	 */
	protected abstract static class ACopyBinding extends AAggregationBinding {

		/**
		 * Constructor
		 * 
		 * @param input the input
		 * @param output the output
		 */
		protected ACopyBinding(final IPositionalReader input, final IArrayWriter output) {
			this.input = input;
			this.output = output;
		}

		/** Copy source pointer. */
		protected final IPositionalReader input;

		/** Copy destination pointer. */
		protected final IArrayWriter output;

		/**
		 * Every copy binding throws here, so a copy measure can fill a destination only through
		 * copy calls.
		 */
		@Override
		public void aggregate(int from, int to){
			throw new UnsupportedOperationException(AGGREGATE_ERROR_MESSAGE);

		}
		
		@Override
		public void disaggregate(int from, int to){
			throw new UnsupportedOperationException(DISAGGREGATE_ERROR_MESSAGE);

		}
	}

	/**
	 * Binding for the copy function for ints
	 */
	public static class CopyBindingInt extends ACopyBinding {

		/**
		 * Constructor
		 * 
		 * @param input the input
		 * @param output the output
		 */
		protected CopyBindingInt(final IPositionalReader input, final IArrayWriter output) {
			super(input, output);
		}

		@Override
		public void copy(int from, int to) {
			this.output.writeInt(to, this.input.readInt(from));
		}
	}

	/**
	 * Binding for the copy function for booleans
	 */
	public static class CopyBindingBoolean extends ACopyBinding {

		/**
		 * Constructor
		 * 
		 * @param input the input
		 * @param output the output
		 */
		protected CopyBindingBoolean(final IPositionalReader input, final IArrayWriter output) {
			super(input, output);
		}

		@Override
		public void copy(int from, int to) {
			this.output.writeBoolean(to, this.input.readBoolean(from));
		}
	}

	/**
	 * Binding for the copy function for longs
	 */
	public static class CopyBindingLong extends ACopyBinding {
		/**
		 * Constructor
		 * 
		 * @param input the input
		 * @param output the output
		 */
		protected CopyBindingLong(final IPositionalReader input, final IArrayWriter output) {
			super(input, output);
		}

		@Override
		public void copy(int from, int to) {
			this.output.writeLong(to, this.input.readLong(from));
		}
	}

	/**
	 * Binding for the copy function for floats
	 */
	public static class CopyBindingFloat extends ACopyBinding {
		/**
		 * Constructor
		 * 
		 * @param input the input
		 * @param output the output
		 */
		protected CopyBindingFloat(final IPositionalReader input, final IArrayWriter output) {
			super(input, output);
		}

		@Override
		public void copy(int from, int to) {
			this.output.writeFloat(to, this.input.readFloat(from));
		}
	}

	/**
	 * Binding for the copy function for doubles
	 */
	public static class CopyBindingDouble extends ACopyBinding {
		/**
		 * Constructor
		 * 
		 * @param input the input
		 * @param output the output
		 */
		protected CopyBindingDouble(final IPositionalReader input, final IArrayWriter output) {
			super(input, output);
		}

		@Override
		public void copy(int from, int to) {
			this.output.writeDouble(to, this.input.readDouble(from));
		}
	}

	/**
	 * Binding for the copy function for objects
	 */
	public static class CopyBindingObject extends ACopyBinding {

		/**
		 * Constructor
		 *
		 * @param input  the input
		 * @param output the output
		 */
		protected CopyBindingObject(final IPositionalReader input, final IArrayWriter output) {
			super(input, output);
		}

		@Override
		public void copy(int from, int to) {
			this.output.write(to, this.input.read(from));
		}

	}

	/** Binding for the copy aggregation function for vectors */
	public static class CopyBindingVector extends AVectorAggregationBinding {

		/**
		 * Constructor.
		 *
		 * @param source      Input.
		 * @param destination Output.
		 */
		public CopyBindingVector(IPositionalReader source, IArrayWriter destination) {
			super(source, destination);
		}

		/**
		 * The vector is written as a read-only aggregate, so the destination can hold the same
		 * vector the input gave instead of a fresh mutable one.
		 */
		@Override
		public void doCopy(int from, int to) {
			writeReadOnlyAggregate(to, readInput(from));
		}

		@Override
		protected void doAggregate(int fromPosition, int toPosition) {
			throw new UnsupportedOperationException(AGGREGATE_ERROR_MESSAGE);
		}

		@Override
		protected void doDisaggregate(int fromPosition, int toPosition) {
			throw new UnsupportedOperationException(DISAGGREGATE_ERROR_MESSAGE);
		}
	}
}
