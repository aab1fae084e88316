package com.ixdaro.activepivot.copper.api;

import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.chunks.api.arrays.IWritableBuffer;
import com.ixdaro.tech.core.api.function.SerializableBiConsumer;
import com.ixdaro.tech.core.api.function.SerializableFunction;
import com.ixdaro.tech.core.api.function.SerializableToDoubleFunction;

/**
 * The last steps of the builder of a user-defined aggregate function over store fields.
 */
public interface CopperUserDefinedAggregateFunctionBuilder {

  /** Step computing the value of the measure from the buffers. */
  interface CopperUserDefinedAggregateFunctionBuilderToTerminate {

    /**
     * @param bufferIdx the buffer whose value is the result
     * @return the measure
     */
    CopperMeasure outputFromBuffer(int bufferIdx);

    /**
     * @param terminateFunction computes the result from the buffers
     * @return the measure, of type double
     */
    CopperMeasure outputAsDouble(SerializableToDoubleFunction<IArrayReader> terminateFunction);

    /**
     * @param terminateFunction computes the result from the buffers
     * @param outputType the type of the result (an internal type number)
     * @return the measure
     */
    CopperMeasure output(SerializableFunction<IArrayReader, ?> terminateFunction, int outputType);
  }

  /** Step where the removal of a row from the buffers may be given, before the result. */
  interface CopperUserDefinedAggregateFunctionBuilderToAddRemovalSupport
      extends CopperUserDefinedAggregateFunctionBuilderToTerminate {

    /**
     * Lets the aggregation remove rows, as aggregate providers that keep aggregates up to date
     * require.
     *
     * @param decontributor removes the input values (first argument) from the buffers
     * @return the step computing the result
     */
    CopperUserDefinedAggregateFunctionBuilderToTerminate withRemovalSupport(
        SerializableBiConsumer<IArrayReader, IWritableBuffer> decontributor);
  }
}
