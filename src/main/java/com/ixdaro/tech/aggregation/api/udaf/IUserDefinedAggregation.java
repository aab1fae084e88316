package com.ixdaro.tech.aggregation.api.udaf;

import com.ixdaro.tech.aggregation.api.IMultiSourceAggregation;
import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.core.api.function.SerializableFunction;

/**
 * The generic aggregation for {@link IUserDefinedAggregateFunction}.
 * Aggregates are held in buffers of the given types and turned into final values by the terminate function.
 */
public interface IUserDefinedAggregation extends IMultiSourceAggregation {

	/**
	 * One entry per buffer slot; array types get vector allocation settings in the composite
	 * column.
	 */
	int[] getBufferTypes();

	/**
	 * Turns a filled buffer into the value exposed to readers.
	 */
	SerializableFunction<IArrayReader, ?> getTerminateFunction();
}
