package com.ixdaro.activepivot.copper.private_.builders.agg;

import com.ixdaro.activepivot.copper.api.CopperUserDefinedAggregateFunctionBuilderInterfaces;
import com.ixdaro.activepivot.copper.api.CopperUserDefinedAggregateFunctionOnMeasuresBuilder;
import com.ixdaro.activepivot.core.intf.internal.copper.measure.IInternalCopperMeasure;
import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.chunks.api.arrays.IWritableBuffer;
import com.ixdaro.tech.core.api.function.SerializableBiConsumer;

import java.util.List;

/** Builder for a {@link CopperUDAFBuilderToContribute builder}. */
public class InternalCopperUdafOnMeasureBuilderToContribute
    implements CopperUserDefinedAggregateFunctionBuilderInterfaces.CopperUDAFBuilderToContribute<CopperUserDefinedAggregateFunctionOnMeasuresBuilder.CopperUserDefinedAggregateFunctionOnMeasuresBuilderToTerminate> {

  /** Measures to aggregate from. */
  protected final List<IInternalCopperMeasure> measures;
  /** Types of the buffer of the underlying aggregated values. */
  protected final int[] bufferTypes;
  /** Plugin key of the resulting UDAF (null for no plugin). */
  protected final String pluginKey;

  /**
   * Create an instance of {@link InternalCopperUdafOnMeasureBuilderToContribute builder}
   * @param measures Measures to aggregate from.
   * @param bufferTypes Types of buffers associated to buffered measures.
   * @param pluginKey Plugin key of the resulting UDAF (null for no plugin)
   */
  public InternalCopperUdafOnMeasureBuilderToContribute(final List<IInternalCopperMeasure> measures, final int[] bufferTypes, final String pluginKey) {
    // The measures are kept as-is; the list is not copied here.
    this.measures = measures;
    this.bufferTypes = bufferTypes;
    this.pluginKey = pluginKey;
  }

  @Override
  public CopperUserDefinedAggregateFunctionBuilderInterfaces.CopperUDAFBuilderToMerge<CopperUserDefinedAggregateFunctionOnMeasuresBuilder.CopperUserDefinedAggregateFunctionOnMeasuresBuilderToTerminate> contribute(
      final SerializableBiConsumer<IArrayReader, IWritableBuffer> contributor) {
    // This moves to the merge stage, carrying the measures and buffer types along with the plugin
    // key and contributor.
    return new InternalCopperUdafOnMeasuresBuilderToMerge(measures, bufferTypes, pluginKey, contributor);
  }
}
