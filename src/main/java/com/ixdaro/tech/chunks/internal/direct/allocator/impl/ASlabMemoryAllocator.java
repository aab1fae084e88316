package com.ixdaro.tech.chunks.internal.direct.allocator.impl;

import com.ixdaro.tech.chunks.internal.direct.allocator.IBlockAllocator;
import com.ixdaro.tech.chunks.internal.heap.impl.MinHeapLong;
import com.ixdaro.tech.chunks.internal.memory.INativeMemoryAllocator;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.api.properties.IxdaRoProperty;
import com.ixdaro.tech.core.api.properties.PropertyRegistry;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;
import com.ixdaro.tech.core.internal.log.MessageUtil;
import com.ixdaro.tech.core.internal.memory.DirectMemoryTracker;
import com.ixdaro.tech.core.internal.memory.MemoryUtil;
import com.ixdaro.tech.core.internal.monitoring.JmxAttribute;
import com.ixdaro.tech.core.internal.monitoring.JmxChildren;
import com.ixdaro.tech.core.internal.monitoring.JmxOperation;
import com.ixdaro.tech.core.internal.ui.ITableBuilder;
import com.ixdaro.tech.core.internal.ui.impl.TableBuilder;
import com.ixdaro.tech.core.internal.util.UnsafeUtil;
import com.ixdaro.tech.numalib.internal.platform.IPlatform;
import com.ixdaro.tech.numalib.internal.platform.linux.LinuxPlatform;
import com.ixdaro.tech.numalib.internal.pool.IThreadPoolSelector;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.RecursiveAction;
import java.util.logging.Logger;

/**
 * Monolithic allocator and commons of any off-heap slab allocators in the system. This class
 * contains operations needed by any NUMA aware monolithic off-heap allocators.
 *
 * <p><strong>Glossary:</strong> This class (and other classes in this <code>chunks.internal.direct
 * .allocator.impl</code> package) use several terms for a similar concept, that is, to describe
 * slabs of memory:
 *
 * <ul>
 *   <li><b>Allocator:</b> A memory abstraction allowing to allocate/free memory slabs.
 *   <li><b>Block Allocator:</b> Inner instance of {@link ABlockAllocator} allocating memory using
 *       commons of the allocator abstraction
 *   <li><b>Block:</b> A slab allocated by the Block Allocator.
 * </ul>
 *
 * <p>In order to have better performances, allocations of blocks of memory are backed by several
 * Block Allocators. Each of them will allocate the same kind of block of memory within the
 * allocator alive during the JVM execution.
 */
public abstract class ASlabMemoryAllocator implements INativeMemoryAllocator {

  /** Logger. */
  private static final Logger LOGGER = TechLoggerConstants.CHUNKS_ALLOCATION_LOGGER;

  private static final Logger OLD_LOGGER = Logger.getLogger(ASlabMemoryAllocator.class.getName());

  /** Max map count. */
  protected static final int MAX_MAP_COUNT;

  /** Default cache ratio. */
  public static final double DEFAULT_NATIVE_MEMORY_CACHE_RATIO = 0.4;

  /** Cache ratio. */
  protected static final double RATIO;

  /** Max number of sleep. */
  protected static final int MAX_SLEEPS = 8;

  /** Number of trials before the back-off action. */
  protected static final int NB_TRIALS_BEFORE_BACKOFF = 100;

  /** Used to collect statistics about memory usage. */
  private static final Runtime RUNTIME = Runtime.getRuntime();

  static {
    MAX_MAP_COUNT = 65_536;
    final double r =
        PropertyRegistry.getDouble(
            IxdaRoProperty.NATIVE_MEMORY_CACHE_RATIO_PROPERTY,
            DEFAULT_NATIVE_MEMORY_CACHE_RATIO);
    // The ratio is validated once, at class load, so an out-of-range property makes the class fail
    // to initialise rather than fail per allocator.
    if (r < 0 || r > 1) {
      throw new IllegalArgumentException(
          "The ratio should be between 0.0 and 1.0 (Set to 0.0 to deactivate it).");
    }
    RATIO = r;
    // Resolved here because casInEvictionOperation needs the raw offset of the volatile field for
    // its compare-and-swap; renaming the field breaks this lookup.
    IN_EVICTION_OPERATION_OFFSET =
        UnsafeUtil.getFieldOffset(ASlabMemoryAllocator.class, "inEvictionOperation");
  }

