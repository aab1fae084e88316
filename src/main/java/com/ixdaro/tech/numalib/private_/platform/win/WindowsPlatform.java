package com.ixdaro.tech.numalib.private_.platform.win;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;
import com.ixdaro.tech.numalib.internal.platform.IPlatform;
import com.ixdaro.tech.numalib.private_.jna.impl.SaferNative;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.BaseTSD;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.W32APIOptions;

import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Singleton class representing the current Windows platform. */
public final class WindowsPlatform implements IPlatform {
	/** Single instance (single pattern). */
	private static WindowsPlatform INSTANCE;
	private static final Logger LOGGER = TechLoggerConstants.NUMA_LOGGER;
	private static final Logger OLD_LOGGER = Logger.getLogger(WindowsPlatform.class.getName());

	/** Specifics Windows constants. */
	private static final WinDef.LPVOID MMAP_PTR_ARG = new WinDef.LPVOID(Pointer.NULL);

	/**
	 * Commit and reserve together, so mmapAnon gets usable memory in one call.
	 */
	private static final WinDef.DWORD MMAP_MEM_ARG = new WinDef.DWORD(WinNT.MEM_COMMIT | WinNT.MEM_RESERVE);
	private static final WinDef.DWORD MMAP_PROT_ARG = new WinDef.DWORD(WinNT.PAGE_READWRITE);

	/**
	 * MEM_RELEASE requires a size of zero and frees the whole region that VirtualAlloc reserved.
	 * The size passed to munmap is therefore ignored.
	 */
	private static final com.sun.jna.platform.win32.BaseTSD.SIZE_T MUNMAP_SIZE_ARG = new BaseTSD.SIZE_T(0);

	private final ProcessorInformationHolder processorInformationHolder;

	/** Name of the {@link #INSTANCE local environment}. */
	private final String hostname;

	/** Access to utility kernel made available in {@link ExtendedKernel32}. */
	protected final ExtendedKernel32 kernel32Lib;

	/** List of the page sizes the platform supports. */
	protected final long[] pageSizes;

	/**
	 * Method to access the singleton instance.
	 *
	 * @return the unique instance of this class
	 */
	public static final WindowsPlatform getInstance() {
		// The single pattern is not thread-safe.
		// However, we can safely ignore this point because
		// - initializing vs not initializing does not change the singleton unicity
		// - nor does it affect the functionalities
		// At worst, the system would have to go through the synchronized block twice.
		WindowsPlatform instance = INSTANCE;
		// This check outside the lock keeps later calls from synchronizing.
		if (instance == null) {
			synchronized (WindowsPlatform.class) {
				// Second check in the synchronized block.
				instance = INSTANCE;
				// Off Windows, INSTANCE stays null and getInstance returns null, so callers must
				// check. The private constructor's non-Windows branch is never entered from here.
				if (instance == null && Platform.isWindows()) {
					instance = INSTANCE = new WindowsPlatform();
				}
			}
		}
		return instance;
	}

	/** Private constructor. Use {@link #getInstance()} instead. */
	private WindowsPlatform() {
		// If this branch is reached with assertions disabled, every field is null and any later
		// call throws NullPointerException.
		if (!Platform.isWindows()) {
			// Assert, because this path must not be reachable.
			assert false;

			this.processorInformationHolder = null;
			this.hostname = null;
			this.kernel32Lib = null;
			this.pageSizes = null;

			LoggerSwitcher.warning(
					OLD_LOGGER, LOGGER,
					() -> "Tried to initialize a Windows library on a non Windows system.\n" +
							"  Any call to the library will fail."
			);
			return;
		}

		// Initialize the various Windows library that we can use.
		try {
			this.kernel32Lib = SaferNative.loadLibrary("kernel32", ExtendedKernel32.class, W32APIOptions.UNICODE_OPTIONS);

			LoggerSwitcher.log(OLD_LOGGER, LOGGER, Level.CONFIG, () -> "The kernel library was successfully loaded.");

			// Get the local hostname.
			final IntByReference length = new IntByReference();
			// The first call, with a null buffer, only reports the required length. The second
			// call fills the buffer. trim strips any trailing NUL or whitespace from the char
			// array.
			this.kernel32Lib.GetComputerName(null, length);
			char[] name = new char[length.getValue()];
			this.kernel32Lib.GetComputerName(name, length);
			this.hostname = new String(name).trim();

			try {
				// Checked exceptions from the native walk are wrapped, so the outer catch can log
				// them and rethrow them as RuntimeException.
				this.processorInformationHolder = ProcessorInformationHolder.build(this.kernel32Lib);
			} catch (Exception e) {
				throw new IxdaRoRuntimeException("Failed loading processor information.", e);
			}

			// Retrieving page sizes.
			final WinBase.SYSTEM_INFO sInfo = new WinBase.SYSTEM_INFO();
			this.kernel32Lib.GetSystemInfo(sInfo);
			BaseTSD.SIZE_T largePageMinimum = this.kernel32Lib.GetLargePageMinimum();
			// A large-page minimum of zero means large pages are unsupported, and only the normal
			// page size is listed.
			if (largePageMinimum.longValue() != 0) {
				this.pageSizes = new long[] {
						sInfo.dwPageSize.longValue(),
						largePageMinimum.longValue()
				};
			} else {
				this.pageSizes = new long[]{sInfo.dwPageSize.longValue()};
			}
		} catch (RuntimeException e) {
			// The exception is logged here and then rethrown, so getInstance fails and INSTANCE
			// stays null. A later call will try again.
			LoggerSwitcher.severe(OLD_LOGGER, LOGGER, () -> "Could not load native windows platform information.", e);
			throw e;
		}
	}

