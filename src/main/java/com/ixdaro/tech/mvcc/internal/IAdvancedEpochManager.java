package com.ixdaro.tech.mvcc.internal;

import com.ixdaro.tech.chunks.internal.memory.ICompressible;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.api.IEpochManager;
import com.ixdaro.tech.mvcc.api.IHasId;

import java.util.Map;

/**
 * The epoch and versions management framework.
 */
public interface IAdvancedEpochManager extends IEpochManager {

  /**
   * This interface is to be used if custom datatypes should be part of the history store.
   */
  public interface CompressibleHistoryEntry extends IHasId, ICompressible {
    // empty
  }

  /**
   * Create the {@link IInternalVersionHistory history} associated to the
   * {@link IHasId entity}.
   *
   * @param entity the {@link IHasId entity} to create the
   *               {@link IInternalVersionHistory history} of.
   * @param lifecycle the version lifecycle handler
   * @param <V> the type of the versions in the {@link IInternalVersionHistory history}
   * @return the {@link IInternalVersionHistory history} of the
   *         {@link IHasId entity}.
   */
  <V extends ISquashableVersion<V>> IInternalVersionHistory<V> createVersionHistory(
      CompressibleHistoryEntry entity,
      IVersionLifecycleHandler<V> lifecycle
  );

  /**
   * Add (or replace) versionHistory in the internal store.
   *
   * @param versionHistory the {@link IInternalVersionHistory} to add
   */
  void addOrUpdateVersionHistory(IInternalVersionHistory<?> versionHistory);

  /**
   * Release the history.
   *
   * @param id The identifier of the {@link IHasId entity}.
   */
  void releaseHistory(String id);

  /**
   * Commit the {@code epoch}.
   *
   * @param epoch the {@link IEpoch} to commit
   */
  void onCommit(IEpoch epoch);

  /**
   * Start the manager.
   */
  void start();

  /**
   * @return true if the manager has been started.
   */
  boolean isStarted();

  /**
   * Stop the manager.
   */
  void stop();

  /**
   * @return the map of {@link IInternalVersionHistory} of the epochManager representing all the
   *     known versioned data, keyed by their unique identifier.
   */
  @Override
  Map<String, ? extends IInternalVersionHistory<?>> getHistories();

}
