package com.ixdaro.tech.mvcc.internal;

import com.ixdaro.tech.mvcc.api.IEpoch;

import jakarta.annotation.Nullable;

/** Definition of a transaction. */
public interface ITransaction {

  /**
   * @return <code>true</code> if the given transaction is <code>null</code> or empty.
   */
  static boolean isEmpty(@Nullable ITransaction transaction) {
    // Null counts as empty so callers can skip commit work without a separate null check.
    return transaction == null || transaction.isEmpty();
  }

  /**
   * @return <code>true</code> if the transaction is empty.
   */
  boolean isEmpty();

  /**
   * Do the prepare commit portion of the transaction.
   *
   * @param epoch the epoch to commit this transaction in.
   */
  void prepareCommit(IEpoch epoch);

  /**
   * Do the commit portion of the transaction.
   *
   * @param epoch the epoch to commit this transaction in.
   */
  void commit(IEpoch epoch);

  /**
   * Rollback this transaction.
   */
  void rollback();


}
