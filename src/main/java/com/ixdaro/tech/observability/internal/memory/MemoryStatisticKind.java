package com.ixdaro.tech.observability.internal.memory;

/**
 * The kind of a monitored memory component involved in a traversal, passed to {@link
 * IInternalMemoryMonitored.IMemoryCollector#canVisit(MemoryStatisticKind, long)}.
 *
 * @implNote This is an internal type for IxdaRo.
 */
public enum MemoryStatisticKind {
  /** The statistics of any monitored component. */
  DEFAULT,
  /** The statistics of a chunk. */
  CHUNK,
  /** The statistics of a base chunk. */
  BLOCK,
  /** The statistics of a chunk set. */
  CHUNK_SET,
  /** The statistics of a reference. */
  REFERENCE,
  /** The statistics of an index. */
  INDEX,
  /** The statistics of a dictionary. */
  DICTIONARY,
  /** The statistics of a store */
  STORE;
}