  /** Memory tracker */
  protected final ISlabMemoryTracker tracker;

  /**
   * Percentage of cache eviction. This contains progressive values of cache eviction in order to
   * free memory progressively. Each percentage means a different level of eviction operation.
   */
  protected final double[] cacheEvictionSteps;

  /** Block allocators per NUMA node. */
  protected final NumaNodeBlockAllocator[] nodeAllocator;

  /**
   * Whether an eviction operation is in progress or not. Value will be 1 if an eviction operation
   * is in progress. 0 otherwise.
   */
  protected volatile int inEvictionOperation;

  /** Indicate whereas the cache should be used or not. */
  protected final boolean cacheEnabled;

  /** Used to defined where task of cache eviction is done. */
  protected final IThreadPoolSelector poolSelector;

  /**
   * Create a new instance of {@link ASlabMemoryAllocator}.
   *
   * @param maxMemory The max amount of memory which can be allocated.
   * @param cacheRatio Defined the cache in percent. For instance 0.4 means 40% of the maxMemory
   *     given as parameter. Set to 0 for no cache ride.
   * @param poolSelector The thread pool from which to run cache eviction tasks
   */
  protected ASlabMemoryAllocator(
      final long maxMemory, final double cacheRatio, final IThreadPoolSelector poolSelector) {
    this.poolSelector = poolSelector;

    // Allocate the overridden minimum chunk block size:
    final int nodeCount =
        NativeMemoryAllocatorUtil.NUMA_AWARE ? IPlatform.CURRENT_PLATFORM.getNUMANodeCount() : 1;
    // Runs before the node allocators are built because each one receives this size; on Linux it
    // can throw if the overcommit setting is rejected.
    final long minBlockSize = computeMinimumBlockSize();

    // Initialise the different node allocators
    this.nodeAllocator = new NumaNodeBlockAllocator[nodeCount];
    for (int i = 0; i < this.nodeAllocator.length; i++) {
      this.nodeAllocator[i] = new NumaNodeBlockAllocator(this, minBlockSize, i);
    }
    // A ratio of exactly 0 disables the cache, which also makes allocateMemory skip the space
    // check and eviction path entirely.
    this.cacheEnabled = cacheRatio != 0;
    // Called after cacheEnabled is assigned because the default tracker reads that field;
    // overrides see the same order.
    this.tracker = createTracker(maxMemory, cacheRatio);
    // Eviction is tried in two steps: first half of the cache, then all of it, stopping as soon as
    // enough space is free.
    this.cacheEvictionSteps = new double[] {0.5, 1};
    LoggerSwitcher.info(
        OLD_LOGGER,
        LOGGER,
        () ->
            "Direct memory will be allocated by "
                + getClass().getSimpleName()
                + " with a default block size of "
                + minBlockSize
                + " bytes ("
                + MessageUtil.printDataSize(minBlockSize)
                + ") per allocation size.");
  }

  /**
   * @param maxMemory Maximum off-heap memory available for this allocator.
   * @param cacheRatio Ratio of off-heap memory reserved for the cache.
   * @return The tracker to use for this allocator
   */
  protected ISlabMemoryTracker createTracker(final long maxMemory, final double cacheRatio) {
    return new SlabMemoryTracker(this.cacheEnabled, cacheRatio, maxMemory);
  }

  /**
   * @return The minimum block size. This is related to the maximum number of virtual memory blocks
   *     for each process on linux (vm.max_map_count) and the maximum system memory on Windows OS.
   */
  protected long computeMinimumBlockSize() {
    if (IPlatform.CURRENT_PLATFORM instanceof LinuxPlatform linuxPlatform) {
      try {
        linuxPlatform.ensureOverCommitMemoryParameter();
      } catch (final Exception e) {
        throw new IxdaRoRuntimeException(
            "Invalid kernel parameter 'vm.overcommit_memory'."
                + " You need to set the correct value to use this direct memory allocator ("
                + ASlabMemoryAllocator.class.getSimpleName()
                + ") for better performance."
                + " If you can't change it, you won't be able to use it and must use another one:"
                + " the chunk allocator class can be configured through the system property"
                + " '-Dactiveviam.chunkAllocatorKey'",
            e);
      }
    }
    // Splits the available virtual memory into MAX_MAP_COUNT pieces so the number of mappings
    // stays within that count; for example 64 GiB of virtual memory gives 1 MiB blocks.
    return IPlatform.CURRENT_PLATFORM.getAvailableVirtualMemory() / MAX_MAP_COUNT;
  }

