package com.ixdaro.tech.mvcc.api.policy;

import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.api.IEpochHistory;
import com.ixdaro.tech.mvcc.api.IEpochManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Policy to use when the keeping history is not an issue.
 *
 */
public final class KeepAllEpochPolicy
    implements IEpochManagementPolicy {
  /**
   * Ids of the histories on which the initial release has already been done.
   * Must be synchronized to be thread-safe.
   */
  private final Set<String> cleanHistories = Collections.synchronizedSet(new HashSet<>());

  @Override
  public void onCommit(IEpoch epoch, IEpochHistory history) {
    String mvId = history.getMultiVersionId();
    // The add only succeeds the first time a history id is seen, so the initial release runs once
    // per history.
    if (cleanHistories.add(mvId)) {
      // Releases only the range 0 to 0 on the master branch, once, and keeps every later epoch.
      history.releaseEpochs(IEpoch.MASTER_BRANCH_NAME, 0L, 0L);
    }
  }

  @Override
  public void invoke(IEpochManager epochManager) {
  }

  @Override
  public long getInvokeInterval() {
    // A negative interval means this policy is never invoked periodically.
    return -1L;
  }

  @Override
  public boolean discardAtCommit() {
    return false;
  }

  @Override
  public boolean discardTriggeredByGc() {
    return false;
  }
}
