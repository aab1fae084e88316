package com.ixdaro.tech.numalib.internal.platform.share;

import com.ixdaro.tech.numalib.internal.platform.IPlatform;

import java.util.Arrays;

/**
 * A virtual platform restrict an underlying platform to use only a subset of NUMA nodes.
 */
public class VirtualPlatform implements IPlatform {

  private final IPlatform underlying;
  private final int[] availableNodes;

  /**
   * Map: underlying node ID -> local node ID. If a node is not used, then it will be mapped to -1.
   */
  private final int[] reverseMapping;

  private final int allowedProcessorCount;

  /**
   * Wrap an {@link IPlatform} to restrict the use of NUMA usage.
   *
   * @param underlying The underlying platform.
   * @param availableNodes A list of NUMA nodes that are allowed to use.
   * @param allowedProcessorCount The number of processors allowed to be used. If equal to <pre>-1</pre>,
   * the same number of processors as the underlying platform.
   */
  public VirtualPlatform(
      final IPlatform underlying,
      final int[] availableNodes,
      final int allowedProcessorCount) {
    this.underlying = underlying;
    this.availableNodes = availableNodes;
    // Sized by the underlying node count, so any underlying node ID returned by the wrapped
    // platform can be looked up directly.
    this.reverseMapping = new int[this.underlying.getNUMANodeCount()];
    this.allowedProcessorCount = allowedProcessorCount;
    // Nodes not listed stay at -1, which callers of the node getters receive when the underlying
    // node is outside the allowed subset.
    Arrays.fill(this.reverseMapping, -1);

    for (int i = 0; i < this.availableNodes.length; i++) {
      final int node = this.availableNodes[i];
      // Only IDs past the end are rejected; a negative ID fails with
      // ArrayIndexOutOfBoundsException, and a duplicate keeps the last local index.
      if (node >= this.reverseMapping.length) {
        throw new IllegalArgumentException("The node " + node + " is not available in the current system.");
      }
      // Local node i stands for underlying node availableNodes[i]; e.g. availableNodes {2, 5}
      // gives reverseMapping[5] = 1.
      this.reverseMapping[node] = i;
    }

  }

  @Override
  public int getProcessorCount() {
    // Any value of zero or below, not just -1, falls back to the underlying processor count.
    return this.allowedProcessorCount > 0 ? this.allowedProcessorCount : this.underlying.getProcessorCount();
  }

  @Override
  public int getCurrentProcessorId() {
    return this.underlying.getCurrentProcessorId();
  }

  @Override
  public long getCurrentProcessId() {
    return this.underlying.getCurrentProcessId();
  }

  @Override
  public int getNumaNode(final int processorId) {
    // Translates the underlying node to a local index; yields -1 when the processor sits on a node
    // outside the subset.
    return this.reverseMapping[this.underlying.getNumaNode(processorId)];
  }

  @Override
  public int getCurrentNumaNode() {
    return this.reverseMapping[this.underlying.getCurrentNumaNode()];
  }

  @Override
  public void setNumaNode(final int node) {
    // -1 is passed through unchanged as "no specific node"; other values are local indices
    // translated back to underlying IDs.
    this.underlying.setNumaNode(node == -1 ? node : this.availableNodes[node]);
  }

  @Override
  public int getNUMANodeCount() {
    return this.availableNodes.length;
  }

  @Override
  public boolean isNumaAvailable() {
    return this.underlying.isNumaAvailable();
  }

  @Override
  public int numaDistance(final int node1, final int node2) {
    // Both arguments are local indices, e.g. (0, 1) with {2, 5} asks the underlying platform for
    // the distance between 2 and 5.
    return this.underlying.numaDistance(this.availableNodes[node1], this.availableNodes[node2]);
  }

  @Override
  public int getPointerNode(long pointer) {
    return this.reverseMapping[this.underlying.getPointerNode(pointer)];
  }

  @Override
  public String toString() {
    return "VirtualPlatform[ Underlying platform: " + this.underlying + ","
    		+ System.lineSeparator() + " Allowed nodes: " + Arrays.toString(this.availableNodes) + "]";
  }

  @Override
  public long mmapAnon(final long size) {
    return this.underlying.mmapAnon(size);
  }

  @Override
  public void munmap(long ptr, long size) {
    this.underlying.munmap(ptr, size);
  }

  @Override
  public long virtualAlloc(long size, final boolean useHugePage) {
    return this.underlying.virtualAlloc(size, useHugePage);
  }

  @Override
  public void commit(long ptr, long size, final boolean useHugePage) {
    this.underlying.commit(ptr, size, useHugePage);
  }

  @Override
  public void decommit(long ptr, long size) {
    this.underlying.decommit(ptr, size);
  }

  @Override
  public long getAvailableVirtualMemory() {
    return this.underlying.getAvailableVirtualMemory();
  }

  @Override
  public long[] getSupportedPageSizes() {
    return this.underlying.getSupportedPageSizes();
  }

  /**
   * Get the underlying platform.
   *
   * @return The underlying platform.
   */
  public IPlatform getUnderlying() {
    return this.underlying;
  }

}
