package com.ixdaro.tech.numalib.private_.platform.solaris;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.logging.common.internal.LoggerSwitcher;
import com.ixdaro.tech.numalib.internal.platform.IPlatform;
import com.ixdaro.tech.numalib.private_.jna.impl.EnumTypeMapper;
import com.ixdaro.tech.numalib.private_.jna.impl.SaferNative;
import com.sun.jna.Library;
import com.sun.jna.Platform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Solaris implementation of the {@link IPlatform} interface.
 */
public class SolarisPlatform implements IPlatform {

  /**
   * Null when the lgrp library failed to load, its version check failed, or the platform is not
   * Solaris; every NUMA method checks numaAvailable before touching it.
   */
  protected final LgrpLibrary lgrpLib;

  /**
   * Can be null even when NUMA is unavailable; the mmap and munmap paths check it themselves
   * rather than relying on numaAvailable.
   */
  protected final CLibrary stdcLib;

  private static final Logger LOGGER = TechLoggerConstants.NUMA_LOGGER;
  private static final Logger OLD_LOGGER = LoggerFactory.getLogger(SolarisPlatform.class);

  // Lazily initialized by getInstance()
  protected static SolarisPlatform INSTANCE;

  /**
   * lgrp_version is asked for this interface version; any other answer turns NUMA off instead of
   * failing construction.
   */
  protected static final int LGRP_VERSION = 1;

  /** Whether the lgrp library was loaded and NUMA is available. */
  protected final boolean numaAvailable;

  /** Snapshot of the lgroup hierarchy. */
  protected final long cookie;

  /**
   * This array represents the NUMA nodes, and contains the lgroup ids of the leaf lgroups. The
   * position in this array is the same as the node id.
   */
  protected final int[] leaves;

  /**
   * The index in this array represents the lgroup id, while the value at the index is the node id.
   * This certainly assumes that there is no holes in the lgroup ids sequence. If something is not a
   * leaf lgroup, the value at its position will be {@code -1}.
   */
  protected final int[] lgroupToNode;

  /** NUMA matrix, latencies from each NUMA node to each other. */
  protected int[][] numaMatrix;

  /**
   * Sorted ascending once at construction; null when NUMA is unavailable, and returned to callers
   * without copying.
   */
  protected final long[] pageSizes;

  /**
   * Built once and reused by every huge-page commit; null when NUMA is unavailable.
   */
  protected final CLibrary.memcntl_mha adviseHugePageArg;

