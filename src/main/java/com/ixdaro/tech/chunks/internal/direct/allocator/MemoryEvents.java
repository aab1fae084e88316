package com.ixdaro.tech.chunks.internal.direct.allocator;

import jdk.jfr.Enabled;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.MemoryAddress;
import jdk.jfr.Name;

/**
 * Events emitted during memory allocations and releases.
 *
 */
public final class MemoryEvents {

  /** Private constructor of this util class */
  private MemoryEvents() {
    // empty
  }

  /**
   * Event emitted when allocating memory.
   *
   * <p>Disabled by default.
   */
  @Name("atoti.server.memory.allocation")
  @Label("Memory Allocation")
  @Enabled(false)
  public static final class MemoryAllocation extends Event {

    @Label("Address")
    @MemoryAddress
    public long address;

    /**
     * A pairing of this event with a release event should hold the same address and byte count, so
     * leaks can be matched.
     */
    @Label("Allocated Bytes")
    public long bytes;

    @Label("NUMA Node ID")
    public int numaNodeId;
  }

  /**
   * Event emitted when releasing memory.
   *
   * <p>Disabled by default.
   */
  @Name("atoti.server.memory.release")
  @Label("Memory Release")
  @Enabled(false)
  public static final class MemoryRelease extends Event {

    @Label("Address")
    @MemoryAddress
    public long address;

    @Label("Freed Bytes")
    public long bytes;

    /**
     * This is the same field as in the allocation event, so both events can be grouped by NUMA
     * node.
     */
    @Label("NUMA Node ID")
    public int numaNodeId;
  }
}
