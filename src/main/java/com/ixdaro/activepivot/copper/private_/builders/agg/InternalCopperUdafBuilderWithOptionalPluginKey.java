package com.ixdaro.activepivot.copper.private_.builders.agg;

import com.ixdaro.activepivot.copper.api.CopperUserDefinedAggregateFunctionBuilder;
import com.ixdaro.activepivot.copper.api.CopperUserDefinedAggregateFunctionBuilderInterfaces;
import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.chunks.api.arrays.IWritableBuffer;
import com.ixdaro.tech.core.api.function.SerializableBiConsumer;

/** Builder for a {@link CopperUDAFBuilderWithOptionalPluginKey builder}. */
public class InternalCopperUdafBuilderWithOptionalPluginKey
    implements CopperUserDefinedAggregateFunctionBuilderInterfaces.CopperUDAFBuilderWithOptionalPluginKey<CopperUserDefinedAggregateFunctionBuilder.CopperUserDefinedAggregateFunctionBuilderToAddRemovalSupport> {

  /** Names of the aggregated measures to pass to the {@link IUserDefinedAggregateFunction}. */
  protected final String[] fields;
  /** Types of the buffer of the underlying aggregated values. */
  protected final int[] bufferTypes;

  /**
   * Create an instance of {@link InternalCopperUdafBuilderWithOptionalPluginKey intermediary
   * builder}
   *
   * @param fields Names of the underlying measures to pass to the {@link
   *     IUserDefinedAggregateFunction}.
   * @param bufferTypes Types of the buffer of the underlying aggregated values.
   */
  public InternalCopperUdafBuilderWithOptionalPluginKey(
      final String[] fields, final int[] bufferTypes) {
    this.fields = fields;
    this.bufferTypes = bufferTypes;
  }

  @Override
  public CopperUserDefinedAggregateFunctionBuilderInterfaces.CopperUDAFBuilderToMerge<CopperUserDefinedAggregateFunctionBuilder.CopperUserDefinedAggregateFunctionBuilderToAddRemovalSupport>
  contribute(
      final SerializableBiConsumer<IArrayReader, IWritableBuffer> contributor) {
    // Skipping pluginKey means contributing with a null plugin key.
    return new InternalCopperUdafBuilderToContribute(fields, bufferTypes, null)
        .contribute(contributor);
  }

  @Override
  public CopperUserDefinedAggregateFunctionBuilderInterfaces.CopperUDAFBuilderToContribute<CopperUserDefinedAggregateFunctionBuilder.CopperUserDefinedAggregateFunctionBuilderToAddRemovalSupport>
  pluginKey(final String pluginKey) {
    // The plugin key is stored as given, with no check on its value here.
    return new InternalCopperUdafBuilderToContribute(fields, bufferTypes, pluginKey);
  }
}
