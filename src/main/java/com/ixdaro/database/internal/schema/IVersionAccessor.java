package com.ixdaro.database.internal.schema;

import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.api.IVersionProcedure;
import com.ixdaro.tech.mvcc.api.exceptions.UnknownBranchException;
import com.ixdaro.tech.mvcc.api.security.IBranchPermissionsManager;

import java.util.Map;
import java.util.Set;

/**
 * A manager that supplies access to the various entities of the application.
 */
public interface IVersionAccessor {

  /**
   * Returns the epoch branches that exists in this session, which is the union of the branches that
   * have already existed and the branches in which this session has potentially written.
   *
   * @return branch names.
   */
  Set<String> getBranches();

  /**
   * Returns the database version at the head of the master epoch branch.
   *
   * @return version
   */
  default IInternalDatabaseVersion getMasterHead() {
    // Same failure as getHead: throws UnknownBranchException if no version was ever created on
    // master.
    return this.getHead(IEpoch.MASTER_BRANCH_NAME);
  }

  /**
   * Returns the database version at the head of the specified branch, if there is one.
   *
   * @param branchName branch name
   * @return version
   * @throws UnknownBranchException if no database version was ever created in the provided branch.
   */
  IInternalDatabaseVersion getHead(String branchName) throws UnknownBranchException;

  /**
   * @return the database versions at the head of each existing branch on the epoch at the time of
   *     this call.
   */
  Map<String, ? extends IInternalDatabaseVersion> snapshotHeads();

  /**
   * @param version version id
   * @return the database version corresponding to the provided {@link
   *     com.ixdaro.database.api.IDatabaseVersion#getVersionId()} value, or <code>null</code>
   *     if that version does not exist (anymore).
   */
  IInternalDatabaseVersion getVersion(long version);

  /**
   * Iterates over all database versions
   *
   * @param versionVisitor object to call on each version.
   */
  void forEachVersion(IVersionProcedure<IInternalDatabaseVersion> versionVisitor);

  /**
   * @return The permissions manager.
   */
  IBranchPermissionsManager getBranchPermissionsManager();

}
