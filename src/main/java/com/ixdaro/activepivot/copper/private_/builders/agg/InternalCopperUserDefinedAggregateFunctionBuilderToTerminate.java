package com.ixdaro.activepivot.copper.private_.builders.agg;

import com.ixdaro.activepivot.copper.api.CopperUserDefinedAggregateFunctionBuilder;
import com.ixdaro.tech.aggregation.api.udaf.IUserDefinedAggregateFunction;
import com.ixdaro.tech.aggregation.internal.udaf.SerializableUserDefinedAggregateFunction;
import com.ixdaro.tech.aggregation.internal.udaf.SerializableUserDefinedAggregateFunctionWithRemoval;
import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.chunks.api.arrays.IWritableBuffer;
import com.ixdaro.tech.core.api.function.SerializableBiConsumer;
import com.ixdaro.tech.core.api.function.SerializableFunction;
import jakarta.annotation.Nullable;

/**
 * Last step of the builder of a user-defined aggregate function over store fields: the function
 * cannot remove rows unless {@link #withRemovalSupport} is called.
 */
public class InternalCopperUserDefinedAggregateFunctionBuilderToTerminate
    extends AInternalCopperUserDefinedAggregateFunctionBuilderToTerminate
    implements CopperUserDefinedAggregateFunctionBuilder.CopperUserDefinedAggregateFunctionBuilderToAddRemovalSupport {

  /**
   * The plugin key may be null and is only resolved when a function is created, so each created
   * function without a key gets its own generated key.
   */
  public InternalCopperUserDefinedAggregateFunctionBuilderToTerminate(
      final String[] fields,
      final int[] bufferTypes,
      @Nullable final String pluginKey,
      final SerializableBiConsumer<IArrayReader, IWritableBuffer> contributor,
      final SerializableBiConsumer<IArrayReader, IWritableBuffer> merger) {
    super(fields, bufferTypes, pluginKey, contributor, merger);
  }

  @Override
  protected IUserDefinedAggregateFunction createUdaf(
      final SerializableFunction<IArrayReader, ?> terminateFunction, final int outputType) {
    // This function has no decontributor, so it cannot remove rows.
    return new SerializableUserDefinedAggregateFunction(
        UserDefinedAggregateFunctionBuilderUtil.pluginKeyOrGenerated(pluginKey),
        bufferTypes,
        contributor,
        merger,
        terminateFunction,
        outputType);
  }

  /**
   * Returns a new builder sharing the same fields, buffers and functions. This builder is left
   * unchanged and still creates functions without removal.
   */
  @Override
  public CopperUserDefinedAggregateFunctionBuilder.CopperUserDefinedAggregateFunctionBuilderToTerminate withRemovalSupport(
      final SerializableBiConsumer<IArrayReader, IWritableBuffer> decontributor) {
    return new AInternalCopperUserDefinedAggregateFunctionBuilderToTerminate(
        fields, bufferTypes, pluginKey, contributor, merger) {

      @Override
      protected IUserDefinedAggregateFunction createUdaf(
          final SerializableFunction<IArrayReader, ?> terminateFunction, final int outputType) {
        // The decontributor is captured by this subclass and passed to every function it creates.
        return new SerializableUserDefinedAggregateFunctionWithRemoval(
            UserDefinedAggregateFunctionBuilderUtil.pluginKeyOrGenerated(pluginKey),
            bufferTypes,
            contributor,
            merger,
            decontributor,
            terminateFunction,
            outputType);
      }
    };
  }
}
