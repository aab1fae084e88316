package com.ixdaro.tech.mvcc.internal;

import com.ixdaro.tech.mvcc.api.IEpoch;

/** Responsible for creating and managing {@link IEpoch epochs} for the epoch manager. */
public interface IEpochCreator {

  /**
   * Create a new epoch for the given branch.
   *
   * @param branch the branch for which a new epoch is to be created
   * @param createBranch true if a new branch should be created for the epoch manager, false
   *        otherwise
   * @return the new epoch
   */
  IEpoch createNewEpoch(String branch, boolean createBranch);

}
