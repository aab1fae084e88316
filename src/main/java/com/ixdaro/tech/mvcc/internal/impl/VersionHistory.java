package com.ixdaro.tech.mvcc.internal.impl;

import com.ixdaro.tech.chunks.internal.pool.ThreadPoolSelectors;
import com.ixdaro.tech.chunks.internal.pool.impl.ATasksPerNumaNode;
import com.ixdaro.tech.chunks.internal.pool.impl.TasksPerNumaNodeExecutor;
import com.ixdaro.tech.concurrency.internal.ConcurrencyUtils;
import com.ixdaro.tech.core.api.collections.IRangeUnion;
import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.internal.collections.impl.Range;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;
import com.ixdaro.tech.core.internal.monitoring.JmxOperation;
import com.ixdaro.tech.core.internal.ui.ITableBuilder;
import com.ixdaro.tech.core.internal.ui.impl.TableBuilder;
import com.ixdaro.tech.core.internal.util.RangeUnion;
import com.ixdaro.tech.mvcc.api.IBranchInfo;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.api.IEpochManager;
import com.ixdaro.tech.mvcc.api.IHistoryNode;
import com.ixdaro.tech.mvcc.api.IVersion;
import com.ixdaro.tech.mvcc.api.exceptions.AbandonedEpochException;
import com.ixdaro.tech.mvcc.api.policy.IEpochManagementPolicy;
import com.ixdaro.tech.mvcc.api.policy.KeepAllEpochPolicy;
import com.ixdaro.tech.mvcc.internal.IAdvancedEpochManager;
import com.ixdaro.tech.mvcc.internal.ISquashableVersion;
import com.ixdaro.tech.mvcc.internal.VersionNode;

import gnu.trove.set.hash.TLongHashSet;

import jakarta.annotation.Nullable;

import java.lang.ref.ReferenceQueue;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Logger;

/**
 * A version history organized as a linked list with head pointing to the most recent version.
 *
 * <p>Type of the versions contained in the {@link #multiVersion multivesion} must be an instance of
 * {@link ISquashableVersion squashable version}.
 *
 * @param <V> the type of the versions managed by the multi-version
 */