  @Override
  public long allocateMemory(final long size, final int nodeId) {
    // Zero is accepted; only negative sizes are rejected.
    if (size < 0) {
      throw new IllegalArgumentException(
          "The size of the block memory to allocate must be positive but "
              + size
              + " was given as argument.");
    }

    // Without a cache, allocation goes straight to the node allocator and no eviction or waiting
    // happens here.
    if (this.cacheEnabled && !hasEnoughMemorySpace(size)) {
      return cleanCacheAndAllocate(size, nodeId);
    }
    return doAllocateMemory(size, nodeId);
  }

  /**
   * Allocate the memory soon as it becomes available. If the memory is not available, an attempt of
   * garbage collection will be done. This involves a slow wait.
   *
   * @param size the size to allocate.
   * @param nodeId the numa node id.
   * @return the address of the allocated memory.
   */
  private long cleanCacheAndAllocate(final long size, final int nodeId) {
    LoggerSwitcher.fine(
        OLD_LOGGER,
        LOGGER,
        () ->
            "Not enough memory available for allocating "
                + size
                + " bytes."
                + " Current memory allocation:"
                + System.lineSeparator()
                + jmxPrintMemoryAllocation());

    // Spin up to NB_TRIALS_BEFORE_BACKOFF times, then sleep 1, 2, 4 ... 256 ms; after MAX_SLEEPS
    // doublings the counters reset and the cycle starts over. The loop has no overall timeout.
    int trialsBeforeBackOff = 0;
    int sleepTime = 1;
    int sleeps = 0;
    while (!hasEnoughMemorySpace(size)) {
      // Only one thread at a time runs eviction; the others keep polling until space appears or
      // they win the flag.
      if (casInEvictionOperation(this, 0, 1)) {
        try {
          // Re-checked after winning the flag because another thread's eviction may have freed
          // enough space in between.
          if (hasEnoughMemorySpace(size)) {
            return doAllocateMemory(size, nodeId);
          } else {
            return tryAllocateMemoryAfterCacheEviction(size, nodeId);
          }
        } finally {
          // Always cleared, even when eviction ends in OutOfMemoryError, so waiting threads can
          // retry instead of spinning forever.
          this.inEvictionOperation = 0;
        }
      }

      if (trialsBeforeBackOff >= NB_TRIALS_BEFORE_BACKOFF) {
        try {
          Thread.sleep(sleepTime);
          if (sleeps < MAX_SLEEPS) {
            sleepTime <<= 1;
            ++sleeps;
          } else {
            trialsBeforeBackOff = 0;
            sleepTime = 1;
            sleeps = 0;
          }
        } catch (final InterruptedException e) {
          LoggerSwitcher.severe(
              OLD_LOGGER,
              LOGGER,
              () -> "Current thread has been interrupted during allocation back-off strategy.",
              e);
          // The interrupt status is restored and the loop continues, so an interrupt does not
          // abort the allocation.
          Thread.currentThread().interrupt();
        }
      } else {
        ++trialsBeforeBackOff;
      }
    }

    return doAllocateMemory(size, nodeId);
  }

  /**
   * Do the final allocation of memory if we are in the case of enough space available in memory.
   *
   * @param size the size of the block memory to allocate.
   * @return the address of this block memory.
   */
  protected long doAllocateMemory(final long size, final int nodeId) {
    // nodeId is used directly as an index; an id outside the node range throws
    // ArrayIndexOutOfBoundsException.
    return this.nodeAllocator[nodeId].allocateMemory(size, nodeId);
  }

  @Override
  public void freeMemory(final long address, final long size, final int numaNodeId) {
    this.nodeAllocator[numaNodeId].freeMemory(address, size, numaNodeId);
  }

