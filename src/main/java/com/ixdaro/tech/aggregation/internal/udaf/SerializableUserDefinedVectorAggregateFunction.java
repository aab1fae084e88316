/*
 * A variant of the serializable aggregate function that generateFunction picks when at least one
 * buffer type is an array. It keeps the parent's fields and lambdas but builds an
 * AUserDefinedVectorAggregation. That aggregation's vectorIndexes are handed to both the feed
 * binding and the merge binding, along with the contributor or the merger. withRemovalSupport is
 * not overridden, so it still throws as in the parent. The class's own Serializer writes the same
 * layout as the parent's, but readExternal rebuilds this vector class.
 */
package com.ixdaro.tech.aggregation.internal.udaf;

import com.ixdaro.tech.aggregation.api.IAggregationBinding;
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

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.util.List;

/**
 * Extension of {@link SerializableUserDefinedAggregateFunction} supporting array-like aggregation.
 */
public class SerializableUserDefinedVectorAggregateFunction
		extends SerializableUserDefinedAggregateFunction {

	private static final long serialVersionUID = 60000L;

	/**
	 * Constructor.
	 *
	 * @param key The plugin key of the UDAF
	 * @param bufferTypes The implied data types
	 * @param contributor The function to compute contribution of a tuple.
	 * @param merger The function to compute mergers between aggregation buffers.
	 * @param terminateFunction The function to terminate aggregate computation.
	 * @param outputType The output type of the aggregation
	 */
	public SerializableUserDefinedVectorAggregateFunction(
			String key,
			int[] bufferTypes,
			SerializableBiConsumer<IArrayReader, IWritableBuffer> contributor,
			SerializableBiConsumer<IArrayReader, IWritableBuffer> merger,
			SerializableFunction<IArrayReader, ?> terminateFunction,
			int outputType) {
		// All state lives in the parent; this class changes only how aggregations and serializers
		// are built.
		super(key, bufferTypes, contributor, merger, terminateFunction, outputType);
	}

	@Override
	public IUserDefinedAggregation createAggregation(
			List<String> sourceIdentifiers, int[] sourceTypes) {

		// Building on the vector base class supplies the vectorIndexes field that both bindings
		// below read.
		return new AUserDefinedVectorAggregation(
				sourceIdentifiers,
				sourceTypes,
				SerializableUserDefinedVectorAggregateFunction.this,
				bufferTypes,
				terminateFunction,
				outputType) {

			@Override
			public IAggregationBinding bindSources(IPositionalReader[] sources, IArrayWriter aggregates) {

				// Uses the same cursor over all sources as the parent, plus vectorIndexes, which
				// the scalar feed binding does not take.
				return new UserDefinedVectorAggregationFeedBinding(
						new ColumnsReaderWithCursor(sources),
						(ICompositeColumn) aggregates,
						contributor,
						vectorIndexes);
			}

			@Override
			public IAggregationBinding bindAggregates(IPositionalReader source, IArrayWriter aggregates) {

				// Unlike the scalar merge binding, merging here also receives vectorIndexes; the
				// casts throw a ClassCastException on columns that are not composite.
				return new UserDefinedVectorAggregationBinding(
						(ICompositeReadableColumn) source,
						(ICompositeColumn) aggregates,
						merger,
						vectorIndexes);
			}
		};
	}

	@Override
	public Object writeReplace(ObjectOutput out) throws ObjectStreamException {
		// The parent's Serializer would rebuild the scalar class, so this override returns one
		// that rebuilds the vector class.
		return new Serializer(this);
	}

	/** Custom serializer for {@link SerializableUserDefinedVectorAggregateFunction}. */
	private static class Serializer implements Externalizable {

		/**
		 * Null after the no-argument constructor until readExternal assigns the rebuilt function.
		 */
		SerializableUserDefinedVectorAggregateFunction aggFun;

		/** No-args constructor (required to be {@link Externalizable}). */
		public Serializer() {
			// default constructor
		}

		/**
		 * Constructor.
		 *
		 * @param aggFun Cached aggregation function.
		 */
		Serializer(SerializableUserDefinedVectorAggregateFunction aggFun) {
			this.aggFun = aggFun;
		}

		// Replaces the deserialized serializer with the rebuilt function.
		Object readResolve() throws ObjectStreamException {
			// Returns the vector function rebuilt by readExternal in place of this Serializer.
			return aggFun;
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			SerializableUserDefinedVectorAggregateFunction currentAggFun = aggFun;
			// Uses the same field order as the parent's stream, with no extra lambdas.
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
				// Read in the order writeExternal wrote them: contributor, merger, then terminate
				// function.
				contributor = (SerializableBiConsumer<IArrayReader, IWritableBuffer>) in.readObject();
				merger = (SerializableBiConsumer<IArrayReader, IWritableBuffer>) in.readObject();
				terminateFunction = (SerializableFunction<IArrayReader, ?>) in.readObject();
				// Constructing the vector class here, and not the parent, is what keeps the vector
				// bindings after deserialization.
				aggFun =
						new SerializableUserDefinedVectorAggregateFunction(
								key, bufferTypes, contributor, merger, terminateFunction, aggDataType);
			} catch (ClassNotFoundException e) {
				// A missing lambda class is wrapped in an IxdaRoRuntimeException, as in the
				// parent's serializer.
				throw new IxdaRoRuntimeException("Could not deserialize the requested UDAF", e);
			}
		}
	}
}
