package com.ixdaro.tech.numalib.internal.platform.linux;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.internal.util.UnsafeUtil;
import com.ixdaro.tech.numalib.internal.platform.IPlatform;
import com.ixdaro.tech.numalib.private_.jna.impl.SaferNative;
import com.sun.jna.Library;
import com.sun.jna.Pointer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Linux platform.
 *
 * <p>The processors and the NUMA nodes are read from the layout that the kernel exposes under
 * {@code /sys/devices/system}: the online processors ({@code cpu/online}), the online nodes
 * ({@code node/online}) with their processors ({@code nodeN/cpulist}) and their distances ({@code
 * nodeN/distance}). Where no NUMA layout is found, the machine is one node holding every processor;
 * where no processor list is found, the processors are those the JVM sees.
 *
 * <p>The nodes are numbered from 0 in the order of their kernel ids. The memory and thread calls go
 * to the C library through JNA.
 */
public class LinuxPlatform implements IPlatform {

	private static final Logger LOGGER = TechLoggerConstants.NUMA_LOGGER;

	/** JNA binding of the C library calls used by the platform. */
	public interface LibC extends Library {

		/** Maps memory; returns the address, -1 on failure. */
		long mmap(long addr, long length, int prot, int flags, int fd, long offset);

		/** Unmaps memory; returns 0, -1 on failure. */
		int munmap(long addr, long length);

		/** Gives advice on the use of memory; returns 0, -1 on failure. */
		int madvise(long addr, long length, int advice);

		/** Gets the processor the calling thread runs on, -1 on failure. */
		int sched_getcpu();

		/** Sets the processors a thread (0 for the calling one) may run on; returns 0, -1 on failure. */
		int sched_setaffinity(int pid, long cpusetsize, long[] mask);

		/** Makes a system call. */
		long syscall(long number, Object... args);
	}

	/** Pages can be read. */
	protected static final int PROT_READ = 0x1;
	/** Pages can be written. */
	protected static final int PROT_WRITE = 0x2;
	/** Changes are private. */
	protected static final int MAP_PRIVATE = 0x02;
	/** The mapping has no backing file. */
	protected static final int MAP_ANONYMOUS = 0x20;
	/** No swap space is reserved for the mapping. */
	protected static final int MAP_NORESERVE = 0x4000;
	/** The pages of the range can be freed. */
	protected static final int MADV_DONTNEED = 4;
	/** The range should use transparent huge pages. */
	protected static final int MADV_HUGEPAGE = 14;
	/** The error code of a lack of memory. */
	protected static final int ENOMEM = 12;
	/** The {@code get_mempolicy} flags asking for the node of an address. */
	protected static final int MPOL_F_NODE_ADDR = 0x1 | 0x2;
	/** The value of {@code vm.overcommit_memory} under which no memory is given beyond the swap. */
	protected static final int STRICT_OVERCOMMIT = 2;

	/** The root of the file system the layout is read from. */
	protected final Path root;

	/** The C library, {@code null} when it could not be loaded. */
	protected final LibC libc;

	/** The ids of the online processors, in ascending order. */
	protected final int[] processors;

	/** The kernel id of each node. */
	protected final int[] nodeIds;

	/** The node of each processor, by processor id; -1 for the processors that are not online. */
	protected final int[] processorNodes;

	/** The processors of each node. */
	protected final int[][] nodeProcessors;

	/** The distance between each pair of nodes. */
	protected final int[][] distances;

	/** Creates the platform of the running machine. */
	public LinuxPlatform() {
		this(Path.of("/"));
	}

