package com.ixdaro.activepivot.copper.private_.builders.agg;

import com.ixdaro.activepivot.copper.api.CopperUserDefinedAggregateFunctionBuilder;
import com.ixdaro.activepivot.copper.api.CopperUserDefinedAggregateFunctionBuilderInterfaces;
import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.chunks.api.arrays.IWritableBuffer;
import com.ixdaro.tech.core.api.function.SerializableBiConsumer;

import jakarta.annotation.Nullable;

/** Builder for a {@link CopperUDAFBuilderToContribute builder}. */
public class InternalCopperUdafBuilderToContribute
    implements CopperUserDefinedAggregateFunctionBuilderInterfaces.CopperUDAFBuilderToContribute<CopperUserDefinedAggregateFunctionBuilder.CopperUserDefinedAggregateFunctionBuilderToAddRemovalSupport> {

  /** Names of the underlying measures to pass to the {@link IUserDefinedAggregateFunction}. */
  protected final String[] fields;
  /** Types of the buffer of the underlying aggregated values. */
  protected final int[] bufferTypes;
  /** Plugin key of the resulting UDAF (null for no plugin). */
  @Nullable
  protected final String pluginKey;

  /**
   * Create an instance of {@link InternalCopperUdafBuilderToContribute builder}
   * @param fields Names of the underlying measures to pass to the {@link IUserDefinedAggregateFunction}.
   * @param bufferTypes Types of the buffer of the underlying aggregated values.
   * @param pluginKey Plugin key of the resulting UDAF
   */
  public InternalCopperUdafBuilderToContribute(final String[] fields, final int[] bufferTypes, @Nullable final String pluginKey) {
    // The arrays are stored as given and shared along the builder chain, so changing them later
    // affects the UDAF that is built.
    this.fields = fields;
    this.bufferTypes = bufferTypes;
    this.pluginKey = pluginKey;
  }

  @Override
  public CopperUserDefinedAggregateFunctionBuilderInterfaces.CopperUDAFBuilderToMerge<CopperUserDefinedAggregateFunctionBuilder.CopperUserDefinedAggregateFunctionBuilderToAddRemovalSupport> contribute(
      final SerializableBiConsumer<IArrayReader, IWritableBuffer> contributor) {
    // Each step returns a new builder carrying all earlier choices, so a builder can branch into
    // several chains.
    return new InternalCopperUdafBuilderToMerge(fields, bufferTypes, pluginKey, contributor);
  }
}
