package com.ixdaro.tech.chunks.internal.direct.allocator.impl;

import com.ixdaro.tech.chunks.internal.direct.allocator.IBlockAllocator;
import com.ixdaro.tech.chunks.internal.heap.impl.MinHeapLongWithIndices;
import com.ixdaro.tech.chunks.internal.memory.INativeMemoryAllocator;
import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.api.properties.IxdaRoProperty;
import com.ixdaro.tech.core.api.properties.PropertyRegistry;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;
import com.ixdaro.tech.core.internal.log.MessageUtil;
import com.ixdaro.tech.core.internal.metrics.MemoryMetricsUtil;
import com.ixdaro.tech.core.internal.monitoring.JmxAttribute;

import gnu.trove.map.TLongLongMap;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Allocate memory for a given numa node by maintaining a map between the wanted size, and the
 * allocator that is used to allocate.
 */
public class NumaNodeBlockAllocator implements INativeMemoryAllocator {

  private static final Logger LOGGER = TechLoggerConstants.CHUNKS_ALLOCATION_LOGGER;

  @SuppressWarnings("deprecation")
  private static final java.util.logging.Logger OLD_LOGGER =
      java.util.logging.Logger.getLogger(NumaNodeBlockAllocator.class.getName());

  /**
   * Replaced by a longer copy when it grows, which makes the new array visible to readers that do
   * not take the lock.
   */
  protected volatile IBlockAllocator[] allocators;
  // mapped size -> position of its allocator in allocators
  protected final Map<Long, Integer> allocatorIndex;

  protected final long virtualBlockSize;
  protected final int nodeId;

  /**
   * Maps page-rounded allocation size to block size; null when the property is unset.
   */
  protected final TLongLongMap mapping;

  protected final ASlabMemoryAllocator parent;

  /**
   * Constructor.
   *
   * @param parent the parent
   * @param virtualBlockSize the desired virtual block size
   * @param nodeId the numa node id
   */
  public NumaNodeBlockAllocator(
      final ASlabMemoryAllocator parent, final long virtualBlockSize, final int nodeId) {
    this.parent = parent;
    this.virtualBlockSize = virtualBlockSize;
    this.nodeId = nodeId;

    final String mappingToParse = PropertyRegistry.getString(IxdaRoProperty.NATIVE_MMAPING_PROPERTY);
    this.mapping = mappingToParse != null ? NativeMemoryAllocatorUtil.parse(mappingToParse) : null;

    allocatorIndex = new ConcurrentHashMap<>();
    allocators = new IBlockAllocator[4];
  }

  /**
   * Sizes up to one page are kept as they are, larger ones are rounded up to a multiple of
   * PAGE_SIZE, e.g. with 4096-byte pages 5000 gives 8192.
   */
  protected long getMappedSize(final long size) {
    final long pageSize = PAGE_SIZE;
    if (pageSize >= size) {
      return size;
    } else { // size > PAGE_SIZE
      // Round up
      final long modulo = size % pageSize;
      return (size / pageSize + (modulo == 0 ? 0 : 1)) * pageSize;
    }
  }

  /**
   * Create an allocator for the given size.
   */
  protected IBlockAllocator createAllocator(final long size, final long mappedSize) {
    if (size > PAGE_SIZE && size % PAGE_SIZE != 0) {
      // The requested size is not a multiple of the page size.
      LoggerSwitcher.warning(
          OLD_LOGGER,
          LOGGER,
          () ->
              "Trying to allocate a chunk of size "
                  + size
                  + " bytes (not a multiple of "
                  + PAGE_SIZE
                  + " bytes (memory page)).");
    }
    // Uses the same threshold as MmapNativeMemoryAllocator, so sizes below it never go through the
    // block managers.
    if (size >= MmapNativeMemoryAllocator.MMAP_THRESHOLD) {
      final long blockSizeFromProperties = mapping != null ? mapping.get(mappedSize) : 0;

      // A mapping entry of 0, or no entry at all, falls back to the default virtual block size.
      final long blockSize = blockSizeFromProperties != 0 ? blockSizeFromProperties : virtualBlockSize;
      return new BlockAllocatorManager(
          parent.createBlockAllocatorFactory(nodeId),
          parent.tracker,
          mappedSize,
          blockSize);
    } else {
      // Small allocators are keyed and built with mappedSize.
      return new UnsafeAllocator(mappedSize);
    }
  }

