package com.ixdaro.tech.mvcc.api.policy;

import com.ixdaro.tech.chunks.internal.pool.ThreadPoolSelectors;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.api.IEpochHistory;
import com.ixdaro.tech.mvcc.api.IEpochManager;

/**
 * Policy followed by the {@link IEpochManager} to manage the history of the epochs.
 * Those behaviours can be separated into:
 * <ul>
 * <li>Release of epochs based on a given condition.</li>
 * <li>Discarding/Eviction of the epoch objects.</li>
 * <li>Compression of the content of the released epochs.</li>
 * </ul>
 */
public interface IEpochManagementPolicy {

  /**
   * Called when an epoch is committed into a history.
   *
   * @param commitEpoch the most recent commit epoch.
   * @param history the epoch history for which decisions need to be made.
   */
  void onCommit(IEpoch commitEpoch, IEpochHistory history);

  /**
   * Called periodically by the {@link IEpochManager}, at the interval defined in
   * {@link #getInvokeInterval()}.
   *
   * @param epochManager the epochManager maintaining epoch histories.
   */
  void invoke(IEpochManager epochManager);

  /**
   * @return the interval, in milliseconds, between calls to {@link #invoke(IEpochManager)}.
   */
  long getInvokeInterval();

  /**
   * @return true if this policy wants to discard history of epochs at each commit
   */
  boolean discardAtCommit();

  /**
   * @return true if discards should be triggered whenever a discarding garbage collection is
   * performed.
   */
  boolean discardTriggeredByGc();

  /**
   * @return the number of threads to allocate for compression, at each compression step.
   */
  default int getCompressionThreadCount() {
    // Uses a quarter of the transaction pool's parallelism, with a floor of one; for example, 6
    // threads give 1 and 16 give 4.
    return Math.max(
        1,
        ThreadPoolSelectors.TRANSACTION_POOL
            .apply(0)
            .getParallelism() / 4);
  }
}
