package com.ixdaro.tech.aggregation.api;

import com.ixdaro.tech.chunks.api.arrays.IArrayWriter;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

/**
 * API of any aggregation.
 *
 */
public interface IGenericAggregation extends Serializable {

  /**
   * @return All columns identifiers of the aggregation.
   */
  List<String> getSourceIdentifiers();

  /**
   * @return All input types for this aggregation, indexed by their source identifiers.
   */
  int[] getSourceTypes();

  /**
   * @return The type of the aggregate
   */
  int getAggregatedDataType();

  /**
   * Binds an aggregation operation to a columns.
   *
   * @param sources The readers of values to aggregate
   * @param aggregates The writer of values to aggregate
   * @return the aggregation operation bound to columns
   */
  IAggregationBinding bindSources(IPositionalReader[] sources, IArrayWriter aggregates);

  /**
   * Binds an aggregation operation to a field that is part of the aggregates of the input aggregate
   * provider.
   *
   * @param source The reader of values to aggregate, must be part of the input aggregates
   * @param aggregates The writer of values to aggregate
   * @return the aggregation operation bound to a column
   */
  IAggregationBinding bindAggregates(IPositionalReader source, IArrayWriter aggregates);

  /** @return how this aggregation operates */
  IGenericAggregationFunction getAggregationFunction();

  /**
   * Returns the object to serialize in place of this aggregation.
   */
  Object writeReplace() throws ObjectStreamException;

  /**
   * Custom chunk settings for the aggregation phase.
   *
   * These settings are used during the aggregation, for creating the aggregated chunks. Setting
   * misuse can heavily impact memory usage.
   *
   * @return the aggregation chunk setting.
   */
  default AggregationChunksSetting getChunksSetting() {
    // A new default instance is built on every call, with marking turned off.
    return AggregationChunksSetting.defaults();
  }

  /**
   * Chunk settings for the aggregation phase.
   *
   * These settings are used during the aggregation, for creating the aggregated chunks.
   */
  @Builder
  @AllArgsConstructor(access = AccessLevel.PRIVATE)
  public static class AggregationChunksSetting {

    /**
     * if true the marking capability will be added if possible
     *
     * WARNING: This may significantly speed up the post processor, but at the cost of memory,
     * because every marked chunk can use twice as most memory (depending on the number of bits
     * necessary for such a marker), whereas only a very small ratio of chunks will be actually used
     * thanks to marking. Use it cautiously.
     */
    public static final boolean DEFAULT_USE_MARKED_CHUNK = false;

    /**
     * if true the marking capability will be added if possible
     *
     * WARNING: This may significantly speed up the post processor, but at the cost of memory,
     * because every marked chunk can use twice as most memory (depending on the number of bits
     * necessary for such a marker), whereas only a very small ratio of chunks will be actually used
     * thanks to marking. Use it cautiously.
     */
    @Builder.Default
    @Getter(AccessLevel.NONE)
    private final boolean useMarkedChunk = DEFAULT_USE_MARKED_CHUNK;

    /**
     * @return true if marking is active
     */
    public boolean useMarkedChunk() {
      return useMarkedChunk;
    }

    /**
     * @return new default setting
     */
    public static AggregationChunksSetting defaults() {
      // Uses the builder with no values set, so every field keeps its default.
      return builder().build();
    }
  }
}