  /**
   * The constructor of the Solaris wrapper. It loads the CPU and numa topology of the machine and
   * these are requested to Solaris only once.
   */
  protected SolarisPlatform() {
    // The logger is chosen once here and reused throughout the constructor.
    final Logger selectedLogger = LoggerSwitcher.select(LOGGER, List.of(OLD_LOGGER));
    if (Platform.isSolaris()) {
      final Map<String, Object> options = new HashMap<>();
      // The type mapper lets the enum parameters of LgrpLibrary, such as lgrp_view and
      // lgrp_affinity, be passed to native code as their int values.
      options.put(Library.OPTION_TYPE_MAPPER, new EnumTypeMapper());

      LgrpLibrary lgrpLibCandidate;
      try {
        lgrpLibCandidate = SaferNative.loadLibrary("lgrp", LgrpLibrary.class, options);
        selectedLogger.atInfo().log(() -> "The native NUMA library was successfully loaded.");
      } catch (final UnsatisfiedLinkError e) {
        lgrpLibCandidate = null;
        selectedLogger
            .atInfo()
            .setCause(e)
            .log(
                () ->
                    "We were unable to load the native NUMA library. Things will behave as if NUMA was not available. Check that the numactl package is installed.");
      }

      CLibrary stdcLibCandidate;
      try {
        stdcLibCandidate = SaferNative.loadLibrary("c", CLibrary.class);
        selectedLogger.atInfo().log(() -> "The C library was successfully loaded.");
      } catch (final UnsatisfiedLinkError e) {
        // A missing C library only disables the mmap family; NUMA detection can still succeed with
        // stdcLib left null.
        stdcLibCandidate = null;
        selectedLogger.atInfo().setCause(e).log(() -> "We were unable to load the C library.");
      }

      // The null check must come first, because lgrp_version cannot be called on a library that
      // failed to load.
      if (lgrpLibCandidate != null && lgrpLibCandidate.lgrp_version(LGRP_VERSION) == LGRP_VERSION) {
        lgrpLib = lgrpLibCandidate;
        stdcLib = stdcLibCandidate;
        // The cookie is the snapshot handle that lgrp_cpus, lgrp_children, lgrp_root and
        // lgrp_nlgrps read from, so it must exist before getLeaves runs.
        cookie = lgrpLibCandidate.lgrp_init(lgrp_view.OS);

        // A zero cookie is the failure value, and errno tells the cases apart: 22 is reported as
        // an invalid view and 12 as out of memory.
        if (cookie == 0) {
          final int errno = SaferNative.getLastError();
          if (errno == 22) {
            throw new IllegalArgumentException(
                "Unable to initialize the lgrp library: The view is not valid.");
          }
          if (errno == 12) {
            throw new OutOfMemoryError(
                "Unable to initialize the lgrp library: There was not enough memory to allocate the snapshot of the lgroup hierarchy..");
          }
          throw new IllegalStateException(
              "Unable to initialize the lgrp library: An unknown error occurred " + errno);
        }

        // Leaves define node ids: the node id is the position of the leaf in this array.
        leaves = getLeaves();
        // This sizing assumes lgroup ids are dense from 0 to lgrp_nlgrps - 1; a leaf id outside
        // that range would throw ArrayIndexOutOfBoundsException in the loop below.
        final int[] lgroupToNodeCandidate = new int[lgrpLibCandidate.lgrp_nlgrps(cookie)];
        Arrays.fill(lgroupToNodeCandidate, -1);
        for (int i = 0; i < leaves.length; i++) {
          // Builds the inverse of leaves. For example, leaves {1, 2} gives lgroupToNode {-1, 0, 1}
          // when there are three lgroups.
          lgroupToNodeCandidate[leaves[i]] = i;
        }
        lgroupToNode = lgroupToNodeCandidate;
        // This is set only after every snapshot query above has succeeded; any exception thrown
        // earlier aborts construction.
        numaAvailable = true;

        // Must run after stdcLib is assigned, because it calls getpagesizes through that field.
        pageSizes = doGetSupportedPageSizes();

        adviseHugePageArg = new CLibrary.memcntl_mha();
        adviseHugePageArg.mha_flags = 0;
        adviseHugePageArg.mha_pagesize = 0;
        adviseHugePageArg.mha_cmd = 1;

        LoggerSwitcher.select(LOGGER, List.of(OLD_LOGGER))
            .atInfo()
            .log(() -> "leaves: " + Arrays.toString(leaves));
        LoggerSwitcher.select(LOGGER, List.of(OLD_LOGGER))
            .atInfo()
            .log(() -> "lgroupToNode: " + Arrays.toString(lgroupToNodeCandidate));
      } else {
        selectedLogger
            .atInfo()
            .log(
                () ->
                    "The current lgrp version is not supported. NUMA won't be available in your system.");
        lgrpLib = null;
        stdcLib = stdcLibCandidate;

        cookie = -1;
        leaves = null;
        lgroupToNode = null;
        numaAvailable = false;

        pageSizes = null;
        adviseHugePageArg = null;
      }
    } else {
      // Reaching this branch is a programming error, since getInstance only constructs on Solaris;
      // with assertions off, the instance falls back to the no-NUMA state and logs a warning.
      assert false;
      lgrpLib = null;
      stdcLib = null;

      cookie = -1;
      leaves = null;
      lgroupToNode = null;
      numaAvailable = false;

      pageSizes = null;
      adviseHugePageArg = null;

      selectedLogger
          .atWarn()
          .log(() -> "Tried to initialize a Solaris native library on a non-solaris system.");
    }
  }

  /**
   * Double-checked lazy initialisation. On a non-Solaris platform nothing is ever constructed, so
   * this returns null there.
   */
  public static final SolarisPlatform getInstance() {
    if (INSTANCE == null) {
      synchronized (SolarisPlatform.class) {
        if (INSTANCE == null && Platform.isSolaris()) {
          INSTANCE = new SolarisPlatform();
        }
      }
    }
    return INSTANCE;
  }

  // ------------------------------------------------
  // CPU Info
  // ------------------------------------------------

