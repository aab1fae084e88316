package com.ixdaro.tech.numalib.private_.platform.solaris;

/** The flags of the Solaris memory calls ({@code sys/mman.h}). */
public final class SolarisShared {

	/**
	 * These are bit flags combined with | before the call. PROT_WRITE and MAP_PRIVATE share 0x2
	 * but go to different mmap arguments, so the PROT_ and MAP_ flags must not be mixed.
	 */
	private SolarisShared() {}

	/** Pages can be read. */
	public static final int PROT_READ = 0x1;
	/** Pages can be written. */
	public static final int PROT_WRITE = 0x2;

	/** Changes are private. */
	public static final int MAP_PRIVATE = 0x2;
	/** The mapping is placed exactly at the given address. */
	public static final int MAP_FIXED = 0x10;
	/** No swap space is reserved for the mapping. */
	public static final int MAP_NORESERVE = 0x40;
	/** The mapping has no backing file. */
	public static final int MAP_ANON = 0x100;
	/** The given address is an alignment for the mapping. */
	public static final int MAP_ALIGN = 0x200;
}
