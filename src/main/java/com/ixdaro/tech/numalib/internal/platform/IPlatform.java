/*
 * Declares processor, NUMA node and native memory operations. The instance for the running
 * platform is taken from PlatformHelper.
 */
package com.ixdaro.tech.numalib.internal.platform;

import com.ixdaro.tech.numalib.internal.platform.share.PlatformHelper;

public interface IPlatform {

	/**
	 * As an interface constant, this is set once when the interface initialises and is shared by
	 * every caller, including PlatformUtil.
	 */
	IPlatform CURRENT_PLATFORM = PlatformHelper.CURRENT_PLATFORM;

	int getProcessorCount();

	int getCurrentProcessorId();

	long getCurrentProcessId();

	int getNumaNode(int processorId);

	int getCurrentNumaNode();

	void setNumaNode(int numaNode);

	int getNUMANodeCount();

	boolean isNumaAvailable();

	int numaDistance(int node1, int node2);

	int getPointerNode(long nativePointer);

	long mmapAnon(long length);

	void munmap(long address, long length);

	long virtualAlloc(long address, boolean hugePages);

	void commit(long address, long length, boolean hugePages);

	void decommit(long address, long length);

	long getAvailableVirtualMemory();

	long[] getSupportedPageSizes();

}