	/**
	 * Creates the platform whose layout is read under the given root.
	 *
	 * @param root the root of the file system holding {@code sys/devices/system}
	 */
	protected LinuxPlatform(final Path root) {
		this.root = root;
		this.libc = loadLibC();

		final String onlineProcessors = read("sys/devices/system/cpu/online");
		if (onlineProcessors != null) {
			this.processors = parseList(onlineProcessors);
		} else {
			// Without the kernel list, processors are assumed to be numbered 0 to n-1 from the
			// count the JVM reports.
			this.processors = new int[Runtime.getRuntime().availableProcessors()];
			Arrays.setAll(this.processors, i -> i);
		}
		// The node table is indexed by processor id, so its size comes from the highest id, not
		// the count. For an online list of "0-3,8", it has 9 slots, and slots 4 to 7 stay -1.
		final int maxProcessor = this.processors.length == 0 ? 0 : this.processors[this.processors.length - 1];
		this.processorNodes = new int[maxProcessor + 1];
		Arrays.fill(this.processorNodes, -1);

		final String onlineNodes = read("sys/devices/system/node/online");
		if (onlineNodes != null) {
			this.nodeIds = parseList(onlineNodes);
		} else {
			// With no node list, the machine is one node, and its index 0 is used as its kernel
			// id.
			this.nodeIds = new int[] {0};
		}
		this.nodeProcessors = new int[this.nodeIds.length][];
		this.distances = new int[this.nodeIds.length][];
		for (int node = 0; node < this.nodeIds.length; node++) {
			// Node files are only read when the kernel lists nodes. Otherwise the single node
			// holds every online processor and gets the default distances.
			final String cpus = onlineNodes == null ? null : read(nodeFile(node, "cpulist"));
			this.nodeProcessors[node] = cpus == null ? this.processors : parseList(cpus);
			for (final int processor : this.nodeProcessors[node]) {
				// A node may list a processor above the highest online id, which has no slot in
				// the table.
				if (processor < this.processorNodes.length) {
					this.processorNodes[processor] = node;
				}
			}
			// Nodes are indexed from 0, in the same order as the ids parsed from the kernel's
			// list.
			this.distances[node] = readDistances(onlineNodes == null ? null : read(nodeFile(node, "distance")), node);
		}
		LOGGER.log(Level.CONFIG, () -> "Linux platform: " + this);
	}

	/**
	 * A missing C library does not stop construction. The layout queries still work, and the
	 * native calls fail later through libc(String).
	 */
	private static LibC loadLibC() {
		try {
			return SaferNative.loadLibrary("c", LibC.class);
		} catch (final UnsatisfiedLinkError e) {
			LOGGER.log(Level.WARNING, e, () -> "Unable to load the C library: the native calls are not available.");
			return null;
		}
	}

	private String nodeFile(final int node, final String name) {
		return "sys/devices/system/node/node" + this.nodeIds[node] + "/" + name;
	}

