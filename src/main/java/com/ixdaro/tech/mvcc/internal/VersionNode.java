package com.ixdaro.tech.mvcc.internal;

import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.api.IHistoryNode;
import com.ixdaro.tech.mvcc.api.IVersion;

import jakarta.annotation.Nullable;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A node containing a version and linking to its previous node. The version is also {@link
 * WeakReference weakly referenced}, so that it can be garbage collected once
 * {@link #releaseVersion() released}.
 */
public final class VersionNode<V extends IVersion> extends WeakReference<V> implements IVersionNode<V, VersionNode<V>> {

  /** Previous node. */
  private volatile VersionNode<V> previous;

  /**
   * Strong reference held alongside the weak referent; until releaseVersion clears it the version
   * cannot be garbage collected.
   */
  private volatile V version;

  private final HistoryNode historyNode;

  public VersionNode(
      final VersionNode<V> previous,
      final V version,
      final String parentBranch,
      final ReferenceQueue<IVersion> referenceQueue
  ) {
    // Registering with the queue lets the node be enqueued once the version is collected, which
    // can only happen after the strong field is cleared.
    super(version, referenceQueue);
    this.previous = previous;
    this.version = version;
    this.historyNode = new HistoryNode(version, parentBranch);
  }

  @Override
  public V getVersion() {
    return this.version;
  }

  @Override
  public VersionNode<V> getPrevious() {
    return this.previous;
  }

  public void setPrevious(final VersionNode<V> previous) {
    this.previous = previous;
  }

  /**
   * Drops this instance's strong reference to its version and marks its history node as released.
   * This method does not enqueue this instance in the reference queue passed to the constructor.
   */
  public void releaseVersion() {
    this.version = null;
    this.historyNode.release();
  }

  @Override
  public void clear() {
    releaseVersion();
    super.clear();
  }

  @Override
  public IHistoryNode getHistoryNode() {
    return this.historyNode;
  }

  @Override
  public String toString() {
    // The variable is true while the version is still held, despite its name; " -x " marks a
    // released version. super.get() may already be null.
    final boolean released = this.version != null;
    final String link = released ? " -> " : " -x ";
    return "Version at epoch " + this.historyNode.getEpoch() + link + super.get();
  }

  protected static final class HistoryNode implements IHistoryNode {
    /** Epoch of the version. */
    private final IEpoch epoch;

    /** History node parent branch, may be null. */
    @Nullable
    private final String parentBranch;

    /**
     * Timestamp of the release, or -1 if not yet released. The timestamp comes from
     * {@link System#currentTimeMillis()}.
     */
    private final AtomicLong releaseTimestamp = new AtomicLong(-1);

    public HistoryNode(final IVersion version, @Nullable final String parentBranch) {
      this.epoch = version.getEpoch();
      this.parentBranch = parentBranch;
    }

    @Override
    public String getBranch() {
      return getEpoch().getBranch();
    }

    @Override
    @Nullable
    public String getParentBranch() {
      return this.parentBranch;
    }

    @Override
    public boolean isReleased() {
      return this.releaseTimestamp.get() >= 0;
    }

    @Override
    public long getReleaseTimestamp() {
      return this.releaseTimestamp.get();
    }

    @Override
    public IEpoch getEpoch() {
      return this.epoch;
    }

    /**
     * Idempotent: only the first call records the current time, and later calls keep it, so
     * isReleased turns true once and the timestamp is stable.
     */
    private void release() {
      // Only the first call sets the time to `now`
      this.releaseTimestamp.updateAndGet(time -> time < 0 ? System.currentTimeMillis() : time);
    }
  }
}