  /**
   * Logical processor count, i.e. all the CPUs of the root lgroup, or the JVM's count when NUMA
   * is not available.
   *
   * @return The number of logial processor.
   * @see #getCurrentProcessorId()
   */
  @Override
  public int getProcessorCount() {
    if (!numaAvailable) {
      return Runtime.getRuntime().availableProcessors();
    } else {
      // Passing a null array makes lgrp_cpus return only the count, so nothing is filled.
      return getLgrpCpus(getLgrpRoot(), lgrp_content.ALL, null);
    }
  }

  /**
   * ID of current [logical] processor. <br>
   * <b> IMPORTANT: </b>This returns the first CPU of the home lgroup of the current thread, which
   * is not necessarily the currently executing core. You should instead use the
   * {@link #setNumaNode(int)} function to bind the following instructions on a set of NUMA nodes.
   *
   * @return The id of a logical processor of the current NUMA node.
   * @see #getProcessorCount()
   */
  @Override
  public int getCurrentProcessorId() {
    if (!numaAvailable) {
      return 0;
    } else {
      final int[] cpus = new int[1];
      // A one-element buffer receives just the first CPU of the home leaf lgroup.
      getLgrpCpus(nodeToLGroup(getCurrentNumaNode()), lgrp_content.DIRECT, cpus);
      return cpus[0];
    }
  }

  /**
   * Current process ID.
   *
   * @return The process ID of the current process.
   */
  @Override
  public long getCurrentProcessId() {
    return ProcessHandle.current().pid();
  }

  /**
   * Find the NUMA node for the given processor id.
   *
   * @param processorId the id of the processor
   * @return the id of the NUMA node
   */
  @Override
  public int getNumaNode(final int processorId) {
    if (!numaAvailable) {
      return 0;
    }

    // Does a linear scan over the leaves, and each leaf costs two native calls; there is no cache.
    for (final int lgroup : leaves) {
      // binarySearch requires the CPU ids returned by lgrp_cpus to be in ascending order.
      if (Arrays.binarySearch(getLgrpCpus(lgroup, lgrp_content.DIRECT), processorId) >= 0) {
        return getLGroupToNode(lgroup);
      }
    }

    // Reached when no leaf lists the processor directly, which includes negative or out-of-range
    // ids.
    throw new IllegalArgumentException(processorId + " is not a processor id.");
  }

  /**
   * Id of the current NUMA node.
   *
   * @return The current NUMA Node id.
   */
  @Override
  public int getCurrentNumaNode() {
    if (!numaAvailable) {
      return 0;
    } else {
      // The home lgroup must be a leaf, otherwise getLGroupToNode throws IllegalArgumentException.
      final int lgrp = lgrpLib.lgrp_home(8, -1);
      if (lgrp == -1) {
        final int errno = SaferNative.getLastError();
        switch (errno) {
          case 1:
            // EPERM
            throw new IllegalStateException(
                " The effective user of the calling process does not have appropriate privileges, and its real or effective user ID does not match the real or effective user ID of one of the threads. ");
          case 3:
            // ESRCH
            throw new IllegalStateException("The specified process or thread was not found. (was -1).");
          case 22:
            // EINVAL
            throw new IllegalArgumentException("The specified ID type is not valid (was 8).");
          default:
            throw new IllegalStateException(
                "Unable to retrieve the current lgroup: An unknown error occurred " + errno);
        }
      }

      return getLGroupToNode(lgrp);
    }
  }

  /**
   * Binds the current thread to the given {@code node}. The current thread will no longer have an
   * affinity to the other nodes than the given one.
   *
   * @param node is the node to bind this thread to
   */
  @Override
  public void setNumaNode(final int node) {
    if (!numaAvailable) {
      return;
    }

    final lgrp_affinity affinity;
    final int lgroup;
    // A value of -1 means unbind: the affinity of the current home leaf is cleared to NONE rather
    // than cleared for every lgroup.
    if (node == -1) {
      affinity = lgrp_affinity.NONE;
      lgroup = nodeToLGroup(getCurrentNumaNode());
    } else {
      affinity = lgrp_affinity.STRONG;
      lgroup = nodeToLGroup(node);

      // Clears affinity for every lgroup id, not only the leaves, before setting STRONG, so the
      // thread keeps an affinity to exactly one lgroup.
      for (int i = 0; i < lgroupToNode.length; i++) {
        setLgrpAffinity(i, lgrp_affinity.NONE);
      }
    }

    setLgrpAffinity(lgroup, affinity);
  }

