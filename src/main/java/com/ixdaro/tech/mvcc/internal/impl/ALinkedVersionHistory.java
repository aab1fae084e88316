package com.ixdaro.tech.mvcc.internal.impl;

import com.ixdaro.tech.core.internal.log.MessageUtil;
import com.ixdaro.tech.core.internal.monitoring.JmxOperation;
import com.ixdaro.tech.core.internal.trove.impl.QLongSet;
import com.ixdaro.tech.core.internal.util.TruePredicate;
import com.ixdaro.tech.mvcc.api.IBranchInfo;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.api.IHeadInfo;
import com.ixdaro.tech.mvcc.api.IHistoryNode;
import com.ixdaro.tech.mvcc.api.IVersion;
import com.ixdaro.tech.mvcc.api.IVersionProcedure;
import com.ixdaro.tech.mvcc.api.exceptions.AbandonedEpochException;
import com.ixdaro.tech.mvcc.api.exceptions.UnknownBranchException;
import com.ixdaro.tech.mvcc.api.exceptions.UnknownEpochException;
import com.ixdaro.tech.mvcc.internal.IAdvancedEpochManager;
import com.ixdaro.tech.mvcc.internal.IInternalVersionHistory;
import com.ixdaro.tech.mvcc.internal.INodeProcedure;
import com.ixdaro.tech.mvcc.internal.IVersionNode;

import gnu.trove.set.TLongSet;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.StampedLock;
import java.util.function.Predicate;

import lombok.Generated;

/**
 * A basic implementation of a multi-version history using a linked list of version nodes.
 *
 */