public class VersionHistory<V extends ISquashableVersion<V>>
    extends ALinkedVersionHistory<V, VersionNode<V>> {

  private static final Logger LOGGER = TechLoggerConstants.MVCC_LOGGER;
  private static final Logger OLD_LOGGER = Logger.getLogger(VersionHistory.class.getName());

  /** The union of all discarded epochs ranges. */
  protected final IRangeUnion discardedEpochs;

  /** The epochs currently marked to prevent the release algorithm to release them. */
  protected final Map<Long, EpochMarkingInfo> markedEpochs;

  /**
   * Holds the epoch management policy indicating when this history should be compressed and/or
   * garbage collected.
   */
  protected final IEpochManagementPolicy policy;

  /**
   * The reference queue used by nodes to discard Java references and allow the objects they
   * associate to be garbage-collected.
   */
  protected final ReferenceQueue<IVersion> referenceQueue;

  /** Some code to run when the version history handles some events. */
  protected final IEpochManager.IVersionLifecycleHandler<V> versionLifecycleHandler;

  /** Used by to lock all actions which modify the version history destructively. */
  protected final ReentrantLock releaseLock = new ReentrantLock();

  /**
   * Creates an empty version history with a policy keeping all epochs.
   *
   * @param multiVersion the multi-version to which this history is attached
   */
  public VersionHistory(IAdvancedEpochManager.CompressibleHistoryEntry multiVersion) {
    this(multiVersion, new KeepAllEpochPolicy(), null, null);
  }

  /**
   * Creates an empty version history.
   *
   * @param multiVersion the multi-version to which this history is attached
   * @param policy the epoch management policy of the new history
   * @param referenceQueue the {@link ReferenceQueue} used by {@link VersionNode version nodes} of
   *     this history
   * @param versionLifecycleHandler the version lifecycle handler to call during the lifetime of
   *     this history
   */
  public VersionHistory(
      IAdvancedEpochManager.CompressibleHistoryEntry multiVersion,
      IEpochManagementPolicy policy,
      @Nullable ReferenceQueue<IVersion> referenceQueue,
      IEpochManager.IVersionLifecycleHandler<V> versionLifecycleHandler) {
    super(multiVersion);
    this.policy = policy;
    this.referenceQueue = referenceQueue;
    this.discardedEpochs = new RangeUnion();
    this.markedEpochs = new HashMap<>();
    this.versionLifecycleHandler = versionLifecycleHandler;
  }

  @Override
  public void onCommit(final IEpoch epoch) {
    // Shadow commits are not passed to the policy, so only real commits can trigger compression or
    // collection.
    if (!epoch.isShadow()) {
      this.policy.onCommit(epoch, this);
    }
  }

  @Override
  public void discard() {
    this.releaseLock.lock();
    try {
      forceDiscardEpochs(node -> false);
    } finally {
      this.releaseLock.unlock();
    }
  }

  @Override
  protected void discard(final VersionNode<V> node) {
    // Call the user callback.
    this.releaseLock.lock();
    try {
      final V version = node.get();
      if (version != null && this.versionLifecycleHandler != null) {
        this.versionLifecycleHandler.onDiscard(version);
      }
    } finally {
      this.releaseLock.unlock();
    }
  }

  @Override
  public void forceDiscardEpochs(final Predicate<IHistoryNode> predicate) {
    // Only released nodes are ever force-discarded here, whatever the caller's predicate says, so
    // versions that readers may still hold are kept.
    unsafeForceDiscardEpochs(historyNode -> historyNode.isReleased() && predicate.test(historyNode));
  }

  protected void unsafeForceDiscardEpochs(final Predicate<IHistoryNode> predicate) {
    this.releaseLock.lock();
    try {
      // The head is never a discard candidate. The walk starts from it and only examines the nodes
      // before it.
      VersionNode<V> currentAliveNode = this.getHead();
      if (null == currentAliveNode) {
        return;
      }
      final Set<V> forceDestroyedVersions = new HashSet<>();
      VersionNode<V> previousNode = currentAliveNode;
      V currentAliveVersion = currentAliveNode.getVersion();
      V previousVersion = null;
      boolean changed = false;
      do {
        previousNode = previousNode.getPrevious();
        // Only handle the end of the list or nodes whose version is still reachable.
        if (null == previousNode || null != (previousVersion = previousNode.get())) {
          // A matching node has its reference cleared and its version queued for squashing.
          // previousVersion is reset to null, so if the list end is reached next, the squash
          // receives null and the discarded range starts at SquashUtil.getEpoch(null) + 1.
          if (null != previousNode && predicate.test(previousNode.getHistoryNode())) {
            previousNode.clear();
            forceDestroyedVersions.add(previousVersion);
            previousVersion = null;
          } else {
            // When the walk reaches a node that stays alive, or the list end, any node skipped
            // since currentAliveNode is squashed into the current alive version and unlinked. If
            // nothing was skipped, the previous link is already correct and nothing is squashed or
            // reported.
            if (currentAliveNode.getPrevious() != previousNode) {
              currentAliveVersion.squash(previousVersion, forceDestroyedVersions);
              // Call the user callback.
              if (this.versionLifecycleHandler != null) {
                forceDestroyedVersions.forEach(this.versionLifecycleHandler::onDiscard);
              }
              forceDestroyedVersions.clear();
              currentAliveNode.setPrevious(previousNode);
              // Nodes skipped by this step had their versions folded into currentAliveVersion, so
              // the epochs strictly between the two kept versions are now discarded. With a kept
              // version at epoch 4 and the alive version at epoch 9, the range 5 to 8 is merged
              // into discardedEpochs.
              assert SquashUtil.getEpoch(previousVersion) + 1
                      <= currentAliveVersion.getEpochId() - 1
                  : "prevV = "
                      + previousVersion
                      + ", currentAliveVersion = "
                      + currentAliveVersion;
              // Update range of discarded versions
              this.discardedEpochs.merge(
                  new Range(
                      SquashUtil.getEpoch(previousVersion) + 1,
                      currentAliveVersion.getEpochId() - 1));
              changed = true;
            }
            currentAliveNode = previousNode;
            currentAliveVersion = previousVersion;
          }
        }
      } while (previousNode != null);
      // The two passes run only if at least one node was unlinked. The delete-only pass runs
      // first, then a full pass reclaims what the squash freed.
      if (changed) {
        // Only compress the deleted chunks
        this.compress(true);
        // Do a normal compression to free some memory
        this.compress(false);
      }
    } finally {
      this.releaseLock.unlock();
    }
  }

  @Override
  public void compress() {
    this.compress(false);
  }

  /**
   * Compress this version history.
   *
   * @param deleteOnly if only row deletion maps should be compressed.
   */
  protected void compress(boolean deleteOnly) {
    final CountDownLatch compressed = new CountDownLatch(1);
    final Runnable onCompressCompletion =
        () -> {
          LoggerSwitcher.fine(
              OLD_LOGGER,
              LOGGER,
              () ->
                  "Version history of "
                      + this.multiVersion
                      + " discarded ranges "
                      + this.discardedEpochs
                      + ".");
          compressed.countDown();
        };

    final Consumer<Throwable> onCompressException =
        t -> {
          LoggerSwitcher.severe(
              OLD_LOGGER, LOGGER, () -> "At least one compression task failed to run", t);
          compressed.countDown();
        };

    // while its compensating here, it is also non-restoring below
    ConcurrencyUtils.lockCompensating(this.releaseLock);
    try {
      final ATasksPerNumaNode tasks = this.multiVersion.compress(deleteOnly);
      new TasksPerNumaNodeExecutor(null, tasks)
          .setMaxThreadsPerPool(this.policy.getCompressionThreadCount())
          .setThreadPoolSelector(ThreadPoolSelectors.TRANSACTION_POOL)
          .setOnCompletion(onCompressCompletion)
          .setOnException(onCompressException)
          .compute();
      // wait non-interruptibly, as if we are compensating in a blocking operation
      final ForkJoinPool.ManagedBlocker blocker =
          new ForkJoinPool.ManagedBlocker() {
            @Override
            public boolean block() throws InterruptedException {
              compressed.await();
              return true;
            }

            @Override
            public boolean isReleasable() {
              return compressed.getCount() == 0;
            }
          };
      ConcurrencyUtils.managedBlock(blocker);
    } finally {
      this.releaseLock.unlock();
    }
  }

  @Override
  protected VersionNode<V> createNode(
      final V current, final VersionNode<V> previous, String parentBranch) {
    return new VersionNode<>(previous, current, parentBranch, this.referenceQueue);
  }

  @Override
  public IRangeUnion getDiscardedRanges() {
    return this.discardedEpochs;
  }

  /**
   * Returns an exact match version for the given {@code epochId}.
   *
   * @param epochId the epochId
   * @param allowShadow true to allow shadow versions
   * @return an exact match version for {@code epochId}
   */
  @Nullable
  protected V findExact(final long epochId, final boolean allowShadow) {
    return this.findFirst(node -> epochId == node.getEpoch().getId(), allowShadow);
  }

  /**
   * Checks that a version exists for the given epoch.
   *
   * @param epochId the epoch identifier
   * @param allowShadow true to allow shadow versions
   * @return {@code true} if there is an exact match version for {@code epochId}, {@code false} otherwise
   */
  protected boolean exactMatch(long epochId, boolean allowShadow) {
    boolean exactMatch = null != findExact(epochId, allowShadow);
    // The warning is logged only on the shadow-allowed lookup. markEpoch uses that lookup to tell
    // shadow versions from missing ones.
    if (!exactMatch && allowShadow) {
      LoggerSwitcher.warning(
          OLD_LOGGER,
          LOGGER,
          () -> "There is no version of " + this.getMultiVersionId() + " at the epoch " + epochId);
      return false;
    }
    return exactMatch;
  }

  @Override
  public void markEpoch(final long epoch)
      throws IllegalArgumentException, AbandonedEpochException {
    this.releaseLock.lock();
    try {
      // A shadow-only match gives IllegalStateException. No version at all for the epoch gives
      // AbandonedEpochException.
      if (!exactMatch(epoch, false)) {
        if (exactMatch(epoch, true)) {
          throw new IllegalStateException(
              "Cannot mark the version at epoch " + epoch + " because it is a shadow version.");
        }
        throw new AbandonedEpochException(String.valueOf(epoch));
      }

      // Marks are counted, so an epoch marked n times needs n unmarks before it can be released.
      EpochMarkingInfo times = this.markedEpochs.get(epoch);
      if (times == null) {
        this.markedEpochs.put(epoch, new EpochMarkingInfo());
      } else {
        times.numberMarks++;
      }
    } finally {
      this.releaseLock.unlock();
    }
  }

  @Override
  public void unmarkEpoch(final long epoch) {
    // This is the compensating lock, because the postponed release can trigger release callbacks
    // while it holds the lock.
    ConcurrencyUtils.lockCompensating(this.releaseLock);
    try {
      Optional.ofNullable(this.markedEpochs.get(epoch))
          .ifPresentOrElse(
              times -> {
                // When the last mark is removed, a release requested while marked is replayed on
                // that single epoch, and its branch is read from the exact version found.
                // Unmarking an epoch that was never marked only logs a warning.
                if (times.numberMarks == 1) {
                  this.markedEpochs.remove(epoch);
                  if (times.releaseWanted) {
                    // Release the epoch if it could not be released earlier to due marking.
                    releaseEpochs(this.findExact(epoch, true).getEpoch().getBranch(), epoch, epoch);
                  }
                } else {
                  times.numberMarks--;
                }
              },
              () ->
                  LoggerSwitcher.warning(
                      OLD_LOGGER,
                      LOGGER,
                      () ->
                          "The version of "
                              + this.getMultiVersionId()
                              + " at the epoch "
                              + epoch
                              + " was not marked. Marked epochs are: "
                              + this.markedEpochs));
    } finally {
      this.releaseLock.unlock();
    }
  }

  @Override
  public IEpoch markHead(@Nullable final String branch) {
    this.releaseLock.lock();
    try {
      final IEpoch headEpoch = ((ISquashableVersion) this.getHead(branch)).getEpoch();
      markEpoch(headEpoch.getId());
      return headEpoch;
    } finally {
      this.releaseLock.unlock();
    }
  }

  @Override
  protected void branchCreated(final String branch) {
    if (this.versionLifecycleHandler != null) {
      this.versionLifecycleHandler.branchCreated(branch);
    }
  }

  @Override
  protected void branchReleased(final String branch) {
    if (this.versionLifecycleHandler != null) {
      this.versionLifecycleHandler.branchReleased(branch);
    }
  }

  /**
   * Check if transaction can be performed on the branch.
   *
   * @param branch the branch
   * @return the branch info
   */
  protected IBranchInfo sanityCheck(final String branch) {
    // A null branch is rejected here. A branch that is unknown or already removed gives null, and
    // the callers treat that as nothing to release.
    if (null == branch) {
      throw new NullPointerException("The branch parameter cannot be null.");
    }
    return this.branches.get(branch);
  }

  /**
   * A marking is not necessary if the epoch is the initial epoch (0) or a provisional Id (i.e.,
   * shadow epoch).
   *
   * @param version the version to test
   * @return {@code true} if this version epoch is legit and not a shadow epoch, {@code false}
   *     otherwise.
   */
  public static boolean shouldUseMarking(final IVersion version) {
    // Epoch 0 and shadow epochs are never released through marking, so callers can skip marking
    // for them.
    return version != null && version.getEpochId() != 0L && !version.getEpoch().isShadow();
  }

  protected void safeReleaseEpochs(
      final IBranchInfo info, final long from, final long to, Predicate<IHistoryNode> p) {
    // Ensure that the head cannot be released.
    // For the master branch, only ensure that the currently committed head cannot be released.
    // For the other branches, also ensure that parent epochs cannot be released.
    final long maxAllowedTo =
        (IEpoch.MASTER_BRANCH_NAME.equals(info.getName()))
            ? info.getHead() - 1
            : Math.min(info.getEnd(), getCurrentEpoch() - 1);
    final long toEpoch = Math.min(to, maxAllowedTo);

    // Ensure that epochs belonging to the parent branches are not released.
    final long fromEpoch = Math.max(from, info.getStart());

    releaseEpochs(info, fromEpoch, toEpoch, p);
  }

  @Override
  public void releaseEpochs(final String branch, final long from, final long to) {
    this.releaseLock.lock();
    try {
      final IBranchInfo info = sanityCheck(branch);
      if (null == info) {
        // The branch has already been removed
        return;
      }
      safeReleaseEpochs(info, from, to, null);
    } finally {
      this.releaseLock.unlock();
    }
  }

  @Override
  public void releaseEpochs(final String branch, final Predicate<IHistoryNode> p) {
    this.releaseLock.lock();
    try {
      final IBranchInfo info = sanityCheck(branch);
      if (null == info) {
        // The branch has already been removed
        return;
      }
      safeReleaseEpochs(info, info.getStart(), info.getEnd(), p);
    } finally {
      this.releaseLock.unlock();
    }
  }

  /**
   * Release the given epoch on a given branch.
   *
   * @param info info associated with branch
   * @param from The first epoch to release
   * @param to The last epoch to release
   * @param p If not null, when calling forEachVersion, only versions which passed the predicate
   *     will be considered for release.
   */
  protected void releaseEpochs(
      final IBranchInfo info,
      final long from,
      final long to,
      final Predicate<IHistoryNode> p) {
    assert !info.getName().equals(IEpoch.MASTER_BRANCH_NAME) || to < info.getHead() : String.valueOf(to);
    final String branch = info.getName();
    final List<Range> releasedEpochRanges = new ArrayList<>();
    final AtomicLong rangeTo = new AtomicLong(-1);
    final AtomicLong rangeFrom = new AtomicLong(-1);

    forEachNode(node -> {
      @SuppressWarnings("unchecked")
      final V v = node.getVersion();
      if (v == null) {
        // already released or discarded - skip it
        return true;
      }
      final IEpoch epoch = v.getEpoch();
      // Shadow epochs on the branch are always released; the predicate filters only non-shadow
      // nodes. A null predicate releases every node on the branch in [from, to].
      if (!EpochUtil.belongsTo(epoch, branch)
          || (!epoch.isShadow() && p != null && !p.test(node.getHistoryNode()))) {
        // do not release yet or not on this branch
        if ((rangeFrom.get() != -1 && rangeTo.get() != -1)) {
          releasedEpochRanges.add(new Range(rangeFrom.getAndSet(-1), rangeTo.getAndSet(-1)));
        }
        return true;
      }
      final long epochId = epoch.getId();
      // A marked epoch is not released. Its releaseWanted flag is set instead, so unmarkEpoch
      // performs the release when the last mark goes away.
      if (!this.markedEpochs.containsKey(epochId)) {
        // release the epoch
        release(node);
        // Nodes are visited newest first, so the first released epoch fixes rangeTo and each later
        // one lowers rangeFrom. A skipped node ends the current run and pushes it as one Range.
        if (rangeTo.get() == -1) {
          // initialize the released ranges tracking properties
          rangeTo.set(epochId);
          rangeFrom.set(epochId);
        } else {
          rangeFrom.set(epochId);
        }
      } else {
        // postpone the release of this epoch
        this.markedEpochs.get(epochId).releaseWanted = true;
      }
      return true;
    }, from, to,true);
    // This flushes the last contiguous run of released epochs, which no skipped node closed.
    if ((rangeFrom.get() != -1 && rangeTo.get() != -1)) {
      releasedEpochRanges.add(new Range(rangeFrom.getAndSet(-1), rangeTo.getAndSet(-1)));
    }

    // A non-master branch is dropped only when no node of it is left in the history. The
    // two-argument remove means a branch replaced by another info under the same name is left
    // alone.
    if (!IEpoch.MASTER_BRANCH_NAME.equals(branch)) {
      // check whether the whole branch has been released
      final boolean branchNecessary =
          null != findFirst(new BranchPredicate(branch), true);
      if (!branchNecessary && this.branches.remove(branch, info)) {
        // the complete branch has been cleared from the history map and the
        // branches map, so we notify
        branchReleased(branch);
      }
    }
  }

  @Override
  protected void release(final VersionNode<V> node) {
    // while its call back is non-compensating, it only invoked from its compensating methods
    this.releaseLock.lock();
    try {
      final V version = node.getVersion();
      if (version != null) {
        node.releaseVersion();

        // Notify the handler
        if (this.versionLifecycleHandler != null) {
          this.versionLifecycleHandler.afterRelease(version);
        }
      }
    } finally {
      this.releaseLock.unlock();
    }
  }

  @Override
  public void close() {
    this.releaseLock.lock();
    try {
      super.close();
    } finally {
      this.releaseLock.unlock();
    }
  }

  @JmxOperation(
      name = "markLatestEpoch",
      desc = "Marks the latest epoch (on the master branch) to prevent it from being released.",
      params = {})
  public String jmxMarkLatestEpoch() {
    markHead();
    return getEpochsUsage();
  }

  @JmxOperation(
      name = "markLatestEpochOnBranch",
      desc = "Marks the latest epoch of a given branch to prevent it from being released.",
      params = {"branch"})
  public String jmxMarkLatestEpochOnBranch(final String branch) {
    markHead(branch);
    return getEpochsUsage();
  }

  @JmxOperation(
      name = "markEpoch",
      desc = "Marks an epoch to prevent it from being released.",
      params = {"epoch"})
  public String jmxMarkEpoch(final long epoch) {
    markEpoch(epoch);
    return getEpochsUsage();
  }

  @JmxOperation(
      name = "unmarkEpoch",
      desc = "Unmarks a marked epoch to releases it.",
      params = {"epoch"})
  public String jmxUnmarkEpoch(final long epoch) {
    unmarkEpoch(epoch);
    return getEpochsUsage();
  }

  @JmxOperation(
      name = "releaseEpochs",
      desc = "Releases a range of epochs (inclusive).",
      params = {"branch", "from", "to"})
  public String jmxReleaseEpochs(final String branch, final long from, final long to) {
    releaseEpochs(branch, from, to);
    return getEpochsUsage();
  }

  @JmxOperation(
      name = "discard",
      desc =
          "Cleans up resources that are only reachable by versions "
              + "that do not exist anymore.",
      params = {})
  public String jmxDiscard() {
    discard();
    return getEpochsUsage();
  }

  @JmxOperation(desc = "Get some statistics about released and discarded epochs.", params = {})
  public String getEpochsUsage() {
    final StringBuilder sb = new StringBuilder();
    enrichJmxMessage(sb);
    return sb.toString();
  }

  @JmxOperation(
      name = "forceDiscardEpochs",
      desc =
          "Cleans up resources of the given versions, even if they are "
              + "in use. Supported format for epochs are singles epochs and "
              + "ranges:for example 0,1,2,3 or 0-12 or 0-3,12-15",
      params = {"epochs"})
  public String jmxForceDiscardEpochs(String epochs) {
    // The epochs string accepts single ids and inclusive ranges, such as 0-3,12-15. Only released
    // nodes with those epochs are discarded.
    final TLongHashSet discarded = new TLongHashSet(IEpoch.parseVersionsRanges(epochs));
    forceDiscardEpochs(node -> discarded.contains(node.getEpoch().getId()));
    return getEpochsUsage();
  }

  public void enrichJmxMessage(final StringBuilder sb) {
    sb.append(System.lineSeparator());
    sb.append(this.getMultiVersionId());
    sb.append(System.lineSeparator());
    sb.append("----------Released Epochs   : ");
    final IRangeUnion ranges = getReleasedEpochs();
    sb.append(ranges);
    sb.append(System.lineSeparator());
    sb.append("----------Discarded Epochs  : ");
    final IRangeUnion allDiscarded = getDiscardedRanges();
    sb.append(allDiscarded);
    sb.append(System.lineSeparator());
    sb.append("----------Latest epoch      : ");
    final IEpoch ep = ((ISquashableVersion) this.getMostRecentVersion()).getEpoch();
    sb.append(ep.getId()).append(" ").append(ep.getBranch()).append(")");
    // Marked epochs are read under the release lock, because marking and release mutate the map
    // while holding it.
    this.releaseLock.lock();
    try {
      if (!this.markedEpochs.isEmpty()) {
        sb.append(System.lineSeparator());
        sb.append(System.lineSeparator());

        final TableBuilder tb = new TableBuilder();
        tb.startTable(new int[] {30, 40, 70});
        tb.addCenteredCell("Marked epochs ");
        tb.addCells(ITableBuilder.Orientation.LEFT, "EpochId", "Time", "UTC Time");
        tb.addLineSeparator();

        for (final long epoch : this.markedEpochs.keySet()) {
          final long time = getVersion(null, epoch).getEpoch().getTimestamp();
          tb.addCells(ITableBuilder.Orientation.LEFT, epoch, time, new Date(time));
        }
        tb.endTableAndAppend(sb);
      }
    } finally {
      this.releaseLock.unlock();
    }
  }

  @Override
  public Set<Long> getMarkedEpochs() {
    // A copy is returned so that callers can iterate it without holding the release lock.
    final Set<Long> epochs = new HashSet<>();
    this.releaseLock.lock();
    try {
      epochs.addAll(this.markedEpochs.keySet());
    } finally {
      this.releaseLock.unlock();
    }

    return epochs;
  }

  /**
   * @return the ranges of released epochs (at least, some memory was freed).
   */
  public IRangeUnion getReleasedEpochs() {
    final IRangeUnion ranges = new RangeUnion();
    final long latestEpoch = ((ISquashableVersion) this.getMostRecentVersion()).getEpochId();
    final long[] nextNotReleasedEpoch = new long[] {latestEpoch};

    forEachVersion(v -> {
      final long epoch = v.getEpochId();
      // Versions are visited newest first. Any gap between this epoch and the next kept one counts
      // as released. For example, kept epochs 9 and 4 give the range 5 to 8.
      if (epoch < nextNotReleasedEpoch[0] - 1) {
        ranges.merge(new Range(epoch + 1, nextNotReleasedEpoch[0] - 1));
      }
      nextNotReleasedEpoch[0] = epoch;
      return true;
    }, true);

    // Every epoch below the oldest kept version counts as released. With 3 as the oldest, that is
    // 0 to 2.
    if (nextNotReleasedEpoch[0] > 0) {
      ranges.merge(new Range(0L, nextNotReleasedEpoch[0] - 1));
    }
    return ranges;
  }

  @JmxOperation(desc = "Get the list of not-garbage-collected epochs ", params = {})
  public String getNotGarbageCollectedEpochs() {
    final Collection<Long> epochs = new ArrayList<>();
    for (VersionNode<V> node = this.getHead(); node != null; node = node.getPrevious()) {
      final V v = node.get();
      if (v != null) {
        final long epoch = v.getEpochId();
        epochs.add(epoch);
      }
    }

    return epochs.toString();
  }

  /** Keeps information about marked epochs. */
  protected static class EpochMarkingInfo {
    /** Should the epoch be released when it is unmarked (because releases were called before). */
    protected boolean releaseWanted = false;

    /** The number of times this epoch is marked. */
    protected int numberMarks = 1;

    @Override
    public String toString() {
      return "EpochMarkingInfo [numberMarks="
          + this.numberMarks
          + ", releaseWanted="
          + this.releaseWanted
          + "]";
    }
  }
}