	public Set<Integer> getProcessors() {
		return this.processorInformationHolder.getProcessors();
	}

	public Set<Integer> getNUMANodes() {
		return this.processorInformationHolder.getNUMANodes();
	}

	@Override
	public int getProcessorCount() {
		return getProcessors().size();
	}

	public int getPhysicalCoreCount() {
		return this.processorInformationHolder.getPhysicalCoreCount();
	}

	@Override
	public int getNUMANodeCount() {
		return getNUMANodes().size();
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder
				.append(this.getClass().getSimpleName())
				.append(", hostname=")
				.append(this.hostname)
				.append(", processorCount=")
				.append(getProcessorCount())
				.append(", processors=")
				.append(getProcessors())
				.append(", physicalCores=")
				.append(getPhysicalCoreCount())
				.append(", NUMANodeCount=")
				.append(getNUMANodeCount())
				.append(", NUMANodes=")
				.append(getNUMANodes())
				.append(", processorInformationHolder=")
				.append(this.processorInformationHolder);
		return builder.toString();
	}

	@Override
	public int getCurrentProcessorId() {
		WinDef.DWORDByReference procNumResult = new WinDef.DWORDByReference();
		this.kernel32Lib.GetCurrentProcessorNumberEx(procNumResult);
		int rawResult = procNumResult.getValue().intValue();
		// PROCESSOR_NUMBER layout: 16-bit group, then 8-bit number within the group.
		int group = rawResult & 0x0000_ffff;
		int processorId = rawResult >> 16 & 0x0000_00ff;
		return this.processorInformationHolder.getProcessorId(group, processorId);
	}

	@Override
	public long getCurrentProcessId() {
		return this.kernel32Lib.GetCurrentProcessId();
	}

	@Override
	public int getNumaNode(int processorId) {
		return processorInformationHolder.getNumaNode(processorId);
	}

	@Override
	public int getCurrentNumaNode() {
		int processorId = getCurrentProcessorId();
		return getNumaNode(processorId);
	}

	@Override
	public void setNumaNode(int node) {
		// NUMA binding is not supported on this platform.
	}

	@Override
	public boolean isNumaAvailable() {
		// In a first iteration, it is not available.
		return false;
	}

	@Override
	public int numaDistance(int node1, int node2) {
		// Only the upper bound is checked. A negative node passes this test and gets 10 back.
		if (node1 >= getNUMANodeCount() || node2 >= getNUMANodeCount()) {
			throw new IxdaRoRuntimeException(
					"At least one of the following node is not available on this system: node " +
							node1 + " or node " + node2 + "."
			);
		} else {
			// In a first version, all node are considered to be equidistant.
			// We uniformly return the local distance (cf numaDistance
			// documentation).
			return 10;
		}
	}

	@Override
	public int getPointerNode(long pointer) {
		// In a first version, no memory mapping to specific node is implemented.
		// Thus, we always return the same mock node.
		return 0;
	}

	@Override
	public long mmapAnon(long size) {
		// In case of failure, VirtualAlloc will raise a LastErrorException.
		WinDef.LPVOID ptr = this.kernel32Lib.VirtualAlloc(
				MMAP_PTR_ARG,
				new BaseTSD.SIZE_T(size),
				MMAP_MEM_ARG,
				MMAP_PROT_ARG
		);

		// A native value of zero means a null pointer. ptr itself is dereferenced first, so a null
		// LPVOID would throw NullPointerException before this check.
		long nativePtr = Pointer.nativeValue(ptr.getPointer());
		if(nativePtr == 0){
			// This path should never occur because in case of failure, an exception will be raised.
			throw new IllegalStateException("Allocation failed. VirtualAlloc should have thrown a LastErrorException. ");
		}else {
			return nativePtr;
		}
	}

