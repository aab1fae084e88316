package com.ixdaro.activepivot.copper.private_.builders.agg;

import com.ixdaro.activepivot.copper.api.CopperMeasure;
import com.ixdaro.activepivot.copper.api.CopperUserDefinedAggregateFunctionBuilder;
import com.ixdaro.activepivot.copper.api.CopperUserDefinedAggregateFunctionOnMeasuresBuilder;
import com.ixdaro.activepivot.copper.private_.measure.UserDefinedLeafAggregationMeasure;
import com.ixdaro.activepivot.core.intf.api.copper.CopperLevel;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.internal.copper.ContinuousQueryHandlerParameters;
import com.ixdaro.activepivot.core.intf.internal.copper.measure.IInternalCopperMeasure;
import com.ixdaro.activepivot.core.intf.internal.copper.pivot.hierarchy.IInternalCopperLevel;
import com.ixdaro.tech.aggregation.internal.udaf.SerializableUserDefinedAggregateFunction;
import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.chunks.api.arrays.IWritableBuffer;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.api.function.SerializableBiConsumer;
import com.ixdaro.tech.core.api.function.SerializableFunction;
import com.ixdaro.tech.core.api.function.SerializableToDoubleFunction;
import java.util.Arrays;
import java.util.List;

/**
 * Last step of the builder of a user-defined aggregate function over measures: the measures are
 * read at the leaf levels and the function aggregates them above.
 */
public class InternalCopperUdafOnMeasuresBuilderToTerminate
    implements CopperUserDefinedAggregateFunctionOnMeasuresBuilder.CopperUserDefinedAggregateFunctionOnMeasuresBuilderToTerminate {

  /**
   * Stored as given, not copied: later changes to the caller's list or arrays show in every
   * measure built from this builder.
   */
  protected final List<IInternalCopperMeasure> measures;
  protected final int[] bufferTypes;
  protected final String pluginKey;
  protected final SerializableBiConsumer<IArrayReader, IWritableBuffer> contributor;
  protected final SerializableBiConsumer<IArrayReader, IWritableBuffer> merger;

  public InternalCopperUdafOnMeasuresBuilderToTerminate(
      final List<IInternalCopperMeasure> measures,
      final int[] bufferTypes,
      final String pluginKey,
      final SerializableBiConsumer<IArrayReader, IWritableBuffer> contributor,
      final SerializableBiConsumer<IArrayReader, IWritableBuffer> merger) {
    this.measures = measures;
    this.bufferTypes = bufferTypes;
    this.pluginKey = pluginKey;
    this.contributor = contributor;
    this.merger = merger;
  }

  @Override
  public CopperUserDefinedAggregateFunctionBuilder.CopperUserDefinedAggregateFunctionBuilderToTerminate per(
      final CopperLevel... leafLevels) {
    // Resolved once, when per is called; every output of the returned builder reuses these levels.
    // A level that is not an IInternalCopperLevel fails here with a ClassCastException.
    final List<LevelIdentifier> levels = Arrays.stream(leafLevels)
        .map(l -> ((IInternalCopperLevel) l).getIdentifier())
        .toList();
    return new CopperUserDefinedAggregateFunctionBuilder.CopperUserDefinedAggregateFunctionBuilderToTerminate() {

      @Override
      public CopperMeasure outputFromBuffer(final int bufferIdx) {
        // The output has the declared type of the chosen buffer. An index outside bufferTypes
        // throws here, before any measure is built.
        return output(
            UserDefinedAggregateFunctionBuilderUtil.createTerminateFunctionFromBuffer(bufferIdx),
            bufferTypes[bufferIdx]);
      }

      @Override
      public CopperMeasure outputAsDouble(
          final SerializableToDoubleFunction<IArrayReader> terminateFunction) {
        // The method reference adapts the double function to the generic one, so each result is
        // boxed while the declared output type stays double.
        return output(terminateFunction::applyAsDouble, Types.TYPE_DOUBLE);
      }

      // Each call builds a new function and measure. With no plugin key, each call also draws a
      // new generated key, so two outputs of one builder never share a key.
      @Override
      public CopperMeasure output(
          final SerializableFunction<IArrayReader, ?> terminateFunction, final int outputType) {
        // The function is carried by the post-processor properties, so it is not registered.
        return UserDefinedLeafAggregationMeasure.Factory.INSTANCE.create(
            null,
            ContinuousQueryHandlerParameters.defaultSettings(),
            measures,
            levels,
            new SerializableUserDefinedAggregateFunction(
                UserDefinedAggregateFunctionBuilderUtil.pluginKeyOrGenerated(pluginKey),
                bufferTypes,
                contributor,
                merger,
                terminateFunction,
                outputType));
      }
    };
  }
}