  // ------------------------------------------------
  // NUMA Nodes helpers
  // ------------------------------------------------

  /**
   * How many NUMA nodes are present on this machine?
   *
   * @return The number of NUMA Nodes: 0 if NUMA is not supported on the current system.
   */
  @Override
  public int getNUMANodeCount() {
    if (!numaAvailable) {
      return 0;
    } else {
      return leaves.length;
    }
  }

  /**
   * Is NUMA available on this machine?
   *
   * @return {@code true} if NUMA is available.
   */
  @Override
  public boolean isNumaAvailable() {
    return numaAvailable;
  }

  /**
   * Retrieves the latency from node {@code node1} to node {@code node2}.
   *
   * @param node1 is the source NUMA node
   * @param node2 is the destination NUMA node
   * @return the NUMA distance between the two nodes
   */
  @Override
  public int numaDistance(final int node1, final int node2) {
    if (!numaAvailable) {
      // With NUMA off, every pair reports the normalised local distance of 10.
      return 10;
    }

    // The matrix is computed once and never updated afterwards.
    return getOrCreateNumaMatrix()[node1][node2];
  }

  /**
   * Numa node where memory was really allocated.
   *
   * @param pointer The pointer to the allocated resources for which we want to know the node.
   * @return The node id: 0 if NUMA is not supported on the current system.
   */
  @Override
  public int getPointerNode(final long pointer) {
    if (!numaAvailable) {
      return 0;
    }

    // Both outputs start at -1 so the warning log below shows a recognisable value if meminfo did
    // not write them.
    final long[] outdata = {-1};
    final int[] validity = {-1};
    final int status =
        stdcLib.meminfo(
            new long[] {pointer},
            1,
            new int[] {131072},
            1,
            outdata,
            validity);

    // The call is only trusted when the status is 0 and the validity flag equals exactly 3;
    // anything else is logged and then raised as an errno exception.
    if (status != 0 || validity[0] != 3) {
      LoggerSwitcher.select(LOGGER, List.of(OLD_LOGGER))
          .atWarn()
          .log(
              () ->
                  "Validity flag is "
                      + validity[0]
                      + ", Pointer is on lgroup "
                      + outdata[0]
                      + ", Status is "
                      + status);
      Errno.throwLastError(
          "meminfo",
          Arrays.toString(new long[] {pointer}),
          1,
          Arrays.toString(new int[] {131072}),
          1,
          Arrays.toString(new long[] {-1}),
          Arrays.toString(new int[] {-1}));
    }

    // The lgroup id comes back as a long and is narrowed to int to index lgroupToNode.
    return getLGroupToNode((int) outdata[0]);
  }

  // ------------------------------------------------
  // Internal Process Information
  // ------------------------------------------------
  /**
   * Sets the affinity of the lgroup for the caller.
   *
   * @param lgroup The lgroup id on which to set the affinity.
   * @param affinity The affinity of the lgroup for the caller.
   */
  protected void setLgrpAffinity(final int lgroup, final lgrp_affinity affinity) {
    // The call targets the calling thread and fails with -1 plus errno, which the switch below
    // maps to exceptions.
    final int status =
        lgrpLib.lgrp_affinity_set(
            8, -1,
            lgroup,
            affinity);

    if (status == -1) {
      final int errno = SaferNative.getLastError();
      switch (errno) {
        case 1:
          // EPERM
          throw new IllegalStateException(
              " The effective user of the calling process does not have appropriate privileges, and its real or effective user ID does not match the real or effective user ID of one of the threads. ");
        case 3:
          // ESRCH
          throw new IllegalStateException("The specified process or thread was not found. (was -1).");
        case 22:
          // EINVAL
          throw new IllegalArgumentException(
              "The specified lgroup (was "
                  + lgroup
                  + "), affinity (was "
                  + affinity
                  + ") or ID type is not valid (was 8).");
        default:
          throw new IllegalStateException(
              "Unable to retrieve the current lgroup: An unknown error occurred " + errno);
      }
    }
  }

