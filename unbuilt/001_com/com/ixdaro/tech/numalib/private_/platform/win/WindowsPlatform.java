/*
 * Windows implementation of `IPlatform`, backed by a lazily created singleton that loads kernel32
 * through JNA. The constructor gathers everything fixed for the run: the host name, the processor
 * layout via `ProcessorInformationHolder`, and the page sizes. It does this only on Windows;
 * elsewhere it leaves every field null. Memory methods wrap `VirtualAlloc`, `VirtualFree` and
 * `VirtualQuery`. `virtualAlloc` only reserves, `commit` and `decommit` change pages inside a
 * reservation, and `munmap` releases the whole reservation. NUMA methods report one node, 0.
 */
package com.ixdaro.tech.numalib.private_.platform.win;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.logging.common.internal.LoggerSwitcher;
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

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton for accessing the platform's main features using JNA bindings.
 * <p>
 * Methods of this class are called only on the concerned operating systems.
 * </p>
 *
 * @see IPlatform
 */
public final class WindowsPlatform implements IPlatform {

	/**
	 * Written only inside the synchronized block of `getInstance`; it stays null on non-Windows
	 * hosts.
	 */
	private static WindowsPlatform INSTANCE;

	private static final Logger LOGGER = TechLoggerConstants.NUMA_LOGGER;
	private static final Logger OLD_LOGGER = LoggerFactory.getLogger(WindowsPlatform.class);

	/**
	 * A null address tells `VirtualAlloc` to choose where to place the region.
	 */
	private static final WinDef.LPVOID MMAP_PTR_ARG = new WinDef.LPVOID(Pointer.NULL);

	/** Arguments for mmap/munmap */
	private static final WinDef.DWORD MMAP_MEM_ARG = new WinDef.DWORD(
			WinNT.MEM_COMMIT | WinNT.MEM_RESERVE);
	private static final WinDef.DWORD MMAP_PROT_ARG = new WinDef.DWORD(WinNT.PAGE_READWRITE);
	/**
	 * `VirtualFree` with `MEM_RELEASE` requires a size of zero and then frees the whole region
	 * that was reserved at the given base.
	 */
	private static final BaseTSD.SIZE_T MUNMAP_SIZE_ARG = new BaseTSD.SIZE_T(0);

	/**
	 * Stores information about the layout of processors.
	 */
	private final ProcessorInformationHolder processorInformationHolder;

	/** The name of the host it is running on */
	private final String hostname;

	/** The kernel32 library. */
	private final ExtendedKernel32 kernel32Lib;

	/**
	 * The base page size comes first; the large page minimum follows only when the processor
	 * reports one.
	 */
	private final long[] pageSizes;

	/**
	 * @return the singleton instance
	 */
	public static WindowsPlatform getInstance() {
		// Reading into a local first means the field is read once outside the lock on the common
		// path; the null check is repeated under the lock, so only one thread constructs the
		// instance.
		var result = INSTANCE;
		if (result == null) {
			synchronized (WindowsPlatform.class) {
				result = INSTANCE;
				// On non-Windows hosts no instance is created and callers receive null.
				if (result == null && Platform.isWindows()) {
					result = INSTANCE = new WindowsPlatform();
				}
			}
		}
		return result;
	}

