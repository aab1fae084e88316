/*
 * Adds a decontribute lambda to the plain serializable aggregate function, so rows can be removed
 * from an aggregate as well as added. createAggregation gives the source feed binding both the
 * contributor and the decontributor, while merging partial aggregates still uses only the merger.
 * withRemovalSupport returns this same instance instead of throwing. Lombok's equals and hashCode
 * add the decontributor on top of the parent's comparison. The class's own Serializer writes four
 * lambdas, with the decontributor placed between the merger and the terminate function, so its
 * stream layout differs from the parent's.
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

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.util.List;

import lombok.EqualsAndHashCode;

/**
 * Extension of {@link SerializableUserDefinedAggregateFunction} supporting disaggregation.
 */
@EqualsAndHashCode(callSuper = true)
public class SerializableUserDefinedAggregateFunctionWithRemoval
		extends SerializableUserDefinedAggregateFunction {

	/**
	 * The same value that the parent and the vector variant declare.
	 */
	private static final long serialVersionUID = 60000L;

	/**
	 * Behavior for removing a data point from the result.
	 *
	 * @see IUserDefinedAggregateFunction#decontribute(IArrayReader, IWritableBuffer)
	 */
	protected final SerializableBiConsumer<IArrayReader, IWritableBuffer> decontributor;

	/**
	 * Constructor.
	 *
	 * @param pluginKey The plugin key of the UDAF
	 * @param bufferTypes The implied data types
	 * @param decontributor The function to compute disaggregation.
	 * @param aggType The output type of the aggregation
	 */
	public SerializableUserDefinedAggregateFunctionWithRemoval(
			String pluginKey,
			int[] bufferTypes,
			SerializableBiConsumer<IArrayReader, IWritableBuffer> contributor,
			SerializableBiConsumer<IArrayReader, IWritableBuffer> merger,
			SerializableBiConsumer<IArrayReader, IWritableBuffer> decontributor,
			SerializableFunction<IArrayReader, ?> terminateFunction,
			int aggType) {
		// The parent stores the key, the buffer types, three of the lambdas and the output type;
		// only the decontributor is kept in this class.
		super(pluginKey, bufferTypes, contributor, merger, terminateFunction, aggType);
		// Read only by bindSources and the Serializer; the merge binding never receives it.
		this.decontributor = decontributor;
	}

	@Override
	public IUserDefinedAggregation createAggregation(
			List<String> sourceIdentifiers, int[] sourceTypes) {

		// Has the same shape as the parent's aggregation, but records this subclass instance as
		// aggFun, so getAggregationFunction returns the removal-capable function.
		return new AUserDefinedAggregation(
				sourceIdentifiers,
				sourceTypes,
				SerializableUserDefinedAggregateFunctionWithRemoval.this,
				bufferTypes,
				terminateFunction,
				outputType) {

			@Override
			public IAggregationBinding bindSources(IPositionalReader[] sources, IArrayWriter aggregates) {

				// The feed binding receives both the contributor and the decontributor, so a
				// single source binding can add rows and remove them.
				return new UserDefinedAggregationWithRemovalFeedBinding(
						new ColumnsReaderWithCursor(sources),
						(ICompositeColumn) aggregates,
						contributor,
						decontributor);
			}

			@Override
			public IAggregationBinding bindAggregates(IPositionalReader source, IArrayWriter aggregates) {

				// Merging works as in the parent: the decontributor is not passed here, so
				// removals apply to source rows but not to merged aggregates.
				return new UserDefinedAggregationBinding(
						(ICompositeReadableColumn) source, (ICompositeColumn) aggregates, merger);
			}
		};
	}

	@Override
	public IUserDefinedAggregateFunction withRemovalSupport() {
		// This function already supports removal, so no wrapper is built and callers get this same
		// instance.
		return this;
	}

	@Override
	public Object writeReplace(ObjectOutput out) throws ObjectStreamException {
		// Overridden to return this class's Serializer, whose layout includes the decontributor;
		// the parent's Serializer does not write it.
		return new Serializer(this);
	}

	/** Custom serializer for {@link SerializableUserDefinedAggregateFunctionWithRemoval}. */
	private static class Serializer implements Externalizable {

		/**
		 * Null after the no-argument constructor until readExternal assigns the rebuilt function.
		 */
		SerializableUserDefinedAggregateFunctionWithRemoval aggFun;

		/** No-args constructor (required to be {@link Externalizable}). */
		public Serializer() {
			// default constructor
		}

		/**
		 * Constructor.
		 *
		 * @param aggFun Cached aggregation function.
		 */
		Serializer(SerializableUserDefinedAggregateFunctionWithRemoval aggFun) {
			this.aggFun = aggFun;
		}

		// Replaces the deserialized serializer with the rebuilt function.
		Object readResolve() throws ObjectStreamException {
			// Returns the function rebuilt by readExternal in place of this Serializer.
			return aggFun;
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			SerializableUserDefinedAggregateFunctionWithRemoval currentAggFun = aggFun;
			// The layout matches the parent's stream, plus the decontributor written between the
			// merger and the terminate function; readExternal depends on that order.
			out.writeUTF(currentAggFun.key);
			out.writeInt(currentAggFun.bufferTypes.length);
			for (int i = 0; i < currentAggFun.bufferTypes.length; i++) {
				out.writeInt(currentAggFun.bufferTypes[i]);
			}
			out.writeInt(currentAggFun.outputType);
			out.writeObject(currentAggFun.contributor);
			out.writeObject(currentAggFun.merger);
			out.writeObject(currentAggFun.decontributor);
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
			SerializableBiConsumer<IArrayReader, IWritableBuffer> decontributor;
			SerializableFunction<IArrayReader, ?> terminateFunction;
			try {
				contributor = (SerializableBiConsumer<IArrayReader, IWritableBuffer>) in.readObject();
				merger = (SerializableBiConsumer<IArrayReader, IWritableBuffer>) in.readObject();
				// Read in third place to match writeExternal. The merger and the decontributor
				// have the same type, so swapping these two reads would exchange the behaviors
				// without any error.
				decontributor = (SerializableBiConsumer<IArrayReader, IWritableBuffer>) in.readObject();
				terminateFunction = (SerializableFunction<IArrayReader, ?>) in.readObject();
				aggFun =
						new SerializableUserDefinedAggregateFunctionWithRemoval(
								key,
								bufferTypes,
								contributor,
								merger,
								decontributor,
								terminateFunction,
								aggDataType);
			} catch (ClassNotFoundException e) {
				// A missing lambda class is wrapped in an IxdaRoRuntimeException, as in the
				// parent's serializer.
				throw new IxdaRoRuntimeException("Could not deserialize the requested UDAF", e);
			}
		}
	}
}