  /**
   * Get or create the Numa matrix.
   *
   * @return The numa matrix with the distances between each NUMA node.
   */
  protected synchronized int[][] getOrCreateNumaMatrix() {
    // Each pair of nodes costs one native call, so for N nodes the first call makes N*N calls.
    if (numaMatrix == null) {
      final int nbrNodes = getNUMANodeCount();
      final int[][] numaMatrixCandidate = new int[nbrNodes][];
      double minLatency = Double.MAX_VALUE;
      for (int n1 = 0; n1 < nbrNodes; n1++) {
        numaMatrixCandidate[n1] = new int[nbrNodes];
        for (int n2 = 0; n2 < nbrNodes; n2++) {
          final int lg1 = nodeToLGroup(n1);
          final int lg2 = nodeToLGroup(n2);
          final int latency = lgrpLib.lgrp_latency(lg1, lg2);
          if (latency == -1) {
            final int errno = SaferNative.getLastError();
            switch (errno) {
              case 3:
                // ESRCH
                throw new IllegalStateException(
                    "The specified lgroup ID was not found, the from lgroup (was "
                        + lg1
                        + ") does not contain any CPUs, or the to lgroup does not have any memory. (was "
                        + lg2
                        + ").");
              case 22:
                // EINVAL
                throw new IllegalArgumentException(
                    "One of the specified lgroup ID is not valid (were " + lg1 + " and " + lg2 + ").");
              default:
                throw new IllegalStateException(
                    "Unable to retrieve the cpus: An unknown error occurred " + errno);
            }
          }

          numaMatrixCandidate[n1][n2] = latency;
          if (latency < minLatency) {
            minLatency = latency;
          }
        }
      }

      final int offset;
      // The offset of 1 avoids dividing by zero when some latency is 0.
      if (minLatency == 0.0) {
        offset = 1;
      } else {
        offset = 0;
      }

      for (int n1 = 0; n1 < nbrNodes; n1++) {
        for (int n2 = 0; n2 < nbrNodes; n2++) {
          // Normalize so that the smallest latency becomes 10
          numaMatrixCandidate[n1][n2] =
              (int) Math.round(((10.0 * (numaMatrixCandidate[n1][n2] + offset)) / (minLatency + offset)));
        }
      }
      numaMatrix = numaMatrixCandidate;
    }

    return numaMatrix;
  }

  /**
   * Gets the ID of the lgroup represented by NUMA node of index {@code node}.
   *
   * @param node is a valid node ID
   * @return the ID of the lgroup
   */
  protected int nodeToLGroup(final int node) {
    // No range check: an invalid node throws ArrayIndexOutOfBoundsException.
    return leaves[node];
  }

  /**
   * Gets the NUMA node ID of the lgroup {@code lgroup}. {@code lgroup} must be valid.
   *
   * @param lgroup is a valid lgroup ID
   * @return the ID of the NUMA node.
   */
  protected int getLGroupToNode(final int lgroup) {
    // Ids outside the snapshot range throw ArrayIndexOutOfBoundsException before this check is
    // reached.
    if (lgroupToNode[lgroup] == -1)
      throw new IllegalArgumentException("The group " + lgroup + " is not a leaf.");

    return lgroupToNode[lgroup];
  }

  /**
   * Get the CPUs of a given lgroup.
   *
   * @param lgrp the lgroup
   * @param content Type of content. See {@link lgrp_content}.
   * @return an array with the CPU ids of the lgroup.
   */
  protected int[] getLgrpCpus(final int lgrp, final lgrp_content content) {
    // Makes two native calls, first for the count and then to fill the array; the lgroup is
    // assumed not to change between them because both read the same cookie snapshot.
    final int nbrCpus = getLgrpCpus(lgrp, content, null);
    final int[] cpus = new int[nbrCpus];
    getLgrpCpus(lgrp, content, cpus);
    return cpus;
  }

