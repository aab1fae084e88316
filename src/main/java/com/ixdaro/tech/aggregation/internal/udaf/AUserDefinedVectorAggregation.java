package com.ixdaro.tech.aggregation.internal.udaf;

import com.ixdaro.tech.aggregation.api.udaf.IUserDefinedAggregateFunction;
import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.api.function.SerializableFunction;

import java.util.List;
import java.util.stream.IntStream;

/**
 * {@link AUserDefinedAggregation} whose aggregation buffer holds arrays: the bindings acquire the
 * vectors of the buffer at {@link #vectorIndexes} before merging into them.
 */
public abstract class AUserDefinedVectorAggregation extends AUserDefinedAggregation {

	private static final long serialVersionUID = 60000L;

	/** The indexes of the array types in the buffer. */
	protected final int[] vectorIndexes;

	/**
	 * Constructor.
	 *
	 * @param fieldNames The identifiers of the measures.
	 * @param sourceTypes The types of the data stored in the measures.
	 * @param aggFun The parent aggregation function implementation.
	 * @param bufferTypes The types composing the aggregation buffer.
	 * @param terminateFunction The function used to finalize the aggregate value.
	 * @param aggregatedType The type of the aggregates
	 */
	protected AUserDefinedVectorAggregation(
			List<String> fieldNames,
			int[] sourceTypes,
			IUserDefinedAggregateFunction aggFun,
			int[] bufferTypes,
			SerializableFunction<IArrayReader, ?> terminateFunction,
			int aggregatedType) {
		super(fieldNames, sourceTypes, aggFun, bufferTypes, terminateFunction, aggregatedType);
		// Positions of the array types, in increasing order: scalar, array, scalar, array gives
		// {1, 3}. This is computed once here, so later writes into the array returned by
		// getBufferTypes do not update it. equals and hashCode leave it out because it follows
		// from bufferTypes.
		this.vectorIndexes = IntStream.range(0, bufferTypes.length).filter(i -> Types.isArray(bufferTypes[i])).toArray();
	}

}
