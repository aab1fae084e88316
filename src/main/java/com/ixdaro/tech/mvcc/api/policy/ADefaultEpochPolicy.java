package com.ixdaro.tech.mvcc.api.policy;

import com.ixdaro.tech.mvcc.api.IEpochManager;

/**
 * An {@link IEpochManagementPolicy} that lies within this package.
 */
public abstract class ADefaultEpochPolicy
    implements IEpochManagementPolicy {

  /**
   * Does nothing by default, which matches the default interval of -1 where no periodic call is
   * scheduled.
   */
  @Override
  public void invoke(IEpochManager epochManager) {}

  /**
   * A negative interval means no periodic invocation.
   */
  public static final long DEFAULT_INVOCATION_INTERVAL = -1L;

  public static final boolean DEFAULT_DISCARD_AT_COMMIT = false;

  /**
   * By default discards follow garbage collection, but do not follow each commit.
   */
  public static final boolean DEFAULT_DISCARD_ON_GC = true;

  /**
   * The default interval between calls to {@link #invoke(IEpochManager)} for this policy.
   * Might be overriden in subclasses, do not assume this is not the current value for periodic
   * invocation.
   */
  protected long invokeInterval = DEFAULT_INVOCATION_INTERVAL;

  /**
   * Whether or not to discard at each commit.
   * Might be overriden in subclasses, do not assume this is not current value for discard after
   * each commit.
   */
  protected boolean discardAtCommit = DEFAULT_DISCARD_AT_COMMIT;

  /**
   * Should we trigger discard during garbage collection.
   *
   * Might be overridden, so make sure to know whether or not it has been overriden.
   */
  protected boolean discardTriggeredByGc = DEFAULT_DISCARD_ON_GC;

  @Override
  public long getInvokeInterval() {
    return invokeInterval;
  }

  @Override
  public boolean discardAtCommit() {
    return discardAtCommit;
  }

  @Override
  public boolean discardTriggeredByGc() {
    return discardTriggeredByGc;
  }
}
