package com.ixdaro.tech.numalib.private_.platform.solaris;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;
import com.ixdaro.tech.numalib.internal.platform.IPlatform;
import com.ixdaro.tech.numalib.private_.jna.impl.EnumTypeMapper;
import com.ixdaro.tech.numalib.private_.jna.impl.SaferNative;
import com.sun.jna.Platform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SolarisPlatform implements IPlatform {

	private static Logger LOGGER = TechLoggerConstants.NUMA_LOGGER;
	private static Logger OLD_LOGGER = Logger.getLogger(SolarisPlatform.class.getName());
	protected final LgrpLibrary lgrpLib;
	protected final CLibrary stdcLib;
	protected static SolarisPlatform INSTANCE;
	protected static final int LGRP_VERSION = 1;
	protected final boolean numaAvailable;
	protected final long cookie;
	protected final int[] leaves;
	protected final int[] lgroupToNode;
	protected int[][] numaMatrix;
	protected final long[] pageSizes;
	protected final CLibrary.memcntl_mha adviseHugePageArg;

	protected SolarisPlatform() {
		if (!Platform.isSolaris()) {
			// We should never get here.
			assert false;
			this.lgrpLib = null;
			this.stdcLib = null;
			this.cookie = -1;
			this.leaves = null;
			this.lgroupToNode = null;
			this.numaAvailable = false;
			this.pageSizes = null;
			this.adviseHugePageArg = null;
			LoggerSwitcher.warning(
					OLD_LOGGER,
					LOGGER,
					() ->
			"Tried to initialize a Solaris native library on a non-solaris system."
			);
		}
		else {
			final Map<String, Object> options = new HashMap<>();
			options.put(com.sun.jna.Library.OPTION_TYPE_MAPPER, new EnumTypeMapper());

			// Can we access the native library ?
			LgrpLibrary lgrpLibCandidate;
			try {
				lgrpLibCandidate = SaferNative.loadLibrary("lgrp", LgrpLibrary.class, options);
				LoggerSwitcher.log(
						OLD_LOGGER,
						LOGGER,
						Level.CONFIG,
						() ->
						"The native NUMA library was successfully loaded."
						);
			} catch (UnsatisfiedLinkError e1) {
				// Not numa-aware.
				lgrpLibCandidate = null;
				LoggerSwitcher.log(
						OLD_LOGGER,
						LOGGER,
						Level.CONFIG,
						() ->
				"We were unable to load the native NUMA library. Things will behave "
				+ "as if NUMA was not available. Check that the numactl package is " +
				"installed.",
						e1
						);
			}

			CLibrary stdcLibCandidate;
			try {
				stdcLibCandidate = SaferNative.loadLibrary("c", CLibrary.class);
				LoggerSwitcher.log(
						OLD_LOGGER,
						LOGGER,
						Level.CONFIG,
						() -> "The C library was successfully loaded."
						);
			} catch (UnsatisfiedLinkError e1) {
				stdcLibCandidate = null;
				LoggerSwitcher.log(
						OLD_LOGGER,
						LOGGER,
						Level.CONFIG,
						() -> "We were unable to load the C library.",
						e1
						);
			}


			// The version call also checks that the library can be used; when it fails, every
			// NUMA field is left null or -1 and numaAvailable false, so public methods fall back to
			// single-node answers. The C library is kept for the mmap family.
			if (lgrpLibCandidate == null || lgrpLibCandidate.lgrp_version(LGRP_VERSION) != LGRP_VERSION) {
				// Not numa-aware.
				LoggerSwitcher.log(
						OLD_LOGGER,
						LOGGER,
						Level.CONFIG,
						() -> "The current lgrp version is not supported. NUMA won't be available in your system."
						);
				this.lgrpLib = null;
				this.stdcLib = stdcLibCandidate;
				this.cookie = -1;
				this.leaves = null;
				this.lgroupToNode = null;
				this.numaAvailable = false;
				this.pageSizes = null;
				this.adviseHugePageArg = null;
			}
			else {
				this.lgrpLib = lgrpLibCandidate;
				this.stdcLib = stdcLibCandidate;
				// Initialize.
				this.cookie = lgrpLibCandidate.lgrp_init(lgrp_view.OS);
				// lgrp_init returns 0 on failure; every later lgrp call depends on this cookie, so
				// construction stops rather than run with NUMA half set up.
				if (cookie == 0) {
					int errno = SaferNative.getLastError();
					// Errno 22 is EINVAL and errno 12 is ENOMEM.
					if (errno == 22) {
						throw new IllegalArgumentException("Unable to initialize the lgrp library: The view is not valid.");
					}
					else if (errno == 12) {
						throw new OutOfMemoryError("Unable to initialize the lgrp library: There was not enough memory to allocate the snapshot of the lgroup hierarchy..");
					}
					else {
						throw new IllegalStateException("Unable to initialize the lgrp library: An unknown error occurred " + errno);
					}
				}
				else {
					// Retrieve the leaf nodes and build a map from leaves to NUMA nodes.
					this.leaves = getLeaves();
					// The table is sized by the lgroup count and indexed by lgroup id, so this
					// relies on leaf ids being below lgrp_nlgrps. Non-leaf entries stay -1, which
					// getLGroupToNode rejects.
					int[] lgroupToNodeCandidate = new int[lgrpLibCandidate.lgrp_nlgrps(cookie)];
					Arrays.fill(lgroupToNodeCandidate, -1);
					for (int i = 0; i < leaves.length; ++i) {
						// A NUMA node number is the position of its lgroup in leaves, so
						// nodeToLGroup and this table are inverses of each other.
						lgroupToNodeCandidate[leaves[i]] = i;
					}
					this.lgroupToNode = lgroupToNodeCandidate;
					this.numaAvailable = true;
					this.pageSizes = doGetSupportedPageSizes();
					this.adviseHugePageArg = new CLibrary.memcntl_mha();
					adviseHugePageArg.mha_flags = 0;
					adviseHugePageArg.mha_pagesize = 0;
					adviseHugePageArg.mha_cmd = 1;

					LoggerSwitcher.info(
							OLD_LOGGER,
							LOGGER,
							() -> "leaves: " + Arrays.toString(leaves)
							);
					LoggerSwitcher.info(
							OLD_LOGGER,
							LOGGER,
							() -> "lgroupToNode: " + Arrays.toString(lgroupToNodeCandidate)
							);
				}
			}
		}
	}

	/**
	 * THIS IS A SINGLETON.
	 *
	 * @return The Numa Implementation for Solaris OS, or null on other systems.
	 */
	public static final SolarisPlatform getInstance() {
		// Double-checked lazy init. INSTANCE is not volatile, and on non-Solaris systems it stays
		// null, so every call returns null.
		if (INSTANCE == null) {
			synchronized (SolarisPlatform.class) {
				if (INSTANCE == null) {
					if (Platform.isSolaris()) {
						INSTANCE = new SolarisPlatform();
					}
				}
			}
		}

		return INSTANCE;
	}

	@Override
	public int getProcessorCount() {
		if (this.numaAvailable) {
			// Passing a null buffer with length 0 makes lgrp_cpus return only the count.
			return this.getLgrpCpus(this.getLgrpRoot(), lgrp_content.ALL, null);
		}
		else {
			return Runtime.getRuntime().availableProcessors();
		}
	}

	@Override
	public int getCurrentProcessorId() {
		if (this.numaAvailable) {
			// The buffer has room for one CPU, so this returns the first CPU listed directly in
			// the current thread's home lgroup, not necessarily the CPU it runs on.
			final int[] cpus = new int[1];
			this.getLgrpCpus(
					this.nodeToLGroup(this.getCurrentNumaNode()),
					lgrp_content.DIRECT,
					cpus
					);
			return cpus[0];
		}
		else {
			return 0;
		}
	}

	@Override
	public long getCurrentProcessId() {
		return ProcessHandle.current().pid();
	}

	@Override
	public int getNumaNode(final int processorId) {
		if (this.numaAvailable) {
			for (final int lgroup : this.leaves) {
				// binarySearch assumes lgrp_cpus returns CPU ids in ascending order. Each leaf is
				// queried again on each call, one native call pair per leaf.
				if (Arrays.binarySearch(
						this.getLgrpCpus(
								lgroup,
								lgrp_content.DIRECT
								),
						processorId
						) >= 0) {
					return this.getLGroupToNode(lgroup);
				}
			}
			throw new IllegalArgumentException(processorId + " is not a processor id.");
		}
		else {
			return 0;
		}
	}

	@Override
	public int getCurrentNumaNode() {
		if (this.numaAvailable) {
			// P_LWPID with id -1 refers to the calling thread.
			final int lgrp = this.lgrpLib.lgrp_home(
					idtype_t.P_LWPID,
					-1
					);
			if (lgrp == -1) {
				final int errno = SaferNative.getLastError();
				switch (errno) {
				case 1:/*EPERM*/
					throw new IllegalStateException(
							" The effective user of the calling process does not have "
							+ "appropriate privileges, and its real or effective user "
							+ "ID does not match the real or effective user ID of one "
							+ "of the threads. ");
				case 3:/*ESRCH*/
					throw new IllegalStateException(
							"The specified process or thread was not found. (was -1).");
				case 22:/*EINVAL*/
					throw new IllegalArgumentException(
							"The specified ID type is not valid (was 8).");
				default:
					throw new IllegalStateException(
							"Unable to retrieve the current lgroup: An unknown error occurred "
							+ errno
							);
				}
			}
			else {
				return this.getLGroupToNode(lgrp);
			}
		}
		else {
			return 0;
		}
	}

	@Override
	public void setNumaNode(int node) {
		if (numaAvailable) {
			int lgroup;
			lgrp_affinity affinity;
			// Node -1 clears the affinity of the thread's current home lgroup. Any other node
			// first clears affinity to every lgroup id, then sets a strong affinity to that node's
			// leaf only.
			if (node == -1) {
				affinity = lgrp_affinity.NONE;
				lgroup = nodeToLGroup(getCurrentNumaNode());
			}
			else {
				affinity = lgrp_affinity.STRONG;
				lgroup = nodeToLGroup(node);
				for (int i = 0; i < lgroupToNode.length; ++i) {
					setLgrpAffinity(i, lgrp_affinity.NONE);
				}
			}
			setLgrpAffinity(lgroup, affinity);
		}
		else {
			// NUMA is not available, so we do nothing
		}
	}

	@Override
	public int getNUMANodeCount() {
		if (this.numaAvailable) {
			return this.leaves.length;
		}
		else {
			return 0;
		}
	}

	@Override
	public boolean isNumaAvailable() {
		return this.numaAvailable;
	}

	/**
	 * @param node1 A numa Node
	 * @param node2 Another numa node
	 * @return The "distance" between the two NUMA nodes, derived from the lgroup
	 * latencies and scaled so that the smallest distance is 10. A distance of 21
	 * indicates that one Node is twice as far from the other than itself.
	 * Returns 10 if NUMA is not available.
	 */
	@Override
	public int numaDistance(final int node1, final int node2) {
		if (numaAvailable) {
			return this.getOrCreateNumaMatrix()[node1][node2];
		}
		else {
			return 10;
		}
	}

	/**
	 * Returns the NUMA node of a pointer.
	 *
	 * @param pointer Pointer to a certain location
	 * @return The NUMA node of the memory page
	 *         <p>
	 *         TODO : Since we do not store the size of allocation, it is not
	 *         possible to test whether a region contains only one NUMA node.
	 */
	@Override
	public int getPointerNode(final long pointer) {
		if (this.numaAvailable) {
			final long[] outdata = {-1};
			// 1 addresses
			final long[] addresses =  {pointer};
			// requested information: the lgroup of each address
			final int arg = 131072;
			final int[] validity = {-1};
			final int status = this.stdcLib.meminfo(
					addresses,
					addresses.length,
					new int[] {arg},
					1,
					outdata,
					validity
					);
			// Validity 3 means both the address and the requested item were valid; anything else
			// is treated as a failure even when status is 0.
			if (status != 0 || validity[0] != 3) {
				LoggerSwitcher.warning(
						OLD_LOGGER,
						LOGGER,
						() ->
				"Validity flag is " + validity[0]
						+ ", Pointer is on lgroup " + outdata[0]
								+ ", Status is " + status
								);
				Errno.throwLastError(
						"meminfo",
						Arrays.toString(addresses),
						addresses.length,
						Arrays.toString(new int[] {arg}),
						1,
						Arrays.toString(new long[] {-1}),
						Arrays.toString(new int[] {-1})
						);
			}
			// The lgroup comes back as a long and is narrowed to index lgroupToNode, which rejects
			// non-leaf lgroups.
			return this.getLGroupToNode((int) outdata[0]);
		}
		else {
			return 0;
		}
	}


	protected void setLgrpAffinity(int lgroup, lgrp_affinity affinity) {
		final int status = lgrpLib.lgrp_affinity_set(
				idtype_t.P_LWPID,
				-1,
				lgroup,
				affinity
				);
		if (status == -1) {
			int errno = SaferNative.getLastError();
			switch (errno) {
			case 1:/*EPERM*/
				throw new IllegalStateException(
						" The effective user of the calling process does not have "
						+ "appropriate privileges, and its real or effective user "
						+ "ID does not match the real or effective user ID of one "
						+ "of the threads. ");
			case 3:/*ESRCH*/
				throw new IllegalStateException(
						"The specified process or thread was not found. (was -1).");
			case 22:/*EINVAL*/
				throw new IllegalArgumentException(
						"The specified lgroup (was "
						+ lgroup
						+ "), affinity (was "
						+ affinity
						+ ") or ID type is not valid (was 8).");
			default:
				throw new IllegalStateException(
						"Unable to retrieve the current lgroup: An unknown error occurred "
						+ errno
						);
			}
		}
	}

	/**
	 * Built lazily and only once; synchronized so concurrent first callers do not build it twice
	 * or read a half-built matrix. Rows and columns are NUMA node indexes, not lgroup ids.
	 */
	protected synchronized int[][] getOrCreateNumaMatrix() {
		if (this.numaMatrix == null) {
			final int nbrNodes = this.getNUMANodeCount();
			final int[][] numaMatrix = new int[nbrNodes][];

			double minLatency = Double.MAX_VALUE;
			for (int n1 = 0; n1 < nbrNodes; ++n1) {
				numaMatrix[n1] = new int[nbrNodes];
				for (int n2 = 0; n2 < nbrNodes; ++n2) {
					final int lg1 = nodeToLGroup(n1);
					final int lg2 = nodeToLGroup(n2);
					final int latency = this.lgrpLib.lgrp_latency(
							lg1,
							lg2
							);
					if (latency == -1) {
						final int errno = SaferNative.getLastError();
						switch (errno) {
						case 3:/*ESRCH*/
							throw new IllegalStateException(
									"The specified lgroup ID was not found, the from lgroup "
											+ "(was " + lg1 + ") does not contain any CPUs, or the to lgroup does not have any memory. "
											+ "(was " + lg2 + ").");
						case 22:/*EINVAL*/
							throw new IllegalArgumentException(
									"One of the specified lgroup ID is not valid (were "
											+ lg1 + " and " + lg2 + ").");
						default:
							throw new IllegalStateException(
									"Unable to retrieve the cpus: An unknown error occurred "
											+ errno);
						}
					}
					else {
						numaMatrix[n1][n2] = latency;
						if (latency < minLatency) {
							minLatency = latency;
						}
					}
				}
			}

			// The minLatency could be 0, which causes some division by zero.
			final int offset;
			// A zero minimum latency would make the scaling divide by zero, so a shift of 1 is
			// applied to numerator and denominator alike.
			if (minLatency == 0) {
				offset = 1;
			}
			else {
				offset = 0;
			}
			// The distances are a bit weird, and depend on the actual minimal distance.
			// Unify them.
			// So step 2 : transform in actual distances, as expected by the kernel.
			for (int n1 = 0; n1 < nbrNodes; ++n1) {
				for (int n2 = 0; n2 < nbrNodes; ++n2) {
					// Latencies are scaled so the smallest entry becomes 10, giving kernel-style
					// distances; e.g. latencies 20 and 42 with min 20 give 10 and 21. When the
					// minimum is 0, every value is shifted by 1 first, so latencies 0 and 4 give
					// 10 and 50.
					numaMatrix[n1][n2] = (int) Math.round(10.0 * (numaMatrix[n1][n2] + offset) / (minLatency + offset));
				}
			}
			this.numaMatrix = numaMatrix;
		}
		return this.numaMatrix;
	}

	/**
	 * @param node A NUMA node
	 * @return The lgroup ID of the corresponding leaf in {@link #getLeaves()}
	 *         <p>
	 *         Use {@link #lgroupToNode} to get back from the lgroup to the NUMA node.
	 */
	protected int nodeToLGroup(int node) {
		return this.leaves[node];
	}

	/**
	 * @param lgroup A lgroup ID
	 * @return The NUMA node corresponding to this group
	 *         <p>
	 *         Use {@link #leaves} to get from the NUMA node to the lgroup.
	 */
	protected int getLGroupToNode(int lgroup) {
		if (this.lgroupToNode[lgroup] == -1) {
			throw new IllegalArgumentException("The group " + lgroup + " is not a leaf.");
		}
		return this.lgroupToNode[lgroup];
	}

	/**
	 * This takes two native calls: the first gets the count, the second fills an array of exactly
	 * that size.
	 */
	protected int[] getLgrpCpus(final int lgrp, final lgrp_content content) {
		final int nbrCpus = this.getLgrpCpus(lgrp, content, null);
		final int[] cpus = new int[nbrCpus];
		this.getLgrpCpus(lgrp, content, cpus);
		return cpus;
	}

	protected int getLgrpCpus(
			int lgrp,
			lgrp_content content,
			int[] cpus) {
		final int lgth;
		if (cpus != null) {
			lgth = cpus.length;
		}
		else {
			lgth = 0;
		}

		// The buffer is pre-filled with -1 so that slots the native call does not write are
		// recognisable.
		for (int i = 0; i < lgth; ++i) {
			cpus[i] = -1;
		}

		// Retrieve the cpus
		final int nbrCpus = this.lgrpLib.lgrp_cpus(
				this.cookie,
				lgrp,
				cpus,
				lgth,
				content
				);
		if (nbrCpus == -1) {
			final int errno = SaferNative.getLastError();
			switch (errno) {
			case 3:/*ESRCH*/
				throw new IllegalStateException(
						"The specified lgroup ID was not found (was "
								+ lgrp
								+ ").");
			case 22:/*EINVAL*/
				throw new IllegalArgumentException(
						"The specified lgroup ID is not valid (was "
								+ lgrp
								+ ") or the cookie is NULL (was "
								+ this.cookie
								+ "), or one of the flag is not valid (was "
								+ content
								+ ").");
			default:
				throw new IllegalStateException(
						"Unable to retrieve the cpus: An unknown error occurred "
								+ errno);
			}
		}
		return nbrCpus;
	}

	protected int getLgrpRoot() {
		final int res = this.lgrpLib.lgrp_root(
				this.cookie
				);
		if (res == -1) {
			throw new IllegalArgumentException(
					"The cookie is NULL (was "
							+ this.cookie
							+ ")");
		}
		return res;
	}

	/**
	 * @param lgrp The lgroup of interest
	 * @param max  the maximum number of children retrieved for each lgroup
	 * @return an array with the direct children of the given lgrp, followed by the
	 * descendants of each child that is not a leaf.
	 * @throws IllegalStateException    if something went wrong in the call to
	 *                                  the lgrp library
	 * @throws IllegalArgumentException if the passed parameters are not acceptable.
	 */
	protected int[] getAllLgrpDescendants(int lgrp, int max) {
		// The result holds the direct children first, then the descendants of each non-leaf child
		// in order. A lgroup reachable through two parents appears more than once.
		final int[] directChildren = this.getLgrpChildren(lgrp, max);
		final List<int[]> descendants = new ArrayList<>();
		descendants.add(directChildren);
		int nbrDescendants = directChildren.length;
		for (final int child : directChildren) {
			if (!this.isLeaf(child)) {
				final int[] c = this.getAllLgrpDescendants(child, max);
				nbrDescendants += c.length;
				descendants.add(c);
			}
		}
		final int[] allChildren = new int[nbrDescendants];
		int i = 0;
		for (final int[] d : descendants) {
			System.arraycopy(
					d,
					0,
					allChildren,
					i,
					d.length
					);
			i += d.length;
		}
		return allChildren;
	}

	/**
	 * @param lgrp The lgroup of interest
	 * @param max  the maximum size of the result
	 * @return an array of size <= max containing the children found.
	 * The native call fails with ESRCH if lgroup is no longer a member of the hierarchy,
	 * or EINVAL if lgroup does not specify a valid lgroup or
	 * cookie does not specify a valid set of lgroup snapshots.
	 * @throws IllegalStateException    if the passed lgrp is not found
	 * @throws IllegalArgumentException if the cookie or lgrp is not valid.
	 */
	protected int[] getLgrpChildren(final int lgrp, final int max) {
		// Slots start as LGRP_NONE, so unfilled slots are excluded from the count below.
		final int[] groups = new int[max];
		for (int i = 0; i < max; ++i) {
			groups[i] = LgrpLibrary.LGRP_NONE;
		}
		final int status = this.lgrpLib.lgrp_children(
				this.cookie,
				lgrp,
				groups,
				max
				);
		if (status == -1) {
			final int errno = SaferNative.getLastError();
			switch (errno) {
			case 3:/*ESRCH*/
				throw new IllegalStateException(
						"The specified lgroup ID was not found (was "
								+ lgrp
								+ ").");
			case 22:/*EINVAL*/
				throw new IllegalArgumentException(
						"The specified lgroup ID is not valid (was "
								+ lgrp
								+ ") or the cookie is NULL (was "
								+ this.cookie
								+ ")");
			default:
				throw new IllegalStateException(
						"Unable to retrieve the children: An unknown error occurred "
								+ errno);
			}
		}
		int nbrChildren = 0;
		for (final int l : groups) {
			if (l != LgrpLibrary.LGRP_NONE) {
				nbrChildren++;
			}
		}
		final int[] actualLgrps = new int[nbrChildren];
		int j = 0;
		// The loop only reads the first nbrChildren slots, which assumes the native call fills
		// slots from the start with no gaps.
		for (int i = 0; i < nbrChildren; ++i) {
			if (groups[i] != LgrpLibrary.LGRP_NONE) {
				actualLgrps[j] = groups[i];
				j++;
			}
		}
		return actualLgrps;
	}

	protected int[] getLeaves() {
		// Every lgroup except the root, used as the capacity for each child query.
		final int nbr = this.lgrpLib.lgrp_nlgrps(this.cookie) - 1;
		final int rootGroup = this.getLgrpRoot();

		if (isLeaf(rootGroup)) {
			return new int[] {rootGroup};
		}
		else {
			final int[] allGroups = this.getAllLgrpDescendants(rootGroup, nbr);
			int leavesCnt = 0;
			// Only the first nbr entries are scanned; if descendants were listed twice the array
			// would be longer and the tail ignored. Non-leaves are overwritten with LGRP_NONE so
			// that the second pass keeps only leaves, in the order they were found.
			for (int i = 0; i < nbr; ++i) {
				// If the group is not found, we don't care because it won't be in
				// newLeaves anyway.
				if (allGroups[i] != LgrpLibrary.LGRP_NONE) {
					if (!isLeaf(allGroups[i])) {
						allGroups[i] = LgrpLibrary.LGRP_NONE;
					}
					else {
						leavesCnt++;
					}
				}
			}
			int[] newLeaves = new int[leavesCnt];
			for (int i = 0, l = 0; i < nbr; ++i) {
				if (allGroups[i] != LgrpLibrary.LGRP_NONE) {
					newLeaves[l++] = allGroups[i];
				}
			}
			return newLeaves;
		}
	}

	protected boolean isLeaf(final int lgroup) {
		// A capacity of 1 is enough to tell whether any child exists.
		return 0 == (this.getLgrpChildren(lgroup, 1)).length;
	}

	@Override
	public long mmapAnon(long size) {
		return doMmap(0, size);
	}

	protected long doMmap(long addr, long size, int... additionalFlags) {
		if (this.stdcLib == null) {
			throw new IxdaRoRuntimeException("C Library could not be loaded on your system. "
					+ "Calls to mmap are not available.");
		}

		// Anonymous private mappings have no backing file, which is why fd is -1 and offset is 0
		// below.
		int flags = SolarisShared.MAP_PRIVATE | SolarisShared.MAP_ANON;

		if (additionalFlags != null) {
			for (int i = 0; i < additionalFlags.length; ++i) {
				flags |= additionalFlags[i];
			}
		}

		long ptr = this.stdcLib.mmap(
				addr, 
				//just do rw. X is not necessary, apparently.
				size, 
				SolarisShared.PROT_READ | SolarisShared.PROT_WRITE, 
				flags,
				-1, 
				0);
		if (ptr == -1) {
			final int errno = SaferNative.getLastError();
			// Errno 12 is ENOMEM and is reported as an OutOfMemoryError; other errors go through
			// Errno.
			if (errno == 12/*ENOMEM*/) {
				throw new OutOfMemoryError("No memory is available, or the process's RLIMIT_VMEM was exceeded. (" + size + ")");
			}
			Errno.throwLastError("mmap", 
					addr, 
					size, 
					SolarisShared.PROT_READ | SolarisShared.PROT_WRITE, 
					flags,
					-1, 
					0);
		}

		return ptr;
	}

	@Override
	public void munmap(long ptr, long size) {
		if (this.stdcLib == null) {
			throw new IxdaRoRuntimeException("C Library could not be loaded on your system. "
					+ "Calls to munmap are not available.");
		}

		int result = this.stdcLib.munmap(ptr, size);
		if (result != 0) {
			Errno.throwLastError("munmap", ptr, size);
		}
	}

	@Override
	public long virtualAlloc(long size, boolean useHugePage) {
		// The region is reserved without swap reservation, and useHugePage is ignored here;
		// large-page advice is applied in commit.
		return doMmap(0, size, SolarisShared.MAP_ALIGN | SolarisShared.MAP_NORESERVE);
	}

	@Override
	public void commit(long ptr, long size, boolean useHugePage) {
		if (useHugePage) {
			// When useHugePage is set, the range is remapped in place at the same address and then
			// advised for large pages. Without huge pages, commit does nothing.
			doMmap(ptr, size, SolarisShared.MAP_FIXED);
			// The advice argument built in the constructor has page size 0, leaving the choice of
			// page size to the system.
			if (stdcLib.memcntl(ptr, size, CLibrary.MC_HAT_ADVISE, adviseHugePageArg, 0, 0) == -1) {
				Errno.throwLastError("memcntl");
			}
		}
	}

	@Override
	public void decommit(long ptr, long size) {
		/* The result of madvise is only advisory, so it is ignored. */
		stdcLib.madvise(ptr, size, 5);
	}

	@Override
	public long getAvailableVirtualMemory() {
		/* Assume a 47-bit virtual address space. */
		return (long) Math.pow(2, 47);
	}

	@Override
	public long[] getSupportedPageSizes() {
		return pageSizes;
	}

	protected long[] doGetSupportedPageSizes() {
		// The first call with a null buffer returns how many page sizes exist, and the array is
		// sized from that count.
		var nelem = stdcLib.getpagesizes(null, 0);
		var currentPageSizes = new long[nelem];
		if (stdcLib.getpagesizes(currentPageSizes, nelem) == -1) {
			Errno.throwLastError("getSupportedPageSizes");
		}

		// Sorted so that callers get page sizes in ascending order, smallest first.
		Arrays.sort(currentPageSizes);
		return currentPageSizes;
	}
}
