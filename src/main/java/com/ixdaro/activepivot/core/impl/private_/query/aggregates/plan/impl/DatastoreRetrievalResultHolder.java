package com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.impl;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.IDatabaseRetrievalResult;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.IntStream;

import lombok.Data;

/**
 * Holder that encapsulates {@link IDatabaseRetrievalResult} and their usages per partition.
 *
 * @implNote We store a result for each partitioning value and a usage count per measure.
 */
@Data
public class DatastoreRetrievalResultHolder {

  /**
   * The held results for each partition. These results are manipulated using atomic references.
   *
   * @implNote If the atomic reference holds {@code null}, the result is not yet computed.
   */
  protected final AtomicReference<IDatabaseRetrievalResult>[] results;

  /** The number of measures using partition {@link #results}. */
  protected final Map<IMeasureMember, AtomicInteger>[] usages;

  /** Dedicated empty database retrieval result instance acting as "EMPTY" result */
  public static final EmptyDatabaseRetrievalResult EMPTY_RESULT_INSTANCE =
      new EmptyDatabaseRetrievalResult(null);

  /**
   * Unchecked casts are needed because Java cannot create arrays of a generic type directly.
   */
  @SuppressWarnings({
    "rawtypes",
    "unchecked"
  }) // generic array creation
  public DatastoreRetrievalResultHolder(final int partitioningSize) {
    // One reference per partition, each starting at null, which marks that partition's result as
    // not yet computed.
    this.results =
        (AtomicReference<IDatabaseRetrievalResult>[])
            IntStream.range(0, partitioningSize).mapToObj(i -> new AtomicReference<>()).toArray(AtomicReference[]::new);
    // Each partition gets its own usage map; the maps are plain HashMaps, so callers must
    // synchronize updates to them.
    this.usages =
        (Map<IMeasureMember, AtomicInteger>[])
            IntStream.range(0, partitioningSize).mapToObj(i -> new HashMap<>()).toArray(Map[]::new);
  }

  /**
   * Returns the Empty database retrieval result singleton instance.
   *
   * @return the singleton instance.
   */
  public static IDatabaseRetrievalResult createEmptyResult() {
    // Every caller gets the same shared instance, so it must never hold partition-specific state.
    return EMPTY_RESULT_INSTANCE;
  }
}