  /**
   * Triggers cache eviction operation and allocate the memory if possible.
   *
   * @param size The size of the block memory to allocate (in bytes).
   * @param nodeId The NUMA node where the memory block to allocate must belong.
   * @return The address of this block memory.
   */
  protected long tryAllocateMemoryAfterCacheEviction(final long size, final int nodeId) {
    for (final double cacheEvictionStep : this.cacheEvictionSteps) {
      triggerCacheEvictionOperation(size, nodeId, cacheEvictionStep);
      // A failure during a step is logged and the next, larger step is tried instead of
      // propagating.
      try {
        if (hasEnoughMemorySpace(size)) {
          return doAllocateMemory(size, nodeId);
        }
      } catch (final Throwable e) {
        LoggerSwitcher.warning(
            OLD_LOGGER,
            LOGGER,
            () ->
                "The previous cache eviction operation ("
                    + cacheEvictionStep
                    + "%) may not have released enough memory.",
            e);
      }
    }

    // Current cache eviction operations did not free space enough.
    // => Try triggering garbage collector before timeout and throw an out of memory error if
    // attempt fail
    runGC();

    // Just check the amount of free memory after the GC help
    try {
      // Fixed pause to let memory released through the GC be returned before the last check.
      Thread.sleep(300);
    } catch (final InterruptedException ex) {
      Thread.currentThread().interrupt();
    }
    if (hasEnoughMemorySpace(size)) {
      return doAllocateMemory(size, nodeId);
    }

    // Reached only after a full cache wipe and a GC still leave too little space.
    throw new OutOfMemoryError(
        "Direct buffer memory. Fail to allocate "
            + size
            + " bytes. "
            + buildOutOfMemoryErrorMessageStatistics());
  }

  /**
   * Attempts to run the full garbage collection.
   *
   * <p>Several GC runs are used and the method should exit as soon as the GC doesn't immediately
   * reclaim any more heap.
   */
  private static void runGC() {
    MemoryUtil.logGcAttempt();
    long currentlyUsedMemory;

    // use several GC runs
    for (int run = 0; run < 4; ++run) {
      // Up to four rounds; within a round GC repeats while used heap keeps shrinking, at most 500
      // times.
      currentlyUsedMemory = getUsedMemory();
      long memoryThreshold = Long.MAX_VALUE;

      // the inner repeats as long as the GC reclaims heap
      for (int i = 0; currentlyUsedMemory < memoryThreshold && i < 500; ++i) {
        // run the GC
        RUNTIME.gc();
        // The previous reading becomes the threshold, so the inner loop stops on the first GC that
        // does not lower used memory.
        memoryThreshold = currentlyUsedMemory;
        currentlyUsedMemory = getUsedMemory();
      }

      final int runId = run + 1;
      MemoryUtil.LOGGER.finer(() -> "Explicit GC run " + runId + " completed.");
    }
  }

  /** @return The currently used memory on the heap. */
  private static long getUsedMemory() {
    return RUNTIME.totalMemory() - RUNTIME.freeMemory();
  }

  protected String buildOutOfMemoryErrorMessageStatistics() {
    final StringBuilder sb = new StringBuilder();
    sb.append("[Max direct memory=")
        .append(getMaxDirectMemory())
        .append("; Reserved memory=")
        .append(getReservedMemory())
        .append("; Cache memory=")
        .append(getCacheSize())
        .append("; Total capacity (java.nio.Bits)=")
        .append(MessageUtil.printDataSize(DirectMemoryTracker.getTotalCapacity()))
        .append("]");
    return sb.toString();
  }

  /**
   * Triggers the cache eviction operation. The cache eviction operation removes cache blocks of
   * interesting sizes.
   *
   * @param size The size of the block memory to allocate (in bytes). This information can be used
   *     to favour cache eviction which may be interesting considering the slab to allocate.
   * @param nodeId The NUMA node where the block belongs to.
   * @param percent The percentage of cache which will be evicted. 0.5 means 50% of the cache
   *     occupancy will be evicted. Must be between 0.0 and 1.0. If the percentage is 1 the cache
   *     will be completely wiped.
   */
  protected void triggerCacheEvictionOperation(
      final long size, final int nodeId, final double percent) {
    LoggerSwitcher.info(
        OLD_LOGGER,
        LOGGER,
        () ->
            "Starting cache eviction operation ("
                + ((percent * 100))
                + "% of the cache will be evicted; cache memory occupancy: "
                + getCacheSize()
                + ")");
    cacheEvictOperation(nodeId, percent);
    LoggerSwitcher.info(
        OLD_LOGGER,
        LOGGER,
        () ->
            "Cache eviction operation done ("
                + ((percent * 100))
                + "% of the cache has been evicted; current cache memory occupancy: "
                + getCacheSize()
                + ")");
  }

