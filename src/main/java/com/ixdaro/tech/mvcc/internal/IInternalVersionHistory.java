package com.ixdaro.tech.mvcc.internal;

import com.ixdaro.tech.mvcc.api.IVersion;
import com.ixdaro.tech.mvcc.api.IVersionHistory;
import com.ixdaro.tech.mvcc.api.exceptions.AbandonedEpochException;

import java.util.Collection;
import java.util.List;

/**
 * An internal version of the history that is accessible by the internal implementation of the epoch
 * manager.
 */
public interface IInternalVersionHistory<V extends IVersion> extends IVersionHistory<V> {

  /**
   * Marks the epochs of all the non-released versions of the given history. The epochs that were
   * actually marked are added to {@code outMarkedEpochs}.
   *
   * @param versionHistory The {@link IInternalVersionHistory version history} to mark.
   * @param outMarkedEpochs A collection to fill with the marked epochs.
   */
  static void markAllEpochs(
      final IInternalVersionHistory<?> versionHistory,
      final Collection<Long> outMarkedEpochs
  ) {
    // Each version's epoch is marked separately so one abandoned epoch does not stop the others.
    // Only epochs whose marking succeeded are reported.
    for (final IVersion version : versionHistory.getNonReleasedVersions()) {
      try {
        // The add comes after markEpoch, so an epoch that throws AbandonedEpochException is never
        // added to outMarkedEpochs.
        versionHistory.markEpoch(version.getEpochId());
        // this epoch has been marked
        outMarkedEpochs.add(version.getEpochId());
      } catch (final AbandonedEpochException e) {
        // this epoch has been abandoned
      }
    }
  }


  /**
   * @return the list of non-released {@link IVersion versions} of this history.
   */
  List<V> getNonReleasedVersions();

}