  /**
   * Get the list of cpus from an lgroup and fill the array passed as parameter.
   *
   * @param lgrp the lgroup
   * @param content flags to allow specific options. See {@link lgrp_content}.
   * @param cpus array to be filled with the CPU ids, may be {@code null}
   * @return number of CPUs of the lgroup.
   */
  protected int getLgrpCpus(final int lgrp, final lgrp_content content, final int[] cpus) {
    final int lgth = (cpus != null) ? cpus.length : 0;
    for (int i = 0; i < lgth; i++) {
      // Pre-fills the array with -1 so that unfilled slots are distinguishable if lgrp_cpus writes
      // fewer entries than the array length.
      cpus[i] = -1;
    }

    // The count returned can exceed lgth; only the first lgth ids are then written.
    final int nbrCpus = lgrpLib.lgrp_cpus(cookie, lgrp, cpus, lgth, content);

    if (nbrCpus == -1) {
      final int errno = SaferNative.getLastError();
      switch (errno) {
        case 3:
          // ESRCH
          throw new IllegalStateException("The specified lgroup ID was not found (was " + lgrp + ").");
        case 22:
          // EINVAL
          throw new IllegalArgumentException(
              "The specified lgroup ID is not valid (was "
                  + lgrp
                  + ") or the cookie is NULL (was "
                  + cookie
                  + "), or one of the flag is not valid (was "
                  + content
                  + ").");
        default:
          throw new IllegalStateException("Unable to retrieve the cpus: An unknown error occurred " + errno);
      }
    }

    return nbrCpus;
  }

  /**
   * @return the root lgroup - i.e the lgroup hierarchy.
   */
  protected int getLgrpRoot() {
    final int res = lgrpLib.lgrp_root(cookie);

    if (res == -1)
      throw new IllegalArgumentException("The cookie is NULL (was " + cookie + ")");

    return res;
  }

  /**
   * Gets all the children of a lgroup - recursively!
   *
   * @param lgrp is the lgroup to retrieve the children of
   * @param max is the maximal number of lgroup in the lgroup topology
   * @return the descendants' lgroup IDs.
   */
  protected int[] getAllLgrpDescendants(final int lgrp, final int max) {
    // Returns direct children before grandchildren, with depth-first concatenation of the
    // subtrees. The root itself is not included.
    final int[] directChildren = getLgrpChildren(lgrp, max);

    final List<int[]> descendants = new ArrayList<>();
    descendants.add(directChildren);

    int nbrDescendants = directChildren.length;
    for (final int child : directChildren) {
      // Recursion stops at leaves, so the depth equals the height of the hierarchy.
      if (!isLeaf(child)) {
        final int[] c = getAllLgrpDescendants(child, max);
        nbrDescendants += c.length;
        descendants.add(c);
      }
    }

    final int[] allChildren = new int[nbrDescendants];
    int i = 0;
    for (final int[] d : descendants) {
      System.arraycopy(d, 0, allChildren, i, d.length);
      i += d.length;
    }

    return allChildren;
  }

  /**
   * Gets the direct children of an lgroup
   *
   * @param lgrp is the lgroup ID to get the direct children of
   * @param max is the maximal number of lgroups a lgroup can have
   * @return an array of all the direct children
   */
  protected int[] getLgrpChildren(final int lgrp, final int max) {
    // Slots that lgrp_children does not write stay -1, and the count below relies on that.
    final int[] groups = new int[max];
    for (int i = 0; i < max; i++) {
      groups[i] = -1;
    }
    final int status = lgrpLib.lgrp_children(cookie, lgrp, groups, max);

    if (status == -1) {
      final int errno = SaferNative.getLastError();
      switch (errno) {
        case 3:
          // ESRCH
          throw new IllegalStateException("The specified lgroup ID was not found (was " + lgrp + ").");
        case 22:
          // EINVAL
          throw new IllegalArgumentException(
              "The specified lgroup ID is not valid (was " + lgrp + ") or the cookie is NULL (was " + cookie + ")");
        default:
          throw new IllegalStateException("Unable to retrieve the children: An unknown error occurred " + errno);
      }
    }

    int nbrChildren = 0;
    for (final int l : groups) {
      if (l != -1) {
        nbrChildren++;
      }
    }

    final int[] actualLgrps = new int[nbrChildren];
    int j = 0;
    for (int i = 0; i < nbrChildren; i++) {
      if (groups[i] != -1) {
        actualLgrps[j] = groups[i];
        j++;
      }
    }

    return actualLgrps;
  }

