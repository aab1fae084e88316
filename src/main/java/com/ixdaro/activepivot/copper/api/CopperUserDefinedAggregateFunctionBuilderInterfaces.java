package com.ixdaro.activepivot.copper.api;

import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.chunks.api.arrays.IWritableBuffer;
import com.ixdaro.tech.core.api.function.SerializableBiConsumer;

/**
 * The steps shared by the builders of user-defined aggregate functions. The aggregation keeps its
 * state in buffers of the chosen types.
 */
public interface CopperUserDefinedAggregateFunctionBuilderInterfaces {

  /**
   * Step where the plugin key of the function may be given before the contribution.
   *
   * @param <T> the step reached once the merge is given
   */
  interface CopperUDAFBuilderWithOptionalPluginKey<T> extends CopperUDAFBuilderToContribute<T> {

    /**
     * @param pluginKey the key under which the function is registered
     * @return the step expecting the contribution
     */
    CopperUDAFBuilderToContribute<T> pluginKey(String pluginKey);
  }

  /**
   * Step expecting how one input row is added to the buffers.
   *
   * @param <T> the step reached once the merge is given
   */
  interface CopperUDAFBuilderToContribute<T> {

    /**
     * @param contributor adds the input values (first argument) to the buffers
     * @return the step expecting the merge
     */
    CopperUDAFBuilderToMerge<T> contribute(SerializableBiConsumer<IArrayReader, IWritableBuffer> contributor);
  }

  /**
   * Step expecting how two sets of buffers are merged.
   *
   * @param <T> the step reached once the merge is given
   */
  interface CopperUDAFBuilderToMerge<T> {

    /**
     * @param merger merges the buffers read (first argument) into the written ones
     * @return the next step
     */
    T merge(SerializableBiConsumer<IArrayReader, IWritableBuffer> merger);
  }
}
