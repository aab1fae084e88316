/*
 * Final step of the user-defined aggregate function builder chain: it holds the field names,
 * buffer types, optional plugin key, contributor and merger gathered by earlier stages, and turns
 * them into a measure. Each output variant reduces to output, which asks the subclass to build the
 * function, registers it in the global aggregation-function plugin and wraps it in an aggregated
 * measure over the fields.
 */
package com.ixdaro.activepivot.copper.private_.builders.agg;

import com.ixdaro.activepivot.copper.api.CopperMeasure;
import com.ixdaro.activepivot.copper.api.CopperUserDefinedAggregateFunctionBuilder;
import com.ixdaro.activepivot.copper.private_.measure.CopperAdvancedAggregatedMeasure;
import com.ixdaro.activepivot.core.intf.internal.copper.MeasureMetadata;
import com.ixdaro.tech.aggregation.api.IGenericAggregationFunction;
import com.ixdaro.tech.aggregation.api.udaf.IUserDefinedAggregateFunction;
import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.chunks.api.arrays.IWritableBuffer;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.api.function.SerializableBiConsumer;
import com.ixdaro.tech.core.api.function.SerializableFunction;
import com.ixdaro.tech.core.api.function.SerializableToDoubleFunction;
import com.ixdaro.tech.core.api.registry.Registry;

import jakarta.annotation.Nullable;

/** Abstract Builder for a {@link CopperUserDefinedAggregateFunctionBuilderToTerminate builder}. */
public abstract class AInternalCopperUserDefinedAggregateFunctionBuilderToTerminate
    implements CopperUserDefinedAggregateFunctionBuilder.CopperUserDefinedAggregateFunctionBuilderToTerminate {

  /** Names of the underlying measures to pass to the {@link IUserDefinedAggregateFunction}. */
  protected final String[] fields;
  /** Types of the buffer of the underlying aggregated values. */
  protected final int[] bufferTypes;
  /** Plugin key of the resulting UDAF */
  @Nullable
  protected final String pluginKey;
  /** Method to add/remove the value in the buffer. */
  protected final SerializableBiConsumer<IArrayReader, IWritableBuffer> contributor;
  /** Method to add/merge two buffers. */
  protected final SerializableBiConsumer<IArrayReader, IWritableBuffer> merger;

  /**
   * Arrays and callbacks are kept as passed, without copies, so later changes by the caller to
   * fields or bufferTypes are seen by this builder.
   */
  protected AInternalCopperUserDefinedAggregateFunctionBuilderToTerminate(
      String[] fields,
      int[] bufferTypes,
      @Nullable String pluginKey,
      SerializableBiConsumer<IArrayReader, IWritableBuffer> contributor,
      SerializableBiConsumer<IArrayReader, IWritableBuffer> merger) {
    this.fields = fields;
    this.bufferTypes = bufferTypes;
    this.pluginKey = pluginKey;
    this.contributor = contributor;
    this.merger = merger;
  }

  @Override
  public CopperMeasure outputFromBuffer(final int bufferIdx) {
    final SerializableFunction<IArrayReader, Object> terminateFunction =
        UserDefinedAggregateFunctionBuilderUtil.createTerminateFunctionFromBuffer(bufferIdx);
    // The output type is the declared type of that same buffer, so bufferIdx must be a valid index
    // into bufferTypes; with two buffer types, index 1 reads bufferTypes[1] while index 2 throws
    // ArrayIndexOutOfBoundsException.
    return output(terminateFunction, bufferTypes[bufferIdx]);
  }

  @Override
  public CopperMeasure outputAsDouble(
      final SerializableToDoubleFunction<IArrayReader> terminateFunction) {
    // The method reference turns the primitive double result into an Object-returning function, so
    // each value is boxed, and the output type is fixed to double.
    return output(terminateFunction::applyAsDouble, Types.TYPE_DOUBLE);
  }

  @Override
  public CopperMeasure output(
      final SerializableFunction<IArrayReader, ?> terminateFunction, final int outputType) {
    IUserDefinedAggregateFunction udaf = createUdaf(terminateFunction, outputType);
    // Registration runs on every call and before the measure is created, so a failure while
    // building the measure still leaves the function registered.
    Registry.getPlugin(IGenericAggregationFunction.class).add(udaf);
    return CopperAdvancedAggregatedMeasure.Factory.INSTANCE.create(
        new MeasureMetadata(), udaf, this.fields);
  }

  /**
   * Creates the UDAF with the given terminate function and output type.
   */
  protected abstract IUserDefinedAggregateFunction createUdaf(SerializableFunction<IArrayReader, ?> terminateFunction, int outputType);
}
