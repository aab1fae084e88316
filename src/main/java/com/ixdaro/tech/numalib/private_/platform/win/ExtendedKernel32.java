package com.ixdaro.tech.numalib.private_.platform.win;

import com.sun.jna.LastErrorException;
import com.sun.jna.platform.win32.BaseTSD;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;

/**
 * JNA binding of kernel32 that adds the virtual memory calls and the processor number query not
 * declared by Kernel32; each method name must match the exported function exactly.
 */
public interface ExtendedKernel32 extends Kernel32 {

	/** The name of the library. */
	String LIBRARY_NAME = "kernel32";

	/* COMMON VALUES */

	/** The <code>VirtualFree</code> constant for the release action. */
	int MEM_RELEASE = 0x00008000;
	/** The <code>VirtualFree</code> constant for the decommit action. */
	int MEM_DECOMMIT = 0x00004000;

	/**
	 * Allocates memory using large page support.
	 */
	int MEM_LARGE_PAGES = 0x20000000;

	/* DWORD LEFT AS CONSTANTS */
	WinDef.DWORD DWORD_MEM_COMMIT = new WinDef.DWORD(WinNT.MEM_COMMIT);
	/**
	 * Kept as prebuilt DWORD values so that each free call reuses them instead of wrapping the int
	 * flag again.
	 */
	WinDef.DWORD DWORD_MEM_DECOMMIT = new WinDef.DWORD(MEM_DECOMMIT);
	WinDef.DWORD DWORD_MEM_RELEASE = new WinDef.DWORD(MEM_RELEASE);

	/* MMAP FUNCTIONS */

	/**
	 * Map the memory region.
	 *
	 * @param address      the address to use; set to null to let the system choose.
	 * @param size         the size of the region to return.
	 * @param allocateType the type of allocation being made: mmap, pages, etc.
	 * @param protectType  the protection to set on the page(s).
	 * @return null if no pointer was obtained, a pointer to the mapped location
	 *         otherwise.
	 *
	 * @throws LastErrorException if the operation failed.
	 */
	WinDef.LPVOID VirtualAlloc(WinDef.LPVOID address, BaseTSD.SIZE_T size, WinDef.DWORD allocateType, WinDef.DWORD protectType)
			throws LastErrorException;

	/**
	 * Frees the memory mapped region.
	 *
	 * @param address the address to use, must be within the region returned by
	 *                VirtualAlloc.
	 * @param size    the size of the region to unmap. Must be zero when freeType ==
	 *                MEM_RELEASE.
	 * @param flags   the type of free operation to perform: release or decommit.
	 * @return if the operation succeeds, it will return a non-zero value
	 *         (<code>TRUE</code>); if it fails, the return value will be
	 *         <code>FALSE</code>
	 *
	 * @throws LastErrorException if the operation failed.
	 */
	WinDef.BOOL VirtualFree(final WinDef.LPVOID address, final BaseTSD.SIZE_T size, final WinDef.DWORD flags)
			throws LastErrorException;

	/**
	 * Queries the state of the region.
	 *
	 * @param address the address to use, must be within the region returned by
	 *                VirtualAlloc.
	 * @param buffer  pointer to a buffer to fill with the information.
	 * @param length  the size of the memory information to retrieve.
	 * @return if the operation succeeds, the return value is the actual number of
	 *         bytes returned in the information buffer
	 *
	 * @throws LastErrorException if the operation failed.
	 */
	BaseTSD.SIZE_T VirtualQuery(final WinDef.LPVOID address, final WinNT.MEMORY_BASIC_INFORMATION buffer, final BaseTSD.SIZE_T length) throws LastErrorException;

	/**
	 * The large page size for the processor.
	 *
	 * If the processor does not support large pages, the return value is zero.
	 */
	BaseTSD.SIZE_T GetLargePageMinimum();

	/**
	 * The output is read as a packed PROCESSOR_NUMBER: the group in the low 16 bits and the number
	 * within the group in the next 8 bits.
	 */
	void GetCurrentProcessorNumberEx(WinDef.DWORDByReference processorNumber);
}