	@Override
	public void munmap(long ptr, long size) {
		// To release the entire region, dwSize must be 0.

		// In case of failure, VirtualFree will raise a LastErrorException.
		WinDef.BOOL success = this.kernel32Lib.VirtualFree(
				new WinDef.LPVOID(Pointer.createConstant(ptr)),
				MUNMAP_SIZE_ARG,
				ExtendedKernel32.DWORD_MEM_RELEASE
		);

		if(!success.booleanValue()){
			// This path can never occur because in case of failure an exception will be raised.
			throw new IllegalStateException("De-allocation failed. VirtualFree should have thrown a LastErrorException. ");
		}
	}

	@Override
	public long virtualAlloc(long size, boolean useHugePage) {
		// In case of failure an exception will be raised.
		final WinDef.LPVOID ptr = this.kernel32Lib.VirtualAlloc(
				MMAP_PTR_ARG, new BaseTSD.SIZE_T(size),
				new WinDef.DWORD(WinNT.MEM_RESERVE),
				MMAP_PROT_ARG
		);
		long nativePtr = Pointer.nativeValue(ptr.getPointer());
		if(nativePtr == 0L){
			// By default, the exception should have been thrown, but we never know.
			throw new IllegalStateException("Allocation failed. VirtualAlloc should have thrown a LastErrorException.");
		}else {
			return nativePtr;
		}
	}

	@Override
	public void commit(long address, long size, boolean useHugePage) {
		// In case of failure an exception will be raised.
		WinDef.LPVOID ptr = this.kernel32Lib.VirtualAlloc(
				new WinDef.LPVOID(Pointer.createConstant(address)),
				new BaseTSD.SIZE_T(size),
				new WinDef.DWORD(WinNT.MEM_COMMIT),
				MMAP_PROT_ARG
		);
		long nativePtr = Pointer.nativeValue(ptr.getPointer());
		if(nativePtr == 0){
			// By default, the exception should have been thrown, but we never know.
			throw new IllegalStateException("Allocation failed. VirtualAlloc should have thrown a LastErrorException.");
		}
	}

	@Override
	public void decommit(long ptr, long size) {
		// In case of failure, it will raise an exception.
		WinDef.BOOL success = this.kernel32Lib.VirtualFree(
				new WinDef.LPVOID(Pointer.createConstant(ptr)),
				new BaseTSD.SIZE_T(size),
				ExtendedKernel32.DWORD_MEM_DECOMMIT
		);
		if(!success.booleanValue()){
			// By default, the exception should have been thrown, but we never know.
			throw new IllegalStateException("De-allocation failed. VirtualFree should have thrown a LastErrorException.");
		}
	}

	@Override
	public long getAvailableVirtualMemory() {
		WinBase.MEMORYSTATUSEX aMemoryStatus = new WinBase.MEMORYSTATUSEX();

		if (!this.kernel32Lib.GlobalMemoryStatusEx(aMemoryStatus)) {
			// In case of failure, an exception will have been thrown.
			throw new IxdaRoRuntimeException("Getting memory status failed. GlobalMemoryStatusEx should have thrown a LastErrorException.");
		}else {
			// The value is read as a long, so an available amount of 2^63 bytes or more would come
			// out negative.
			return aMemoryStatus.ullAvailVirtual.longValue();
		}
	}

	@Override
	public long[] getSupportedPageSizes() {
		// The internal array is returned directly, so a caller that modifies it changes what later
		// callers see.
		return this.pageSizes;
	}

	/**
	 * Returns the state flags of the region containing ptr, such as MEM_COMMIT, MEM_RESERVE or
	 * MEM_FREE. A zero result from VirtualQuery means no information was written.
	 */
	private int getMemoryState(long ptr){
		WinNT.MEMORY_BASIC_INFORMATION aMemoryInfo = new WinNT.MEMORY_BASIC_INFORMATION();

		// In case of failure, an exception will be raised.
		BaseTSD.SIZE_T result = this.kernel32Lib.VirtualQuery(
				new WinDef.LPVOID(Pointer.createConstant(ptr)),
				aMemoryInfo,
				new BaseTSD.SIZE_T(aMemoryInfo.size())
		);

		if(result.longValue() == 0L){
			// By default, the exception should have been thrown, but we never know.
			throw new IxdaRoRuntimeException("Getting memory information failed. VirtualQuery should have thrown a LastErrorException.");
		} else {
			// The state of the memory pages in the region.
			return aMemoryInfo.state.intValue();
		}
	}

	public boolean isReservered(long ptr) {
		return (getMemoryState(ptr) & WinNT.MEM_RESERVE) != 0;
	}

	public boolean isCommitted(long ptr) {
		return (getMemoryState(ptr) & WinNT.MEM_COMMIT) != 0;
	}

	public boolean isFree(long ptr) {
		return (getMemoryState(ptr) & WinNT.MEM_FREE) != 0;
	}

}
