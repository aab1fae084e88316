package com.ixdaro.tech.chunks.internal.impl;

import com.ixdaro.tech.core.api.time.ITimestamp;

/**
 * Single-value chunk holding the given timestamp for every row.
 *
 */
public class ChunkSingleTimestamp extends ChunkSingleObject<ITimestamp> {

  /**
   * Constructor.
   *
   * @param currentTimestamp Current timestamp.
   */
  public ChunkSingleTimestamp(final ITimestamp currentTimestamp) {
    // Capacity Integer.MAX_VALUE so any row index maps to the one timestamp.
    super(Integer.MAX_VALUE, currentTimestamp);
  }
}