	/** Reads a file under the root, {@code null} if there is none. */
	protected String read(final String file) {
		final Path path = this.root.resolve(file);
		// A missing file gives null, which the constructor reads as "no such layout". An existing
		// file that cannot be read throws.
		if (!Files.isRegularFile(path)) {
			return null;
		}
		try {
			// Trimming removes the trailing newline that the kernel writes after the value.
			return Files.readString(path).trim();
		} catch (final IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Parses a list of ids as the kernel writes it, such as {@code 0-3,8,10-11}.
	 *
	 * @param list the list
	 * @return the ids, in ascending order
	 */
	protected static int[] parseList(final String list) {
		final List<Integer> ids = new ArrayList<>();
		for (final String range : list.split(",")) {
			if (range.isBlank()) {
				continue;
			}
			final String[] bounds = range.trim().split("-");
			final int from = Integer.parseInt(bounds[0]);
			final int to = bounds.length > 1 ? Integer.parseInt(bounds[1]) : from;
			for (int id = from; id <= to; id++) {
				ids.add(id);
			}
		}
		// Sorting and removing duplicates means overlapping ranges count once. For example,
		// "0-3,2-5" gives 0 to 5.
		return ids.stream().mapToInt(Integer::intValue).sorted().distinct().toArray();
	}

	private int[] readDistances(final String line, final int node) {
		final int[] result = new int[this.nodeIds.length];
		if (line == null) {
			// The distances of the kernel when it has none: 10 to itself, 20 to the others.
			Arrays.fill(result, 20);
			result[node] = 10;
			return result;
		}
		// One distance to each online node, in the order of their ids.
		final String[] values = line.trim().split("\\s+");
		for (int other = 0; other < result.length; other++) {
			// Column i holds the distance to the node at index i, because both follow the kernel
			// id order.
			result[other] = Integer.parseInt(values[other]);
		}
		return result;
	}

	/**
	 * Checks that the kernel lets a process reserve more virtual memory than it uses, as the slab
	 * allocators do.
	 *
	 * @throws IllegalStateException if {@code vm.overcommit_memory} is 2 (strict accounting)
	 */
	public void ensureOverCommitMemoryParameter() {
		final String value = read("proc/sys/vm/overcommit_memory");
		// When the file is absent, there is nothing to check and no exception is thrown.
		if (value != null && Integer.parseInt(value) == STRICT_OVERCOMMIT) {
			throw new IllegalStateException(
					"vm.overcommit_memory is " + STRICT_OVERCOMMIT + ": the kernel refuses to reserve virtual memory"
							+ " beyond the swap. Set it to 0 (heuristic) or 1 (always).");
		}
	}

	protected LibC libc(final String function) {
		if (this.libc == null) {
			throw new IxdaRoRuntimeException(
					"C Library could not be loaded on your system. Calls to " + function + " are not available.");
		}
		return this.libc;
	}

	/** Throws the failure of a native call, a lack of memory as an {@link OutOfMemoryError}. */
	protected static void throwLastError(final String function, final long size) {
		final int errno = SaferNative.getLastError();
		// A lack of memory becomes an OutOfMemoryError, so callers see it the same way as a heap
		// exhaustion.
		if (errno == ENOMEM) {
			throw new OutOfMemoryError(function + " could not get " + size + " bytes: no memory is available.");
		}
		throw new IllegalStateException(function + " failed with errno " + errno + " (" + size + " bytes).");
	}

	@Override
	public int getProcessorCount() {
		return this.processors.length;
	}

	@Override
	public int getCurrentProcessorId() {
		final int processor = libc("sched_getcpu").sched_getcpu();
		if (processor == -1) {
			throwLastError("sched_getcpu", 0);
		}
		return processor;
	}

	@Override
	public long getCurrentProcessId() {
		return ProcessHandle.current().pid();
	}

	@Override
	public int getNumaNode(final int processorId) {
		// The ids of offline processors between online ones are still in range, so the -1 marker
		// also has to be checked.
		if (processorId < 0 || processorId >= this.processorNodes.length || this.processorNodes[processorId] == -1) {
			throw new IllegalArgumentException("The processor " + processorId + " is not online.");
		}
		return this.processorNodes[processorId];
	}

	@Override
	public int getCurrentNumaNode() {
		return getNumaNode(getCurrentProcessorId());
	}

	/**
	 * Binds the calling thread to the processors of a node, or to every online processor for -1.
	 */
	@Override
	public void setNumaNode(final int numaNode) {
		// A node here is the index from 0, not the kernel id. An index outside the nodes throws
		// before any native call.
		final int[] allowed = numaNode == -1 ? this.processors : this.nodeProcessors[numaNode];
		// One bit per processor id, rounded up with a spare word. With 64 slots, the mask has 2
		// words, and processor 63 is bit 63 of word 0.
		final long[] mask = new long[this.processorNodes.length / Long.SIZE + 1];
		for (final int processor : allowed) {
			mask[processor / Long.SIZE] |= 1L << (processor % Long.SIZE);
		}
		// A pid of 0 targets the calling thread, and the size is given in bytes, not in words.
		if (libc("sched_setaffinity").sched_setaffinity(0, (long) mask.length * Long.BYTES, mask) == -1) {
			throwLastError("sched_setaffinity", 0);
		}
	}

	@Override
	public int getNUMANodeCount() {
		return this.nodeIds.length;
	}

	@Override
	public boolean isNumaAvailable() {
		return this.nodeIds.length > 1;
	}

	@Override
	public int numaDistance(final int node1, final int node2) {
		return this.distances[node1][node2];
	}

	@Override
	public int getPointerNode(final long nativePointer) {
		// With a single node, the answer is known without the system call, so it needs neither the
		// C library nor a known call number.
		if (this.nodeIds.length == 1) {
			return 0;
		}
		// The number of the get_mempolicy system call differs by architecture. Any other
		// architecture throws.
		final long getMempolicy = switch (System.getProperty("os.arch")) {
			case "amd64", "x86_64" -> 239L;
			case "aarch64" -> 236L;
			default -> throw new UnsupportedOperationException(
					"get_mempolicy is not known on " + System.getProperty("os.arch"));
		};
		// A one-element array gives the call a place to write the kernel id of the node.
		final int[] node = {-1};
		final long status = libc("get_mempolicy")
				.syscall(getMempolicy, node, Pointer.NULL, 0L, new Pointer(nativePointer), (long) MPOL_F_NODE_ADDR);
		if (status != 0) {
			throwLastError("get_mempolicy", 0);
		}
		// The kernel id is turned back into the node index the rest of the platform uses.
		for (int i = 0; i < this.nodeIds.length; i++) {
			if (this.nodeIds[i] == node[0]) {
				return i;
			}
		}
		throw new IllegalStateException("The memory at " + nativePointer + " is on the offline node " + node[0]);
	}

	@Override
	public long mmapAnon(final long length) {
		return mmap(length, MAP_PRIVATE | MAP_ANONYMOUS);
	}

	private long mmap(final long length, final int flags) {
		// Address 0 lets the kernel choose the placement. The descriptor -1 and offset 0 go with
		// an anonymous mapping.
		final long address = libc("mmap").mmap(0L, length, PROT_READ | PROT_WRITE, flags, -1, 0L);
		if (address == -1L) {
			throwLastError("mmap", length);
		}
		return address;
	}

	@Override
	public void munmap(final long address, final long length) {
		if (libc("munmap").munmap(address, length) != 0) {
			throwLastError("munmap", length);
		}
	}

	/**
	 * Reserves a range of virtual memory without reserving swap: the physical memory is only taken
	 * when the pages are first written.
	 */
	@Override
	public long virtualAlloc(final long length, final boolean hugePages) {
		// Without swap reservation, a large range can be reserved under heuristic overcommit
		// without being counted against the available memory.
		return mmap(length, MAP_PRIVATE | MAP_ANONYMOUS | MAP_NORESERVE);
	}

	/**
	 * Commits a range reserved by {@link #virtualAlloc(long, boolean)}: its pages are given on first
	 * write, so only the advice to use huge pages is given here.
	 */
	@Override
	public void commit(final long address, final long length, final boolean hugePages) {
		if (hugePages) {
			// Only an advice: the kernel may not have transparent huge pages.
			libc("madvise").madvise(address, length, MADV_HUGEPAGE);
		}
	}

	/** Gives the physical pages of a range back to the system, keeping the range reserved. */
	@Override
	public void decommit(final long address, final long length) {
		// After MADV_DONTNEED, a private anonymous page reads back as zero when it is touched
		// again.
		if (libc("madvise").madvise(address, length, MADV_DONTNEED) != 0) {
			throwLastError("madvise", length);
		}
	}

	@Override
	public long getAvailableVirtualMemory() {
		// Assume a 47-bit virtual address space.
		return 1L << 47;
	}

	/** Gets the size of the pages and of the huge pages the kernel offers, in ascending order. */
	@Override
	public long[] getSupportedPageSizes() {
		final List<Long> sizes = new ArrayList<>();
		sizes.add((long) UnsafeUtil.pageSize());
		final Path hugePages = this.root.resolve("sys/kernel/mm/hugepages");
		if (Files.isDirectory(hugePages)) {
			try (DirectoryStream<Path> directories = Files.newDirectoryStream(hugePages, "hugepages-*kB")) {
				for (final Path directory : directories) {
					final String name = directory.getFileName().toString();
					// For a directory named "hugepages-2048kB", the digits between the prefix and
					// "kB" give 2048 * 1024 = 2097152 bytes.
					sizes.add(Long.parseLong(name.substring("hugepages-".length(), name.length() - 2)) * 1024L);
				}
			} catch (final IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		// Sorting and removing duplicates keep the ascending order, even when a huge page size
		// equals the base page size.
		return sizes.stream().mapToLong(Long::longValue).sorted().distinct().toArray();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName()
				+ ", processorCount=" + getProcessorCount()
				+ ", NUMANodeCount=" + getNUMANodeCount()
				+ ", NUMANodes=" + Arrays.toString(this.nodeIds);
	}
}