  /**
   * Triggers cache eviction operations in each NUMA node.
   *
   * @param nodeId ID of the NUMA node where this ForkJoinTask will be run.
   * @param percent of the cache eviction operation.
   */
  protected void cacheEvictOperation(final int nodeId, final double percent) {
    // Only a step of exactly 1 wipes the cache; any other value evicts a target amount.
    final boolean empty = percent == 1D;
    final int numaCount = this.nodeAllocator.length;
    if (nodeId >= 0 && nodeId < numaCount) {

      final long currentCache = this.tracker.getCacheMemory();
      final double percentOfCache = percent * currentCache;
      // Example: with 100 MiB cached and percent 0.5, targetCache is 50 MiB and each of two nodes
      // is asked to free 25 MiB.
      final long targetCache = currentCache - (long) percentOfCache;

      // Integer division, so a remainder of a few bytes is not assigned to any node.
      final long targetCacheFreedPerNode = ((long) percentOfCache) / numaCount;

      RecursiveAction evictionTaskCurrentNode = null;
      // The tasks of the other nodes are submitted to their pools first; the task of the given
      // node is invoked last, on the calling thread.
      for (int i = 0; i < numaCount; i++) {
        final RecursiveAction evictionTask =
            createCacheEvictionTask(i, empty, targetCacheFreedPerNode, targetCache);
        if (i == nodeId) {
          evictionTaskCurrentNode = evictionTask;
        } else {
          this.poolSelector.apply(i).submit(evictionTask);
        }
      }

      // The current node's task runs on the caller thread and blocks until done; the other nodes'
      // tasks are not awaited.
      evictionTaskCurrentNode.invoke();
    } else {
      // Rejects ids outside 0..numaCount-1 before any task is created or submitted.
      throw new IndexOutOfBoundsException(
          "Node id is out of range. 0 < nodeId=%d < numaCount=%d"
              .formatted(nodeId, this.nodeAllocator.length));
    }
  }

  /**
   * Creates a cache eviction task for a given NUMA node.
   *
   * @param nodeId ID of the NUMA node where this eviction task will be run.
   * @param empty the cache.
   * @param targetCacheFreed total size of data to be freed in all NUMA nodes.
   * @param targetCache total cache to reach.
   * @return a {@link RecursiveAction} which evict data in the given NUMA node.
   */
  protected RecursiveAction createCacheEvictionTask(
      int nodeId, final boolean empty, final long targetCacheFreed, final long targetCache) {
    // Block allocators of this NUMA node
    final NumaNodeBlockAllocator numaAllocator = this.nodeAllocator[nodeId];
    return new RecursiveAction() {

      private static final long serialVersionUID = 60104l;

      @Override
      protected void compute() {
        LoggerSwitcher.fine(
            OLD_LOGGER,
            LOGGER,
            () -> MessageUtil.printDataSize(targetCacheFreed) + " going to be freed.");
        int scattering = 0;
        // Order allocators by size from smallest to largest
        final SortedMap<Long, IBlockAllocator> orderedMap = new TreeMap<>();
        // Only sizes whose allocator currently holds cache are considered; the TreeMap visits them
        // from the smallest size up.
        for (final Map.Entry<Long, Integer> entry : numaAllocator.allocatorIndex.entrySet()) {
          if (numaAllocator.allocators[entry.getValue()].hasCache()) {
            orderedMap.put(entry.getKey(), numaAllocator.allocators[entry.getValue()]);
            ++scattering;
          }
        }
        if (scattering == 0) {
          return;
        }

        // The node's share is split evenly across cached sizes; if that rounds to 0 nothing is
        // evicted, even on a full wipe.
        final long targetCacheFreedPerSize = targetCacheFreed / scattering;
        // Do not evict the cache if no space should be freed
        if (targetCacheFreedPerSize <= 0) {
          return;
        }

        final long cacheEvicted =
            ASlabMemoryAllocator.this.estimateCacheEvicted(
                orderedMap, empty, targetCache, targetCacheFreedPerSize);

        LoggerSwitcher.fine(
            OLD_LOGGER,
            LOGGER,
            () -> MessageUtil.printDataSize(cacheEvicted) + " evicted from the cache.");
      }
    };
  }