  /**
   * Gets the associated allocator for the specified size.
   *
   * @param size requested allocation size
   * @return allocator
   */
  protected IBlockAllocator getOrCreateAllocator(final long size) {
    // Allocators are shared per mapped size, so 5000 and 8192 use the same allocator.
    final long mappedSize = getMappedSize(size);

    // Double-checked locking on allocatorIndex ensures that the allocator for a given size is
    // created only once.
    int allocatorPosition;
    if ((allocatorPosition = getAllocatorPosition(mappedSize)) != -1) {
      return allocators[allocatorPosition];
    }
    synchronized (allocatorIndex) {
      if ((allocatorPosition = getAllocatorPosition(mappedSize)) != -1) {
        return allocators[allocatorPosition];
      }
      final IBlockAllocator newAllocator = createAllocator(size, mappedSize);

      final IBlockAllocator[] elements = allocators;
      // Positions are handed out densely in creation order, so the next slot is always the current
      // map size.
      final int newPosition = allocatorIndex.size();
      // The allocator is published in the array before its position is recorded in
      // allocatorIndex.
      setAllocatorAt(newAllocator, elements, newPosition);

      final int recordedPosition = recordNewAllocationSize(mappedSize);
      assert recordedPosition == newPosition;

      return newAllocator;
    }
  }

  private void setAllocatorAt(
      IBlockAllocator newAllocator, IBlockAllocator[] elements, int position) {
    // The array grows by a single slot at a time; the initial four slots are filled in place
    // first.
    if (position == elements.length) {
      IBlockAllocator[] newElements = Arrays.copyOf(elements, elements.length + 1);
      newElements[position] = newAllocator;
      allocators = newElements;
    } else {
      allocators[position] = newAllocator;
    }
  }

  int getAllocatorPosition(final long allocationSize) {
    return allocatorIndex.getOrDefault(allocationSize, -1);
  }

  private int recordNewAllocationSize(final long allocationSize) {
    int currentSize = allocatorIndex.size();
    final Integer previous = allocatorIndex.put(allocationSize, currentSize);
    assert previous == null;
    return currentSize;
  }

  @Override
  public long allocateMemory(final long size, final int numaNodeId) {
    final long addr = getOrCreateAllocator(size).allocate();
    // The metrics and the MemoryTracker must be updated under the same condition
    MemoryMetricsUtil.sendAllocateMetrics(size, numaNodeId);
    return addr;
  }

  @Override
  public void freeMemory(final long address, final long size, int numaNodeId) {
    // Looks the allocator up again from the size, so free must be called with the size used to
    // allocate.
    getOrCreateAllocator(size).free(address);
    // The metrics and the MemoryTracker must be updated under the same condition
    MemoryMetricsUtil.sendFreeMetrics(size, numaNodeId);
  }

  @Override
  public int getNode() {
    return nodeId;
  }

  @JmxAttribute
  public String[] getAllocatorInfos() {
    // The array may hold unfilled slots or be replaced concurrently, so an entry can lack a
    // recorded size and show -1.
    int nbOfAllocators = allocators.length;
    final String[] infos = new String[nbOfAllocators];

    final MinHeapLongWithIndices h = new MinHeapLongWithIndices(infos.length);

    // Initialize infos
    for (int j = 0; j < infos.length; j++) {
      StringBuilder sb = new StringBuilder();
      // Find the allocation size whose allocator is at position j
      long size = -1L;
      for (Map.Entry<Long, Integer> entry : allocatorIndex.entrySet()) {
        if (entry.getValue() == j) {
          size = entry.getKey();
          break;
        }
      }
      sb.append(MessageUtil.printDataSize(size))
          .append(": ")
          .append(ASlabMemoryAllocator.allocatorInfo(allocators[j]));
      infos[j] = sb.toString();
      // The min-heap keyed on size orders the output by allocation size, smallest first.
      h.tryAdd(size, j);
    }
    // Poll the heap to sort the infos by allocation size
    final String[] infosSorted = new String[infos.length];
    for (int j = 0; j < infosSorted.length; j++) {
      infosSorted[j] = infos[h.peekIndex()];
      h.poll();
    }
    return infosSorted;
  }

  @JmxAttribute(desc = "Cache memory")
  public String getCacheMemoryMBean() {
    return MessageUtil.printDataSize(getCacheMemory());
  }

  protected long getCacheMemory() {
    long sum = 0;
    // Only block managers hold a cache; Unsafe allocators and empty slots add nothing.
    for (IBlockAllocator b : allocators) {
      if (b instanceof BlockAllocatorManager) {
        sum += ((BlockAllocatorManager) b).getCacheMemory();
      }
    }
    return sum;
  }

  @Override
  public String toString() {
    return Arrays.toString(this.getAllocatorInfos());
  }
}