	/**
	 * Creates the singleton instance.
	 *
	 * @throws UnsatisfiedLinkError if unable to load library or find required
	 *                              function
	 * @throws RuntimeException if the windows processor information could not be loaded.
	 * @throws RuntimeException if the page size information could not be loaded.
	 * @throws RuntimeException if the hostname could not be loaded.
	 */
	private WindowsPlatform() {
		// Picks which of the two loggers receives this constructor's messages.
		final var selectedLogger = LoggerSwitcher.select(LOGGER, List.of(OLD_LOGGER));
		if (!Platform.isWindows()) {
			// Fails fast when assertions are enabled; otherwise construction continues with null
			// fields, and later calls that dereference them throw.
			assert false;
			this.processorInformationHolder = null;
			this.hostname = null;
			this.kernel32Lib = null;
			this.pageSizes = null;
			selectedLogger.atWarn().log(() ->
					"""
					Tried to initialize a Windows library on a non Windows system.
					  Any call to the library will fail.""");
		} else {
			try {
				this.kernel32Lib = SaferNative.loadLibrary(ExtendedKernel32.LIBRARY_NAME, ExtendedKernel32.class,
						W32APIOptions.UNICODE_OPTIONS);

				// TODO is this necessary to print this?
				selectedLogger.atInfo().log(() -> "The kernel library was successfully loaded.");

				final IntByReference length = new IntByReference();
				// A null buffer only reports the needed length into `length`; the second call
				// fills an array of exactly that size.
				this.kernel32Lib.GetComputerName(null, length);
				final char[] name = new char[length.getValue()];
				this.kernel32Lib.GetComputerName(name, length);
				// `trim` drops any trailing characters at or below space, including NUL padding
				// left in the array.
				this.hostname = new String(name).trim();

				try {
					this.processorInformationHolder = ProcessorInformationHolder.build(this.kernel32Lib);
				} catch (Exception e) {
					// Wraps any failure from walking the processor data, checked or not, into one
					// runtime exception with a clear message.
					throw new IxdaRoRuntimeException("Failed loading processor information.", e);
				}

				final WinBase.SYSTEM_INFO systemInfo = new WinBase.SYSTEM_INFO();
				this.kernel32Lib.GetSystemInfo(systemInfo);
				final BaseTSD.SIZE_T largePageMinimum = this.kernel32Lib.GetLargePageMinimum();
				// A value of zero means large pages are unsupported, so the result then holds only
				// the base page size.
				if (largePageMinimum.longValue() != 0) {
					this.pageSizes = new long[] { systemInfo.dwPageSize.longValue(), largePageMinimum.longValue() };
				} else {
					this.pageSizes = new long[] { systemInfo.dwPageSize.longValue() };
				}
			} catch (RuntimeException e) {
				selectedLogger.atError()
					.setCause(e)
					.log(() -> "Could not load native windows platform information.");
				throw e;
			}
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
		final StringBuilder builder = new StringBuilder()
				.append(getClass().getSimpleName())
				.append(", hostname=").append(this.hostname)
				.append(", processorCount=").append(getProcessorCount())
				.append(", processors=").append(getProcessors())
				.append(", physicalCores=").append(getPhysicalCoreCount())
				.append(", NUMANodeCount=").append(getNUMANodeCount())
				.append(", NUMANodes=").append(getNUMANodes())
				.append(", processorInformationHolder=").append(this.processorInformationHolder);
		return builder.toString();
	}

	@Override
	public int getCurrentProcessorId() {
		WinDef.DWORDByReference result = new WinDef.DWORDByReference();
		this.kernel32Lib.GetCurrentProcessorNumberEx(result);
		final int rawResult = result.getValue().intValue();
		// PROCESSOR_NUMBER: 16-bit group followed by the 8-bit number within the group
		final int group = (rawResult & 0xffff);
		// For a value of 0x00050001, the group is 1 and the processor number inside it is 5, which
		// is then mapped to its flat id.
		final int processorId = (rawResult >> 16) & 0xff;
		return this.processorInformationHolder.getProcessorId(group, processorId);
	}

	@Override
	public long getCurrentProcessId() {
		return this.kernel32Lib.GetCurrentProcessId();
	}

	@Override
	public int getNumaNode(final int processorId) {
		return this.processorInformationHolder.getNumaNode(processorId);
	}

	@Override
	public int getCurrentNumaNode() {
		final int processorId = getCurrentProcessorId();
		return getNumaNode(processorId);
	}

	@Override
	public void setNumaNode(final int node) {
		// nothing
	}

	@Override
	public boolean isNumaAvailable() {
		return false;
	}

	@Override
	public int numaDistance(final int node1, final int node2) {
		// Node numbers are checked only against the upper bound, so any pair below the node count
		// (only 0,0 here) gives the same fixed distance.
		if (node1 < getNUMANodeCount() && node2 < getNUMANodeCount()) {
			return 10;
		}
		throw new IxdaRoRuntimeException(
				"At least one of the following node is not available on this system: node " + node1
						+ " or node " + node2 + ".");
	}

	@Override
	public int getPointerNode(final long pointer) {
		return 0;
	}

	@Override
	public long mmapAnon(final long size) {
		// =============================================
		//  MAP_ANONYMOUS
		// =============================================
		final WinDef.LPVOID ptr = this.kernel32Lib.VirtualAlloc(MMAP_PTR_ARG, new BaseTSD.SIZE_T(size),
				MMAP_MEM_ARG, MMAP_PROT_ARG);
		// The address is returned as a raw long; callers pass it back unchanged to `munmap`.
		final long nativePtr = Pointer.nativeValue(ptr.getPointer());
		if (nativePtr == 0) {
			throw new IllegalStateException(
					"Allocation failed. VirtualAlloc should have thrown a LastErrorException. ");
		} else {
			return nativePtr;
		}
	}

	@Override
	public void munmap(final long ptr, final long size) {
		// =============================================
		//  munmap
		// =============================================
		// releasing the whole region requires a size of zero
		final WinDef.BOOL success = this.kernel32Lib.VirtualFree(
				new WinDef.LPVOID(Pointer.createConstant(ptr)),
				MUNMAP_SIZE_ARG, ExtendedKernel32.DWORD_MEM_RELEASE
		);
		if (success.booleanValue()) {
			// nothing
		} else {
			throw new IllegalStateException(
					"De-allocation failed. VirtualFree should have thrown a LastErrorException. ");
		}
	}

	@Override
	public long virtualAlloc(final long size, final boolean useHugePage) {
		// we only use the MEM_RESERVE flag
		// the memory will be accessible *only* once committed
		final WinDef.LPVOID ptr = this.kernel32Lib.VirtualAlloc(MMAP_PTR_ARG, new BaseTSD.SIZE_T(size),
				new WinDef.DWORD(WinNT.MEM_RESERVE), MMAP_PROT_ARG);
		final long nativePtr = Pointer.nativeValue(ptr.getPointer());
		if (nativePtr == 0) {
			throw new IllegalStateException(
					"Allocation failed. VirtualAlloc should have thrown a LastErrorException.");
		} else {
			return nativePtr;
		}
	}

	@Override
	public void commit(final long address, final long size, final boolean useHugePage) {
		// The range must lie inside a region reserved earlier by `virtualAlloc`; the pages are
		// committed read-write.
		final WinDef.LPVOID ptr = this.kernel32Lib.VirtualAlloc(
				new WinDef.LPVOID(Pointer.createConstant(address)),
				new BaseTSD.SIZE_T(size),
				new WinDef.DWORD(WinNT.MEM_COMMIT),
				MMAP_PROT_ARG
		);
		if (Pointer.nativeValue(ptr.getPointer()) == 0) {
			throw new IllegalStateException(
					"Allocation failed. VirtualAlloc should have thrown a LastErrorException.");
		}
	}

	@Override
	public void decommit(final long ptr, final long size) {
		// Decommits `size` bytes from `ptr`; the address range stays reserved and can be committed
		// again with `commit`.
		final WinDef.BOOL success = this.kernel32Lib.VirtualFree(
				new WinDef.LPVOID(Pointer.createConstant(ptr)),
				new BaseTSD.SIZE_T(size),
				ExtendedKernel32.DWORD_MEM_DECOMMIT
		);
		if (success.booleanValue()) {
			// nothing
		} else {
			throw new IllegalStateException(
					"De-allocation failed. VirtualFree should have thrown a LastErrorException.");
		}
	}

	@Override
	public long getAvailableVirtualMemory() {
		final WinBase.MEMORYSTATUSEX memoryStatus = new WinBase.MEMORYSTATUSEX();
		if (this.kernel32Lib.GlobalMemoryStatusEx(memoryStatus)) {
			// Reports the unreserved, uncommitted virtual address space left to this process, not
			// physical memory.
			return memoryStatus.ullAvailVirtual.longValue();
		} else {
			throw new IxdaRoRuntimeException(
					"Getting memory status failed. GlobalMemoryStatusEx should have thrown a LastErrorException.");
		}
	}

	@Override
	public long[] getSupportedPageSizes() {
		// Returns the array stored at construction rather than a copy, so changes made by a caller
		// are seen by later callers.
		return this.pageSizes;
	}

	private int getMemoryState(final long ptr) {
		final WinNT.MEMORY_BASIC_INFORMATION information = new WinNT.MEMORY_BASIC_INFORMATION();
		// The structure's own size is passed as the buffer length; a zero result means nothing was
		// written into `information`.
		final BaseTSD.SIZE_T result = this.kernel32Lib.VirtualQuery(
				new WinDef.LPVOID(Pointer.createConstant(ptr)),
				information,
				new BaseTSD.SIZE_T(information.size())
		);

		if (result.longValue() == 0) {
			throw new IxdaRoRuntimeException(
					"Getting memory information failed. VirtualQuery should have thrown a LastErrorException.");
		} else {
			// `state` holds exactly one of the `MEM_COMMIT`, `MEM_RESERVE` or `MEM_FREE` values
			// for the page range containing `ptr`.
			return information.state.intValue();
		}
	}

	public boolean isReservered(final long ptr) {
		// A committed page reports `MEM_COMMIT` only, so this is false for committed memory even
		// though its range was reserved first.
		return (getMemoryState(ptr) & WinNT.MEM_RESERVE) != 0;
	}

	public boolean isCommitted(final long ptr) {
		return (getMemoryState(ptr) & WinNT.MEM_COMMIT) != 0;
	}

	public boolean isFree(final long ptr) {
		return (getMemoryState(ptr) & WinNT.MEM_FREE) != 0;
	}
}
