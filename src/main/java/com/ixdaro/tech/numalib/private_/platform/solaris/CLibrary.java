package com.ixdaro.tech.numalib.private_.platform.solaris;

import com.sun.jna.Library;
import com.sun.jna.Structure;

/**
 * JNA binding of the memory calls of the Solaris C library; each method name must match the
 * exported function exactly. Addresses and sizes are passed as 64-bit values.
 */
public interface CLibrary extends Library {

	/** The {@code memcntl} command giving advice on the page size of a range. */
	int MC_HAT_ADVISE = 7;

	/** The argument of the {@code MC_HAT_ADVISE} command of {@code memcntl}. */
	@Structure.FieldOrder({"mha_cmd", "mha_flags", "mha_pagesize"})
	class memcntl_mha extends Structure {
		/** The kind of advice. */
		public int mha_cmd;
		/** Reserved, 0. */
		public int mha_flags;
		/** The advised page size, 0 to let the system choose. */
		public long mha_pagesize;
	}

	/** Maps memory; returns the address, -1 on failure. */
	long mmap(long addr, long len, int prot, int flags, int fildes, long off);

	/** Unmaps memory; returns 0, -1 on failure. */
	int munmap(long addr, long len);

	/** Gives advice on the use of memory; returns 0, -1 on failure. */
	int madvise(long addr, long len, int advice);

	/** Controls the management of memory; returns 0, -1 on failure. */
	int memcntl(long addr, long len, int cmd, memcntl_mha arg, int attr, int mask);

	/** Gets information on the memory at some addresses; returns 0, -1 on failure. */
	int meminfo(long[] inaddr, int addr_count, int[] info_req, int info_count, long[] outdata, int[] validity);

	/** Fills the supported page sizes; returns their number, -1 on failure. */
	int getpagesizes(long[] pagesize, int nelem);
}