public abstract class ALinkedVersionHistory<V extends IVersion, N extends IVersionNode<V, N>>
    implements IInternalVersionHistory<V> {

  /** The head of the list, and <code>null</code> if closed. */
  private volatile N head;

  /** {@code true} iff the multi-version object was closed */
  private volatile boolean closed = false;

  /** The branches. */
  protected final ConcurrentMap<String, IBranchInfo> branches;

  /** The history entry for this multi-version. */
  protected final IAdvancedEpochManager.CompressibleHistoryEntry multiVersion;


  /** The branches that are waiting to be dropped.<br>
   * A branch is first added to this list before being actually dropped once all the versions of this
   * branch have been released. */
  private final BlockingQueue<String> branchesToDrop;

  /**
   * Creates a multi-version history.
   *
   * @param multiVersion The history entry for this multi-version.
   */
  protected ALinkedVersionHistory(final IAdvancedEpochManager.CompressibleHistoryEntry multiVersion, V head) {
    this(multiVersion);
    this.head = createNode(head, null,IEpoch.MASTER_BRANCH_NAME);
  }

  protected ALinkedVersionHistory(final IAdvancedEpochManager.CompressibleHistoryEntry multiVersion) {
    this.multiVersion = multiVersion;
    this.branchesToDrop = new LinkedBlockingQueue<>();
    this.branches = new ConcurrentHashMap<>();
  }

  protected abstract N createNode(V version, N previous, String branch);

  /**
   * Returns the most recent version recorded.
   *
   * @return The most recent version or <code>null</code> if it is closed.
   */
  protected V getMostRecentVersion() {
    return doGetHead(null, true);
  }

  @Override
  public V getHead(@Nullable String branch) {
    return doGetHead(branch, false);
  }

  /**
   * Returns the head of the given branch.<br>
   * If branch is <code>null</code>, returns the most recent version of any branch.
   *
   * @param branch The branch for which the head should be returned.
   * @param shadow {@code true} to take shadow versions into account, {@code false} otherwise.
   *
   * @return The head of the branch or {@code null} if no object historized.
   */
  protected V doGetHead(@Nullable String branch, boolean shadow) {
    // The list can be null
    if (this.head == null) {
      ensureNotClosed();
      return null;
    }

    if (null == branch) {
      // Return the most recent head
      V res;
      do {
        res = findFirst(TruePredicate.get(), shadow);
      } while (null == res);
      return res;
    }

    final Predicate<IHistoryNode> p = new BranchPredicate(branch);
    V res;

    do {
      // Try to find the most recent version on the branch
      res = findFirst(p, shadow);

      if (null != res) {
        // A version is recorded on this branch, all is fine
        return res;
      }
    } while (branches.containsKey(branch));

    throw new UnknownBranchException("There is no branch \"{0}\". Its versions may have been abandoned or never have existed.", branch);
  }


  protected void ensureNotClosed() throws IllegalStateException {
    if (closed) {
      throw new IllegalStateException(String.format("The history for %s was closed.", getMultiVersionId()));
    }
  }

  @Override
  public Map<String, IHeadInfo<V>> getHeads() {
    if (this.head == null && this.branches.isEmpty()) {
      // No branch
      return Collections.emptyMap();
    }

    // Read optimistically first, then retry under the read lock
    int stampAttempts = 0;
    while (true) {
      final long stamp =
          stampAttempts == ALinkedVersionHistory.READ_HEADS_WO_LOCK_MAX_ATTEMPTS ?
              this.branchHeadsLock.readLock() :
              this.branchHeadsLock.tryOptimisticRead();

      /**
       * A procedure to updates the info of the branches while reverse traversing the list.
       *
       */
      class HeadProcedure implements IVersionProcedure<V> {

        /**
         * The most recent version traversed.
         *
         */
        V head;

        /**
         * The branches for which we did not find a version.
         *
         */
        final Set<String> remaining;

        /**
         * The head info about each branch.
         *
         */
        final Map<String, IHeadInfo<V>> headsInfo;

        /**
         *
         * @param branches The existing branches.
         */
        public HeadProcedure(final Set<String> branches) {
          this.remaining = new HashSet<>(branches);
          this.headsInfo = new HashMap<>(branches.size());
        }

        @Override
        public boolean execute(V version) {
          if (null == head) {
            // This is the most recent version
            head = version;
          }
          // Remove the branch of this version from the remaining ones
          final String epochBranch = version.getEpoch().getBranch();
          final boolean isBranchRemoved = remaining.remove(epochBranch);
          // If the branch was already removed, we cannot update the info
          if (isBranchRemoved) {
            // If the branch was not already removed, we update the info
            // Corrects in case we find the first version on this branch
            final IBranchInfo info = branches.get(epochBranch);
            // The branch info is not known, the branch was destroyed **after** the lock
            if (null == info) {
              return false;
            }
            this.headsInfo.put(epochBranch, new HeadInfo<>(version, info.getParentBranch()));
            // We continue only if there are still remaining branches
            return !this.remaining.isEmpty();
          }
          return true;
        }

        /**
         * Returns the most recent version that was traversed during the walk down the list.
         *
         * @return null, if the list is empty, the most recent version, else.
         */
        V get() {
          return this.head;
        }
      }

      HeadProcedure proc;
      try {
        while (true) {
          ensureNotClosed();
          proc = new HeadProcedure(branches.keySet());
          forEachVersion(proc);
          if (null != proc.get()) {
            // We have reached the most recent versions
            break;
          }
        }
      } finally {
        if (stampAttempts == READ_HEADS_WO_LOCK_MAX_ATTEMPTS) {
          branchHeadsLock.unlockRead(stamp);
        }
      }

      if (branchHeadsLock.validate(stamp) || ++stampAttempts > READ_HEADS_WO_LOCK_MAX_ATTEMPTS) {
        assert null == this.head || !proc.headsInfo.isEmpty();
        return proc.headsInfo;
      }
    }
  }

  /**
   * The number of times the read operation will be attempted without acquiring
   * the lock.
   *
   * @apiNote if set 0, the operation will acquire the lock right away.
   */
  private static final int READ_HEADS_WO_LOCK_MAX_ATTEMPTS = 1;

  /**
   * A lock to synchronize the addition of new versions (and the corresponding update in
   * head/branches) and the reading of the "heads".
   *
   */
  private final StampedLock branchHeadsLock = new StampedLock();

  /**
   * Traverses the recorded versions from the most recent to the oldest and returns the first
   * (i.e. most recent) one that verifies the given predicate.
   *
   * @param predicate The predicate to test.
   * @return The first (i.e. most recent) version that satisfies the predicate or {@code null} if did
   * not find any.
   */
  @Nullable
  protected V findFirst(Predicate<IHistoryNode> predicate) {
    return findFirst(predicate, false);
  }

  @Nullable
  protected V findFirst(Predicate<IHistoryNode> predicate, boolean withShadowVersions) {
    boolean find = false;

    do {
      N current = getHead();

      if (current == null) {
        return null;
      }
      while (current != null) {

        V v = current.getVersion();
        if (v != null) {
          find = true;
          if (isVisible(v, withShadowVersions) && predicate.test(current.getHistoryNode())) {
            return v;
          }
        }
        current = current.getPrevious();
      }

    } while (!find);

    return null;
  }

  @Override
  public V getVersion(@Nullable String branch, long epoch) throws AbandonedEpochException {
    final V v = findFirst(new BeforeEpochPredicate(branch, epoch));

    if (null != v) {
      // We found the version
      return v;
    }

    throw new AbandonedEpochException("No version is available at epoch {0}.", epoch);
  }

  @Override
  public V getVersion(final String name) throws UnknownEpochException {
    final String epochName = Objects.requireNonNull(name, "Searched epoch name cannot be null.");
    final V v = findFirst(new EpochNamePredicate(epochName));

    if (null != v) {
      // We found the version
      return v;
    }

    throw new UnknownEpochException("There is no known recorded version with name \"{0}\". The version may have been abandoned or never have existed.", epochName);
  }

  @Override
  public V getExactVersion(final long epochId) throws UnknownEpochException {
    final V v = findFirst(new EpochPredicate(epochId), true);
    if (null != v) {
      return v;
    }
    throw new UnknownEpochException("No version is available at epoch {0}.", epochId);
  }

  @Override
  public V getVersionByTime(String branch, long time)
      throws AbandonedEpochException, IllegalArgumentException {
    if (branch == null) {
      throw new IllegalArgumentException("Branch is null.");
    }

    // Assume that the first found is the latest
    final V v = findFirst(new BeforeTimePredicate(branch, time));

    if (null != v) {
      // We found the version
      return v;
    }

    throw new AbandonedEpochException("No version is available at time {0}.", time);
  }

  @Override
  public V getOldestVersion() {
    V v, res = getHead(null);

    N current = getHead();

    if (current == null) {
      return null;
    }

    while (current != null) {
      v = current.getVersion();
      if (v != null) {
        res = v;
      }
      current = current.getPrevious();
    }
    return res;
  }

  @Override
  public void record(final V version) {
    if (version == null) {
      throw new NullPointerException("Cannot record a null version. id= " + getMultiVersionId() + ".");
    }
    final String branch = version.getEpoch().getBranch();

    // Lock the branch heads while updating the list and branches
    final long stamp = this.branchHeadsLock.writeLock();

    try {

      final N currentHead = getHead();
      if (null != currentHead) {
        final long epochId = version.getEpochId();
        if (currentHead.getVersion() != version && currentHead.getVersion().getEpochId() >= epochId) {
          throw new IllegalStateException(
              "Trying to insert " + version + "(" + epochId + ")" + " while the current head is "
                  + currentHead.getVersion() + "(" + currentHead.getVersion().getEpochId() + ")" + ".");
        }

      }

      // Create the new branch info for the branch of the version
      final IBranchInfo info = createBranchInfo(version);

      ensureNotClosed();

      final boolean newBranch = this.branches.put(branch, info) == null;
      // Add the version to the list
      this.head = createNode(version, currentHead, info.getParentBranch());


      if (newBranch && !IEpoch.MASTER_BRANCH_NAME.equals(branch)) {
        branchCreated(branch);
      }
    } finally {
      // Release the lock
      this.branchHeadsLock.unlockWrite(stamp);
    }

    // Release the previous version if it is a shadow one
    N prevNode = this.head.getPrevious();
    V prevVersion;
    if (null != prevNode && null != (prevVersion = prevNode.getVersion()) && prevVersion.getEpoch().isShadow()) {
      release(prevNode);
    }

    // Drop dangling branches
    if (!this.branchesToDrop.isEmpty()) {
      final List<String> toDrop = new LinkedList<>();
      this.branchesToDrop.drainTo(toDrop);
      for (final String b : toDrop) {
        if (!b.equals(branch)) {
          releaseBranch(b);
        }
      }
    }
  }

  /**
   * Creates the branch info from a version.
   *
   * @param version The created version which was recorded.
   *
   * @return The new branch info.
   */
  protected IBranchInfo createBranchInfo(V version) {
    final String branch = version.getEpoch().getBranch();

    final long end = version.getEpochId();
    final IBranchInfo prev = this.branches.get(branch);

    final IBranchInfo info;
    if (null == prev) {
      // The first version on this branch
      assert !version.getEpoch().isShadow() : version.getEpoch().getBranch() + ":"
          + version.getEpoch().getId();

      if (null != this.head) {
        // Add a link to the branch start point as well
        final IEpoch forkPoint = this.head.getVersion().getEpoch();
        info = new BranchInfo(branch, forkPoint.getId(), forkPoint.getBranch(), end, end, end);
      } else {
        // It is the first version on MASTER
        info = new BranchInfo(branch, end);
      }
    } else {
      // Correct the timestamps and head
      final long headEpoch = version.getEpoch().isShadow() ? prev.getHead() : end;
      info = new BranchInfo(branch, prev.getForkPoint(), prev.getParentBranch(), prev.getStart(), end, headEpoch);
    }

    return info;
  }

  /**
   * Releases a now unreachable node.
   *
   * @param node The node to release.
   */
  protected abstract void release(N node);

  /**
   * Discard the data associated with the version that is not needed anymore. The version is assumed
   * to be closed.
   *
   * @param node The node to discard.
   */
  protected abstract void discard(N node);

  @Override
  public void forEachVersion(final IVersionProcedure<? super V> procedure) {
    forEachVersion(procedure, false);
  }

  protected void forEachVersion(final IVersionProcedure<? super V> procedure, boolean withShadow) {
    boolean find = false;
    do {
      N current = getHead();
      if (current == null) {
        return;
      }
      while (current != null) {

        V v = current.getVersion();
        if (v != null) {
          find = true;
          if (isVisible(v, withShadow)) {
            if (!procedure.execute(v)) {
              break;
            }
          }
        }
        current = current.getPrevious();
      }

    } while (!find);
  }

  @Override
  public List<V> getNonReleasedVersions() {
    LinkedList<V> list = new LinkedList<>();
    forEachNode(node -> {
      final var v = node.getVersion();
      if (v != null) {
        list.addFirst(v);
      }
      return true;
    }, 0L, Long.MAX_VALUE, true);

    return List.copyOf(list);
  }

  protected void forEachNode(final INodeProcedure<? super N> procedure, long lastEpochId,
      long fromEpochId, boolean withShadow) {
    boolean find = false;
    do {
      N current = getHead();
      if (current == null) {
        return;
      }
      while (current != null) {

        V v = current.getVersion();
        if (v != null) {
          find = true;
          long epochId = v.getEpochId();
          if (epochId < lastEpochId) {
            break;
          }

          if (epochId <= fromEpochId) {

            if (isVisible(v, withShadow)) {
              if (!procedure.execute(current)) {
                break;
              }
            }
          }
        }
        current = current.getPrevious();
      }

    } while (!find);
  }

  @Override
  public String getMultiVersionId() {
    return multiVersion.getId();
  }

  @Override
  public long getCurrentEpoch() {
    final var mostRecentVersion = getMostRecentVersion();
    return mostRecentVersion == null ? 0L : mostRecentVersion.getEpochId();
  }

  @Override
  public long getOldestEpoch() {
    final var oldestVersion = getOldestVersion();
    return oldestVersion == null ? 0L : oldestVersion.getEpochId();
  }

  @Override
  public TLongSet getNotReleasedEpochs() {
    final TLongSet epochs = new QLongSet(-1L);
    forEachVersion(v -> {
      epochs.add(v.getEpochId());
      return true;
    }, true);

    return epochs;
  }

  @Override
  public List<? extends IBranchInfo> getBranches() {
    return new ArrayList<>(this.branches.values());
  }

  /**
   * Callback called when a new branch is created.
   *
   * @param branch The branch that just got created.
   */
  protected void branchCreated(String branch) {
    // Do nothing by default
  }

  /**
   * Callback called when a branch is dropped.
   *
   * @param branch The branch that just got removed.
   */
  protected void branchReleased(String branch) {
    // Do nothing by default
  }

  @Override
  public void releaseBranch(String branch) throws IllegalArgumentException {
    if (IEpoch.MASTER_BRANCH_NAME.equals(branch)) {
      throw new IllegalArgumentException(
          MessageUtil.formMessage("Cannot drop the main branch: {0}.", IEpoch.MASTER_BRANCH_NAME));
    }

    final IBranchInfo info = this.branches.get(branch);
    if (null != info) {
      // Release all the versions of this branch
      releaseEpochs(branch, TruePredicate.get());
      // Drop the branch if still existing, once all its versions are released
      if (this.branches.containsKey(branch)) {
        this.branchesToDrop.add(branch);
      }
    }
  }

  @Override
  @Nullable
  public String getParentBranch(String branch) {
    final IBranchInfo info = this.branches.get(branch);
    if (info != null) {
      return info.getParentBranch();
    }
    // The branch was already released
    N current = getHead();
    while (current != null) {
      if (branch.equals(current.getHistoryNode().getBranch())) {
        return current.getHistoryNode().getParentBranch();
      }

      current = current.getPrevious();
    }

    return null;
  }

  @Override
  public void close() {
    if (this.closed) {
      return;
    }
    this.closed = true;

    N node = this.head;
    this.head = null;
    while (node != null) {
      release(node);
      discard(node);
      node = node.getPrevious();
    }
  }

  @JmxOperation(
      name = "getNotReleasedEpochs",
      desc = "Get the list of epochs in the version history (i.e. not yet released).",
      params = {})
  public String jmxGetNotReleasedEpochs() {
    return getNotReleasedEpochs().toString();
  }

  @Override
  public String toString() {
    return "Version History of [" + getMultiVersionId() + "]";
  }

  //--- BEGIN Predicate and helper private methods.--- //


  private static boolean isVisible(IVersion v, boolean shadow) {
    return !v.getEpoch().isShadow() || shadow;
  }

  /**
   * A predicate that holds if an epoch is linked to a branch.
   *
   */
  public static class BranchPredicate implements Predicate<IHistoryNode> {

    /**
     * The branch.
     */
    @Nullable
    protected final String branch;

    /**
     * Creates the predicate an epoch must be linked to the given branch.
     *
     * @param branch The searched branch.
     */
    public BranchPredicate(@Nullable final String branch) {
      this.branch = branch;
    }

    @Override
    public boolean test(final IHistoryNode epochNode) {
      return EpochUtil.belongsTo(epochNode.getEpoch(), this.branch);
    }
  }

  /**
   * A predicate that holds if an epoch is linked to a branch and is not after a given epoch id.
   *
   */
  public static class BeforeEpochPredicate extends BranchPredicate {

    /**
     * The last valid epoch.
     */
    protected final long epochId;

    /**
     * Creates the predicate. An epoch must be linked to the given branch and be before the given
     * epoch id.
     *
     * @param branch The branch.
     * @param epochId The last valid epoch id.
     */
    public BeforeEpochPredicate(@Nullable final String branch, final long epochId) {
      super(branch);
      this.epochId = epochId;
    }

    @Override
    public boolean test(final IHistoryNode epochNode) {
      return super.test(epochNode) && epochNode.getEpoch().getId() <= this.epochId;
    }

  }

  /**
   * A predicate that holds if an epoch is linked to a branch and is not after a given time.
   *
   */
  public static class BeforeTimePredicate extends BranchPredicate {

    /**
     * The last valid time.
     */
    protected final long time;

    /**
     * Creates the predicate. An epoch must be linked to the given branch and be before the given
     * time.
     *
     * @param branch The branch.
     * @param time The last valid time.
     */
    public BeforeTimePredicate(final String branch, final long time) {
      super(branch);
      this.time = time;
    }

    @Override
    public boolean test(final IHistoryNode epochNode) {
      return super.test(epochNode) && epochNode.getEpoch().getTimestamp() <= this.time;
    }

  }

  /**
   * A predicate that holds if an epoch has a given id.
   *
   */
  private record EpochPredicate(long epochId) implements Predicate<IHistoryNode> {

    @Override
    public boolean test(final IHistoryNode epochNode) {
      return epochNode.getEpoch().getId() == epochId;
    }
  }

  /**
   * A predicate that holds if an epoch has a given name.
   *
   */
  private record EpochNamePredicate(String name) implements Predicate<IHistoryNode> {

    @Override
    public boolean test(final IHistoryNode epochNode) {
      return name.equals(epochNode.getEpoch().getName());
    }
  }

  //--- END Predicate and helper private methods.--- //

  @Generated
  protected N getHead() {
    return head;
  }

}
