/*
 * Wraps a contribute lambda, a merge lambda and a terminate lambda under a plugin key as an
 * aggregate function. Its createAggregation builds an AUserDefinedAggregation that carries those
 * lambdas. Source rows go through bindSources into a feed binding that applies the contributor.
 * Partial aggregates go through bindAggregates into a binding that applies the merger, and the
 * terminate function travels with the aggregation. The nested Serializer writes the fields in a
 * fixed order, readExternal rebuilds the function from that same order, and readResolve returns
 * the rebuilt function.
 */
package com.ixdaro.tech.aggregation.internal.udaf;

import com.ixdaro.tech.aggregation.api.IAggregationBinding;
import com.ixdaro.tech.aggregation.api.udaf.IUserDefinedAggregateFunction;
import com.ixdaro.tech.aggregation.api.udaf.IUserDefinedAggregation;
import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.chunks.api.arrays.IArrayWriter;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.chunks.api.arrays.IWritableBuffer;
import com.ixdaro.tech.chunks.internal.column.ICompositeColumn;
import com.ixdaro.tech.chunks.internal.column.ICompositeReadableColumn;
import com.ixdaro.tech.chunks.internal.impl.ColumnsReaderWithCursor;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.function.SerializableBiConsumer;
import com.ixdaro.tech.core.api.function.SerializableFunction;
import com.ixdaro.tech.core.api.registry.impl.PluginValue;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.util.List;

/**
 * Generic implementation of {@link IUserDefinedAggregateFunction}, built from serializable lambdas.
 */
