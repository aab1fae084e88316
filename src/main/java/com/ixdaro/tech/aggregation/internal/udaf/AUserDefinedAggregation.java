package com.ixdaro.tech.aggregation.internal.udaf;

import com.ixdaro.tech.aggregation.api.udaf.IUserDefinedAggregateFunction;
import com.ixdaro.tech.aggregation.api.udaf.IUserDefinedAggregation;
import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.chunks.api.arrays.IWritableBuffer;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.api.function.SerializableBiConsumer;
import com.ixdaro.tech.core.api.function.SerializableFunction;

import jakarta.annotation.Nullable;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntSupplier;
import java.util.stream.IntStream;

/**
 * Generic implementation of {@link IUserDefinedAggregation}.
 */
public abstract class AUserDefinedAggregation
    implements IUserDefinedAggregation, Serializable {

	/**
	 * Generates unique IDs for UDAFs. This ID is not uniquely determined based on the underlying buffer,
	 * but when the same buffer is passed twice to {@link #generateFunction(SerializableBiConsumer,
	 * SerializableBiConsumer, SerializableFunction, int[], int, String)} it will end up with two different
	 * IDs.
	 */
	protected static final IntSupplier ID_GENERATOR;

	static {
		// The counter is shared by every subclass and never reset, so generated keys are unique
		// only within one JVM run; the first generated key ends in #1 because incrementAndGet runs
		// before the value is read.
		AtomicInteger integer = new AtomicInteger();
		ID_GENERATOR = () -> integer.incrementAndGet();
	}

	/** Identifiers of the aggregation's source fields. */
	protected final transient List<String> fieldNames;

	/** The parent aggregation function implementation. */
	protected final IUserDefinedAggregateFunction aggFun;

	/** Aggregates data type. */
	protected final int aggregatedType;

	/** Aggregation buffer types. */
	protected final int[] bufferTypes;

	/** The source types for this aggregation. */
	protected final int[] sourceTypes;

	/**
	 * Functional interface that converts the aggregates buffer into the resulting aggregate value.
	 */
	protected final SerializableFunction<IArrayReader, ?> terminateFunction;

	/**
	 * Constructor.
	 *
	 * @param fieldNames The identifiers of the measures.
	 * @param sourceTypes The types of the data stored in the measures.
	 * @param aggFun The parent aggregation function implementation.
	 * @param terminateFunction The function used to finalize the aggregate value.
	 * @param aggregatedType The type of the aggregates
	 */
	protected AUserDefinedAggregation(
			List<String> fieldNames,
			int[] sourceTypes,
			IUserDefinedAggregateFunction aggFun,
			int[] bufferTypes,
			SerializableFunction<IArrayReader, ?> terminateFunction,
			int aggregatedType) {
		// The arrays and list are stored without copying, so later changes by the caller show
		// through the getters and alter equals and hashCode.
		this.fieldNames = fieldNames;
		this.sourceTypes = sourceTypes;
		this.aggFun = aggFun;
		this.bufferTypes = bufferTypes;
		this.terminateFunction = terminateFunction;
		this.aggregatedType = aggregatedType;
	}

	@Override
	public SerializableFunction<IArrayReader, ?> getTerminateFunction() {
		return terminateFunction;
	}

	@Override
	public List<String> getSourceIdentifiers() {
		return fieldNames;
	}

	@Override
	public IUserDefinedAggregateFunction getAggregationFunction() {
		return aggFun;
	}

	@Override
	public int[] getBufferTypes() {
		// The returned array is the stored one; writing into it changes this aggregation's buffer
		// layout.
		return bufferTypes;
	}

	@Override
	public int[] getSourceTypes() {
		return sourceTypes;
	}

	@Override
	public int getAggregatedDataType() {
		return aggregatedType;
	}

	/**
	 * Serialization goes through UdafAggregationSerializer, so fieldNames being transient does not
	 * by itself lose the source identifiers.
	 */
	@Override
	public Object writeReplace() throws ObjectStreamException {
		return new UdafAggregationSerializer(this);
	}

	/**
	 * Generates a new UDAF function from the provided lambdas. A vector function is created when one
	 * of the buffer types is an array.
	 *
	 * @param contributor The behavior for adding a new data point to the aggregate.
	 * @param merger The behavior for merging an aggregate into another one.
	 * @param terminateFunction The function used to finalize the aggregate value.
	 * @param bufferTypes The types composing the aggregation buffer
	 * @param aggType The type of the result of the aggregate
	 * @param key The unique identifier for this UDAF, if none is provided a unique identifier will be
	 *     generated automatically.
	 * @return A UDAF implementation ready to use
	 */
	public static IUserDefinedAggregateFunction generateFunction(
			SerializableBiConsumer<IArrayReader, IWritableBuffer> contributor,
			SerializableBiConsumer<IArrayReader, IWritableBuffer> merger,
			SerializableFunction<IArrayReader, ?> terminateFunction,
			int[] bufferTypes,
			int aggType,
			@Nullable String key) {
		// A caller-supplied key is used as is, even if another UDAF already uses it; only a null
		// key draws a fresh generated number, so calling twice with null and the same lambdas
		// yields two distinct keys.
		final String pluginKey = null != key ? key : "UserDefinedAggregationFunction#" + ID_GENERATOR.getAsInt();
		// One array buffer type is enough to switch to the vector implementation; an empty
		// bufferTypes array matches nothing and gives the scalar function.
		if (IntStream.of(bufferTypes).anyMatch(Types::isArray)) {
			return new SerializableUserDefinedVectorAggregateFunction(
					pluginKey, bufferTypes, contributor, merger, terminateFunction, aggType);
		} else {
			return new SerializableUserDefinedAggregateFunction(
					pluginKey, bufferTypes, contributor, merger, terminateFunction, aggType);
		}
	}

	/**
	 * Generates a new UDAF function with removal support from the provided lambdas. A vector function
	 * is created when one of the buffer types is an array.
	 *
	 * @param contributor The behavior for adding a new data point to the aggregate.
	 * @param merger The behavior for merging an aggregate into another one.
	 * @param decontributor The behavior for removing a data point from the result.
	 * @param terminateFunction The function used to finalize the aggregate value.
	 * @param bufferTypes The types composing the aggregation buffer
	 * @param aggType The type of the result of the aggregate
	 * @param key The unique identifier for this UDAF, if none is provided a unique identifier will be
	 *     generated automatically.
	 * @return A UDAF implementation ready to use
	 */
	public static IUserDefinedAggregateFunction generateFunctionWithRemovalSupport(
			SerializableBiConsumer<IArrayReader, IWritableBuffer> contributor,
			SerializableBiConsumer<IArrayReader, IWritableBuffer> merger,
			SerializableBiConsumer<IArrayReader, IWritableBuffer> decontributor,
			SerializableFunction<IArrayReader, ?> terminateFunction,
			int[] bufferTypes,
			int aggType,
			@Nullable String key) {
		// Same key rule as generateFunction: an explicit key wins, and null consumes one number
		// from the shared counter.
		final String pluginKey = null != key ? key : "UserDefinedAggregationFunction#" + ID_GENERATOR.getAsInt();
		// The array check decides between the vector and scalar removal variants exactly as in
		// generateFunction.
		if (IntStream.of(bufferTypes).anyMatch(Types::isArray)) {
			return new SerializableUserDefinedVectorAggregateFunctionWithRemoval(
					pluginKey,
					bufferTypes,
					contributor,
					merger,
					decontributor,
					terminateFunction,
					aggType);
		} else {
			return new SerializableUserDefinedAggregateFunctionWithRemoval(
					pluginKey, bufferTypes, contributor, merger, decontributor, terminateFunction, aggType);
		}
	}

	@Override
	public String toString() {
		return "AUserDefinedAggregation ["
				+ "fieldNames="
				+ fieldNames
				+ ", aggFun="
				+ aggFun
				+ ", aggregatedType="
				+ aggregatedType
				+ ", bufferTypes="
				+ Arrays.toString(bufferTypes)
				+ ", sourceTypes="
				+ Arrays.toString(sourceTypes)
				+ ", terminateFunction="
				+ terminateFunction
				+ "]";
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		AUserDefinedAggregation that = (AUserDefinedAggregation) o;
		// terminateFunction is left out here and in hashCode, so instances whose terminate lambdas
		// differ may still be equal.
		return aggregatedType == that.aggregatedType
				&& fieldNames.equals(that.fieldNames)
				&& aggFun.equals(that.aggFun)
				&& Arrays.equals(bufferTypes, that.bufferTypes)
				&& Arrays.equals(sourceTypes, that.sourceTypes);
	}

	@Override
	public int hashCode() {
		int prime = 31;
		int result = 1;
		// Mixing Objects.hash with the array hashes keeps the arrays compared by content; hashing
		// the arrays through Objects.hash would use identity hashes.
		result = prime * result + Objects.hash(fieldNames, aggFun, aggregatedType);
		result = prime * result + Arrays.hashCode(bufferTypes);
		result = prime * result + Arrays.hashCode(sourceTypes);
		return result;
	}
}