  /**
   * @return all the leaf lgroups from {@link #getLgrpRoot()}
   */
  protected int[] getLeaves() {
    // All lgroups except the root, which is the most that can be descendants of the root.
    final int nbr = lgrpLib.lgrp_nlgrps(cookie) - 1;
    final int rootGroup = getLgrpRoot();

    // On a machine with a single lgroup the root is the only node, so the machine has one NUMA
    // node.
    if (isLeaf(rootGroup)) {
      return new int[] {rootGroup};
    } else {
      final int[] allGroups = getAllLgrpDescendants(rootGroup, nbr);
      int leavesCnt = 0;

      for (int i = 0; i < nbr; i++) {
        if (allGroups[i] != -1) {
          if (!isLeaf(allGroups[i])) {
            // Interior lgroups are blanked to -1 so that only leaves survive the copy below.
            allGroups[i] = -1;
          } else {
            leavesCnt++;
          }
        }
      }

      final int[] newLeaves = new int[leavesCnt];
      for (int l = 0, i = 0; i < nbr; i++) {
        if (allGroups[i] != -1) {
          newLeaves[l++] = allGroups[i];
        }
      }

      return newLeaves;
    }
  }

  /**
   * Checks if an lgroup has children or not.
   *
   * @param lgroup is an lgroup id.
   * @return {@code true} if it is a leaf, i.e. it has no children; {@code false} otherwise.
   */
  protected boolean isLeaf(final int lgroup) {
    // A buffer of one slot suffices: only whether any child exists matters, not how many.
    return getLgrpChildren(lgroup, 1).length == 0;
  }

  @Override
  public long mmapAnon(final long size) {
    return doMmap(0, size);
  }

  protected long doMmap(final long addr, final long size, final int... additionalFlags) {
    if (stdcLib == null) {
      throw new IxdaRoRuntimeException(
          "C Library could not be loaded on your system. Calls to mmap are not available.");
    }
    // Caller-supplied flags are ORed onto this base, so they can add bits but never remove them.
    int flags = 258;
    if (additionalFlags != null) {
      for (int i = 0; i < additionalFlags.length; i++) {
        flags |= additionalFlags[i];
      }
    }
    final long ptr = stdcLib.mmap(addr, size, 3, flags, -1, 0);

    // Failure is signalled by -1, and errno 12 is turned into an OutOfMemoryError carrying the
    // requested size.
    if (ptr == -1) {
      final int errno = SaferNative.getLastError();
      if (errno == 12) {
        throw new OutOfMemoryError(
            "No memory is available, or the process's RLIMIT_VMEM was exceeded. (" + size + ")");
      } else {
        Errno.throwLastError("mmap", addr, size, 3, flags, -1, 0);
      }
    }

    return ptr;
  }

  @Override
  public void munmap(final long ptr, final long size) {
    if (stdcLib == null)
      throw new IxdaRoRuntimeException(
          "C Library could not be loaded on your system. Calls to munmap are not available.");

    final int result = stdcLib.munmap(ptr, size);
    if (result != 0) Errno.throwLastError("munmap", ptr, size);
  }

  @Override
  public long virtualAlloc(final long size, final boolean useHugePage) {
    return doMmap(0, size, 576);
  }

  @Override
  public void commit(final long ptr, final long size, final boolean useHugePage) {
    if (useHugePage) {
      // Re-maps the range in place at the same address before advising the huge page size.
      doMmap(ptr, size, 16);

      // Uses the shared adviseHugePageArg; its page size of 0 is passed as is.
      if (stdcLib.memcntl(ptr, size, 7, adviseHugePageArg, 0, 0) == -1) {
        Errno.throwLastError("memcntl");
      }
    }
  }

  @Override
  public void decommit(final long ptr, final long size) {
    stdcLib.madvise(ptr, size, 5);
  }

  @Override
  public long getAvailableVirtualMemory() {
    // This function returns an approximation of the maximum virtual size that a process can
    // theorically allocate i.e. a maximum address.
    return 0x0000_8000_0000_0000L;
  }

  @Override
  public long[] getSupportedPageSizes() {
    return pageSizes;
  }

  protected long[] doGetSupportedPageSizes() {
    // The first call with a null buffer and zero length returns only the number of supported
    // sizes.
    final int nelem = stdcLib.getpagesizes(null, 0);

    final long[] currentPageSizes = new long[nelem];
    if (stdcLib.getpagesizes(currentPageSizes, nelem) == -1) {
      Errno.throwLastError("getSupportedPageSizes");
    }

    // Sorted ascending so that index 0 holds the smallest page size.
    Arrays.sort(currentPageSizes);
    return currentPageSizes;
  }
}
