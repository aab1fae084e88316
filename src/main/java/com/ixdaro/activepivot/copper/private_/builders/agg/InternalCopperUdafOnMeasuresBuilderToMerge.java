package com.ixdaro.activepivot.copper.private_.builders.agg;

import com.ixdaro.activepivot.copper.api.CopperUserDefinedAggregateFunctionBuilderInterfaces;
import com.ixdaro.activepivot.copper.api.CopperUserDefinedAggregateFunctionOnMeasuresBuilder;
import com.ixdaro.activepivot.core.intf.internal.copper.measure.IInternalCopperMeasure;
import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.chunks.api.arrays.IWritableBuffer;
import com.ixdaro.tech.core.api.function.SerializableBiConsumer;

import java.util.List;

/** Builder for a {@link CopperUDAFBuilderToMerge builder}. */
public class InternalCopperUdafOnMeasuresBuilderToMerge
    implements CopperUserDefinedAggregateFunctionBuilderInterfaces.CopperUDAFBuilderToMerge<CopperUserDefinedAggregateFunctionOnMeasuresBuilder.CopperUserDefinedAggregateFunctionOnMeasuresBuilderToTerminate> {

  /** Measures to aggregate the values from. */
  protected final List<IInternalCopperMeasure> measures;
  /** Types of the buffer of the underlying aggregated values. */
  protected final int[] bufferTypes;
  /** Plugin key of the resulting UDAF (null for no plugin). */
  protected final String pluginKey;
  /** Method to add/remove the value in the buffer. */
  protected final SerializableBiConsumer<IArrayReader, IWritableBuffer> contributor;

  /**
   * Create an instance of {@link InternalCopperUdafOnMeasuresBuilderToMerge builder}
   * @param measures Measures to aggregate the values from.
   * @param bufferTypes Types of the buffer of the underlying aggregated values.
   * @param pluginKey Plugin key of the resulting UDAF (null for no plugin)
   * @param contributor Method to add/remove the value in the buffer.
   */
  public InternalCopperUdafOnMeasuresBuilderToMerge(
      final List<IInternalCopperMeasure> measures,
      final int[] bufferTypes,
      final String pluginKey,
      final SerializableBiConsumer<IArrayReader, IWritableBuffer> contributor) {
    // The assignment order differs from the parameter order, but each value is stored in its
    // matching field.
    this.bufferTypes = bufferTypes;
    this.measures = measures;
    this.pluginKey = pluginKey;
    this.contributor = contributor;
  }

  @Override
  public CopperUserDefinedAggregateFunctionOnMeasuresBuilder.CopperUserDefinedAggregateFunctionOnMeasuresBuilderToTerminate merge(
      final SerializableBiConsumer<IArrayReader, IWritableBuffer> merger) {
    // The measures are passed on to the terminate stage, which builds the measure-based UDAF.
    return new InternalCopperUdafOnMeasuresBuilderToTerminate(
        measures, bufferTypes, pluginKey, contributor, merger);
  }
}