public class SerializableUserDefinedAggregateFunction extends PluginValue
		implements IUserDefinedAggregateFunction {
	/**
	 * The three sibling classes in this package declare this same value.
	 */
	private static final long serialVersionUID = 60000L;
	/** The key of this UDAF. */
	protected final String key;

	/** Aggregation buffer types. */
	protected final int[] bufferTypes;

	/** The output type of the aggregation. */
	protected final int outputType;

	/**
	 * Behavior for contributing a new data point to the aggregate.
	 *
	 * @see IUserDefinedAggregateFunction#contribute(IArrayReader, IWritableBuffer)
	 */
	protected final SerializableBiConsumer<IArrayReader, IWritableBuffer> contributor;

	/**
	 * Behavior for contributing a new aggregate to the current aggregate.
	 *
	 * @see IUserDefinedAggregateFunction#merge(IArrayReader, IWritableBuffer)
	 */
	protected final SerializableBiConsumer<IArrayReader, IWritableBuffer> merger;

	/** Finalizes the aggregates buffer. */
	protected final SerializableFunction<IArrayReader, ?> terminateFunction;

	/**
	 * Constructor.
	 *
	 * @param key The plugin key of the UDAF
	 * @param bufferTypes The implied data types
	 * @param outputType The output type
	 */
	public SerializableUserDefinedAggregateFunction(
			String key,
			int[] bufferTypes,
			SerializableBiConsumer<IArrayReader, IWritableBuffer> contributor,
			SerializableBiConsumer<IArrayReader, IWritableBuffer> merger,
			SerializableFunction<IArrayReader, ?> terminateFunction,
			int outputType) {
		this.key = key;
		// The array is stored as given and not copied, so a caller that later changes it changes
		// this function's buffer layout too.
		this.bufferTypes = bufferTypes;
		this.outputType = outputType;
		this.contributor = contributor;
		this.merger = merger;
		this.terminateFunction = terminateFunction;
	}

	@Override
	public int getAggregatedType(int[] sourceTypes) {
		// sourceTypes is ignored: the result type is fixed at construction, whatever the inputs
		// are.
		return outputType;
	}

	@Override
	public IUserDefinedAggregation createAggregation(
			List<String> sourceIdentifiers, int[] sourceTypes) {

		// The anonymous subclass records this function as aggFun, which getAggregationFunction
		// returns and aggregation equality compares. The bindings below use the lambdas of this
		// outer instance.
		return new AUserDefinedAggregation(
				sourceIdentifiers,
				sourceTypes,
				SerializableUserDefinedAggregateFunction.this,
				bufferTypes,
				terminateFunction,
				outputType) {

			@Override
			public IAggregationBinding bindSources(IPositionalReader[] sources, IArrayWriter aggregates) {

				// All source readers are wrapped in a single ColumnsReaderWithCursor and handed to
				// the feed binding together with the contributor. If the writer is not an
				// ICompositeColumn, the cast throws a ClassCastException.
				return new UserDefinedAggregationFeedBinding(
						new ColumnsReaderWithCursor(sources),
						(ICompositeColumn) aggregates,
						contributor);
			}

			@Override
			public IAggregationBinding bindAggregates(IPositionalReader source, IArrayWriter aggregates) {

				// Merging partial aggregates uses only the merger. Both the reader and the writer
				// must be composite columns, or the casts throw a ClassCastException.
				return new UserDefinedAggregationBinding(
						(ICompositeReadableColumn) source, (ICompositeColumn) aggregates, merger);
			}
		};
	}

	@Override
	public int getAggregatedDataType() {
		// Returns the same value as getAggregatedType, so the two never disagree.
		return outputType;
	}

	@Override
	public String description() {
		// The key also serves as the description, so a generated key such as
		// UserDefinedAggregationFunction#3 is the text that appears.
		return key;
	}

	@Override
	public String key() {
		return key;
	}

	@Override
	public IUserDefinedAggregateFunction withRemovalSupport() {
		// This class holds no decontributor, so asking it for removal support always throws; the
		// WithRemoval subclass overrides this to return itself.
		throw new IxdaRoRuntimeException(
				"This User-defined aggregate function is not compatible with aggregate providers requiring"
						+ " disaggregation operations. Please add the description of your disaggregation"
						+ " operation, or use the JustInTime aggregate provider.");
	}

	@Override
	public boolean equals(Object o) {
		// Defers to PluginValue; the lambdas and buffer types are not compared here.
		return super.equals(o);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	public Object writeReplace(ObjectOutput out) throws ObjectStreamException {
		// Returns a Serializer that holds this instance, in place of the instance itself.
		return new Serializer(this);
	}

	/** Custom serializer for {@link SerializableUserDefinedAggregateFunction}. */
	private static class Serializer implements Externalizable {

		/**
		 * Set by the one-argument constructor before writing, or by readExternal when reading. It
		 * stays null after the no-argument constructor until readExternal runs.
		 */
		SerializableUserDefinedAggregateFunction aggFun;

		/** No-args constructor (required to be {@link Externalizable}). */
		public Serializer() {
			super();
		}

		/**
		 * Constructor.
		 *
		 * @param aggFun Cached aggregation function.
		 */
		Serializer(SerializableUserDefinedAggregateFunction aggFun) {
			super();
			this.aggFun = aggFun;
		}

		// Replaces the deserialized serializer with the rebuilt function.
		Object readResolve() throws ObjectStreamException {
			// Once readExternal has run, this returns the function rebuilt from the stream in
			// place of the Serializer.
			return aggFun;
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			SerializableUserDefinedAggregateFunction currentAggFun = aggFun;
			// The stream layout is: the key as UTF, the buffer type count, each buffer type, the
			// output type, then the contributor, the merger and the terminate function as objects.
			// readExternal must read them in exactly this order.
			out.writeUTF(currentAggFun.key);
			out.writeInt(currentAggFun.bufferTypes.length);
			for (int i = 0; i < currentAggFun.bufferTypes.length; i++) {
				out.writeInt(currentAggFun.bufferTypes[i]);
			}
			out.writeInt(currentAggFun.outputType);
			out.writeObject(currentAggFun.contributor);
			out.writeObject(currentAggFun.merger);
			out.writeObject(currentAggFun.terminateFunction);
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {

			// Reads back field by field in the order writeExternal wrote them. For example, two
			// buffer types were written as the count 2 followed by two ints, and they come back as
			// a two-element array.
			String key = in.readUTF();
			int bufferSize = in.readInt();
			int[] bufferTypes = new int[bufferSize];
			for (int i = 0; i < bufferSize; i++) {
				bufferTypes[i] = in.readInt();
			}
			int aggDataType = in.readInt();
			SerializableBiConsumer<IArrayReader, IWritableBuffer> contributor;
			SerializableBiConsumer<IArrayReader, IWritableBuffer> merger;
			SerializableFunction<IArrayReader, ?> terminateFunction;
			try {
				// These casts are unchecked, so a stream holding objects of another type fails
				// here or later with a ClassCastException.
				contributor = (SerializableBiConsumer<IArrayReader, IWritableBuffer>) in.readObject();
				merger = (SerializableBiConsumer<IArrayReader, IWritableBuffer>) in.readObject();
				terminateFunction = (SerializableFunction<IArrayReader, ?>) in.readObject();
				aggFun =
						new SerializableUserDefinedAggregateFunction(
								key, bufferTypes, contributor, merger, terminateFunction, aggDataType);
			} catch (ClassNotFoundException e) {
				// A missing lambda class surfaces as an IxdaRoRuntimeException wrapping the
				// ClassNotFoundException, even though the method also declares that checked
				// exception.
				throw new IxdaRoRuntimeException("Could not deserialize the requested UDAF", e);
			}
		}
	}
}