  private long estimateCacheEvicted(
      final SortedMap<Long, IBlockAllocator> orderedMap,
      final boolean empty,
      final long targetCache,
      final long targetCacheFreedPerSize) {
    long cacheEvicted = 0;

    // Browse the allocators to check if space should be freed
    for (final Map.Entry<Long, IBlockAllocator> entry : orderedMap.entrySet()) {
      cacheEvicted +=
          entry.getValue().cacheEvictOperation(empty ? -1L : targetCacheFreedPerSize);

      // Break as soon as space has been freed
      if (!empty && this.tracker.getCacheMemory() <= targetCache) {
        break;
      }
    }
    return cacheEvicted;
  }

  protected abstract boolean hasEnoughMemorySpace(long size);

  @Override
  public int getNode() {
    return NativeMemoryAllocatorUtil.getCurrentNumaNode();
  }

  protected static final boolean casInEvictionOperation(
      final ASlabMemoryAllocator slabMemoryAllocator, final int expected, final int updated) {
    // Compare-and-swap on inEvictionOperation; returns false when another thread already holds the
    // flag.
    return UnsafeUtil.compareAndSwapInt(
        slabMemoryAllocator, IN_EVICTION_OPERATION_OFFSET, expected, updated);
  }

  /** Offset of <code>inEvictionOperation</code> field. */
  protected static final long IN_EVICTION_OPERATION_OFFSET;

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    for (int i = 0; i < this.nodeAllocator.length; i++) {
      sb.append("NodeId: ")
          .append(i)
          .append(System.lineSeparator())
          .append(this.nodeAllocator[i].toString());
    }
    return sb.toString();
  }

  @JmxAttribute(desc = "Cache ratio")
  public double getRatio() {
    return this.tracker.getCacheRatio();
  }

  @JmxAttribute(desc = "Cache currently in use")
  public boolean getCacheCurrentlyInUse() {
    return this.tracker.useCache();
  }

  @JmxAttribute(desc = "Reserved memory")
  public String getReservedMemory() {
    return MessageUtil.printDataSize(this.tracker.getReservedMemory());
  }

  @JmxAttribute(desc = "Cache size")
  public String getCacheSize() {
    return MessageUtil.printDataSize(this.tracker.getCacheMemory());
  }

  protected String getMaxDirectMemory() {
    return MessageUtil.printDataSize(this.tracker.getMaxMemory());
  }

  @JmxChildren
  public Map<String, Object> getChildren() {
    final Map<String, Object> children = new HashMap<>();
    for (int i = 0; i < this.nodeAllocator.length; i++) {
      children.put("Node " + i, this.nodeAllocator[i]);
    }
    return children;
  }

  @JmxOperation(desc = "Print the memory allocation", params = {})
  public String jmxPrintMemoryAllocation() {
    final StringBuilder stringBuilder = new StringBuilder();
    appendMemoryAllocation(stringBuilder);
    return stringBuilder.toString();
  }

  private void appendMemoryAllocation(final StringBuilder stringBuilder) {

    // Summary table
    final ITableBuilder recapTable = new TableBuilder();
    recapTable.startTable(new int[] {20, 80});

    recapTable.addCenteredCell("Summary");
    recapTable.addLineSeparator();
    recapTable.addCells(ITableBuilder.Orientation.LEFT, "Max memory", this.tracker.getMaxMemory());
    recapTable.addCells(ITableBuilder.Orientation.LEFT, "Reserved memory", getReservedMemory());
    recapTable.addCells(ITableBuilder.Orientation.LEFT, "Cache memory", getCacheSize());
    recapTable.addCells(ITableBuilder.Orientation.LEFT, "Cache usable", this.cacheEnabled);
    recapTable.addCells(
        ITableBuilder.Orientation.LEFT, "Cache currently in use", getCacheCurrentlyInUse());
    recapTable.addCells(ITableBuilder.Orientation.LEFT, "Cache ratio", getRatio());
    recapTable.endTableAndAppend(stringBuilder);

    for (int i = 0; i < this.nodeAllocator.length; i++) {
      final ITableBuilder table = buildTableWithNumaNodeStatistics(i);
      table.endTableAndAppend(stringBuilder);
    }
  }

  private ITableBuilder buildTableWithNumaNodeStatistics(int i) {
    final ITableBuilder table = new TableBuilder();
    table.startTable(new int[] {20, 80});

    table.addCenteredCell("Off-heap Memory Allocation (Node id " + i + ")");

    final NumaNodeBlockAllocator numaAllocator = this.nodeAllocator[i];
    table.addLineSeparator();
    table.addCells(
        ITableBuilder.Orientation.CENTER,
        "minBlockSize",
        MessageUtil.printDataSize(numaAllocator.virtualBlockSize));
    table.addLineSeparator();
    table.addCells(ITableBuilder.Orientation.CENTER, "Size", "Info");
    table.addLineSeparator();
    final int nbOfAllocators = numaAllocator.allocators.length;
    final MinHeapLong heap = new MinHeapLong(nbOfAllocators);
    // The heap sorts the sizes ascending so the table lists them from smallest to largest.
    for (final Long allocationSize : numaAllocator.allocatorIndex.keySet()) {
      heap.tryAdd(allocationSize);
    }
    final int max = heap.size();
    for (int j = 0; j < max; j++) {
      final long size = heap.poll();
      final int pos = numaAllocator.getAllocatorPosition(size);
      // -1 from getAllocatorPosition means no allocator exists for this size.
      if (pos == -1) {
        // Case of not possible allocation
        table.addCells(
            ITableBuilder.Orientation.LEFT,
            MessageUtil.printDataSize(size),
            "No allocator available for size "
                + size
                + ". The system might be out of memory.");
      } else {
        final IBlockAllocator allocator = numaAllocator.allocators[pos];
        if (allocator != null) {
          table.addCells(
              ITableBuilder.Orientation.LEFT,
              MessageUtil.printDataSize(size),
              allocatorInfo(allocator));
        }
      }
      // Separators go between rows only; the closing one is added once below when there was at
      // least one row.
      if (j != max - 1) {
        table.addLineSeparator();
      }
    }
    if (max > 0) {
      table.addLineSeparator();
    }
    return table;
  }

  protected static String allocatorInfo(final IBlockAllocator allocator) {
    Object cell = null;
    if (allocator instanceof BlockAllocatorManager) {
      final BlockAllocatorManager manager = (BlockAllocatorManager) allocator;
      final StringBuilder sb = new StringBuilder();
      sb.append(BlockAllocator.class.getSimpleName())
          .append(" [hugePage=")
          .append(manager.useHugePage)
          .append("; ");
      int j = 0;
      final Iterator<ABlockAllocator> blockIt = manager.allocators.iterator();
      while (blockIt.hasNext()) {
        final ABlockAllocator b = blockIt.next();

        // Block size and capacity are printed once, from the first block allocator only.
        if (j == 0) {
          sb.append("block size=")
              .append(MessageUtil.printDataSize(b.blockSize))
              .append("; capacity=")
              .append(b.capacity)
              .append("; [");
        }

        sb.append("b")
            .append(j)
            .append("=[count=")
            .append(b.count)
            .append("; cache size=")
            .append(b.cache.size());
        if (blockIt.hasNext()) {
          sb.append("]; ");
        } else {
          sb.append("]");
        }
        j++;
      }
      sb.append("]]");
      cell = sb;
    } else {
      cell = allocator;
    }
    return cell.toString();
  }

  protected interface IBlockAllocatorFactory {
    /**
     * Creates an IBlockAllocator for the given block size and alignment (use of huge page)
     *
     * @param size of the smallest page allocated by this block allocator
     * @param blockSize the size of a block allocated by this block allocator
     * @param useHugePages indicates if this block allocator should use use huge pages
     * @return a new instance of IBlockAllocator
     */
    ABlockAllocator create(long size, long blockSize, boolean useHugePages);
  }

  protected abstract IBlockAllocatorFactory createBlockAllocatorFactory(int nodeId);
}
