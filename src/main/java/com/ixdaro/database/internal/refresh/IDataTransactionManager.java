package com.ixdaro.database.internal.refresh;

import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.tech.mvcc.api.IEpoch;

import java.util.concurrent.CompletableFuture;

/**
 * Manager of {@link IOpenedTransaction}.
 *
 * @param <V> Version class
 */
public interface IDataTransactionManager<V extends IInternalDatabaseVersion> {

  /**
   * Starts a transaction, on the given branch. This transaction will give access to the version
   * that is at the head of this branch, including the staged epoch, when relevant
   *
   * @param branchName the name of the branch on which to start the transaction
   * @return the newly created transaction
   * @throws IxdaRoRuntimeException if the transaction creation fails
   */
  IOpenedTransaction<V> startTransactionOnBranch(String branchName);

  /**
   * Commits the transaction against the database, making its changes visible to other users.
   *
   * @throws IxdaRoRuntimeException if the transaction commit fails
   */
  void commitTransaction();

  /**
   * Rollbacks the current transaction.
   *
   * @throws IxdaRoRuntimeException if the transaction rollback fails
   */
  void rollbackTransaction();

  /**
   * @return the transaction currently in progress, or {@code null} if there isn't one
   */
  IOpenedTransaction<V> getCurrentTransaction();

  /**
   * Commits a new transaction on the master branch, rolling it back if the commit fails.
   *
   * @throws IxdaRoRuntimeException if the transaction commit fails
   */
  default void refresh() {
    // Create a transaction based on the master branch.
    final IOpenedTransaction<V> transaction =
        this.startTransactionOnBranch(IEpoch.MASTER_BRANCH_NAME);

    // Any failure in commit triggers rollback and the same exception is rethrown unchanged to the
    // caller.
    try {
      transaction.commit();
    } catch (final Exception e) {
      // If rollback itself throws, that exception replaces the original commit failure.
      transaction.rollback();
      throw e;
    }
  }

  /**
   * Asynchronously pulls a new version with a snapshot refresh on the master branch and commits it,
   * rolling the transaction back on failure.
   *
   * @return a future completed once the transaction has been committed or rolled back
   */
  default CompletableFuture<Void> refreshV2() {
    // Runs on the common fork-join pool; a failure completes the returned future exceptionally
    // instead of reaching the caller directly.
    return CompletableFuture.runAsync(
        () -> {
          // Create a transaction based on the master branch.
          final IOpenedTransaction<V> transaction =
              this.startTransactionOnBranch(IEpoch.MASTER_BRANCH_NAME);
          try {
            // The snapshot pull must precede commit so the committed version contains the
            // refreshed data; a failure in either step rolls back.
            transaction.pullNewVersionWithSnapshotRefresh();
            transaction.commit();
          } catch (final Exception e) {
            transaction.rollback();
            throw e;
          }
        });
  }

  /**
   * Applies the given changes in a new transaction on the master branch and commits it, rolling it
   * back on failure.
   *
   * @param changeDescription the changes to pull
   */
  default void pullNewVersion(final ChangeDescriptionInternal changeDescription) {
    // Create a transaction based on the master branch.
    final IOpenedTransaction<V> transaction =
        this.startTransactionOnBranch(IEpoch.MASTER_BRANCH_NAME);

    // Pull and commit share one guard so a failed pull never leaves the transaction open on the
    // manager.
    try {
      transaction.pullNewVersion(changeDescription);
      transaction.commit();
    } catch (final Exception e) {
      transaction.rollback();
      throw e;
    }
  }
}
