package com.ixdaro.activepivot.copper.private_.builders.agg;

import com.ixdaro.activepivot.copper.api.CopperUserDefinedAggregateFunctionBuilder;
import com.ixdaro.activepivot.copper.api.CopperUserDefinedAggregateFunctionBuilderInterfaces;
import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.chunks.api.arrays.IWritableBuffer;
import com.ixdaro.tech.core.api.function.SerializableBiConsumer;

import jakarta.annotation.Nullable;

/** Builder for a {@link CopperUDAFBuilderToMerge builder}. */
public class InternalCopperUdafBuilderToMerge
    implements CopperUserDefinedAggregateFunctionBuilderInterfaces.CopperUDAFBuilderToMerge<CopperUserDefinedAggregateFunctionBuilder.CopperUserDefinedAggregateFunctionBuilderToAddRemovalSupport> {

  /** Names of the aggregated measures to pass to the {@link IUserDefinedAggregateFunction}. */
  protected final String[] fields;
  /** Types of the buffer of the underlying aggregated values. */
  protected final int[] bufferTypes;
  /** Plugin key of the resulting UDAF (null for no plugin). */
  @Nullable protected final String pluginKey;
  /** Method to add/remove the value in the buffer. */
  protected final SerializableBiConsumer<IArrayReader, IWritableBuffer> contributor;

  /**
   * Create an instance of {@link InternalCopperUdafBuilderToMerge builder}
   * @param fields Names of the underlying measures to pass to the {@link IUserDefinedAggregateFunction}.
   * @param bufferTypes Types of the buffer of the underlying aggregated values.
   * @param pluginKey Plugin key of the resulting UDAF
   * @param contributor Method to add/remove the value in the buffer.
   */
  public InternalCopperUdafBuilderToMerge(
      final String[] fields,
      final int[] bufferTypes,
      @Nullable final String pluginKey,
      final SerializableBiConsumer<IArrayReader, IWritableBuffer> contributor) {
    // The field order differs from the parameter order, but each value is stored in its matching
    // field.
    this.bufferTypes = bufferTypes;
    this.fields = fields;
    this.pluginKey = pluginKey;
    this.contributor = contributor;
  }

  @Override
  public CopperUserDefinedAggregateFunctionBuilder.CopperUserDefinedAggregateFunctionBuilderToAddRemovalSupport merge(
      final SerializableBiConsumer<IArrayReader, IWritableBuffer> merger) {
    // Every stage has now been given, so the next step only chooses how to terminate.
    return new InternalCopperUserDefinedAggregateFunctionBuilderToTerminate(
        fields, bufferTypes, pluginKey, contributor, merger);
  }
}
