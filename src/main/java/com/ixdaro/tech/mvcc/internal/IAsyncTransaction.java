package com.ixdaro.tech.mvcc.internal;

import com.ixdaro.tech.mvcc.api.IEpoch;

import java.util.concurrent.CountedCompleter;

/**
 * Specialization of a {@link ITransaction} whose prepare commit, commit and rollback steps can
 * be run asynchronously.
 */
public interface IAsyncTransaction extends  ITransaction {


  /**
   * Do the prepare commit portion of the transaction.
   * @param postAction task to launch after completion.
   * @param epoch the epoch to commit this transaction in.
   */
  void asyncPrepareCommit(CountedCompleter<?> postAction, IEpoch epoch);

  /**
   * Do the commit portion of the transaction.
   * @param postAction task to launch after commit completion.
   * @param epoch the epoch to commit this transaction in.
   */
  void asyncCommit(CountedCompleter<?> postAction, IEpoch epoch);

  /**
   * Rollback this transaction.
   * @param postAction task to launch after rollback completion.
   */
  void asyncRollback(CountedCompleter<?> postAction);

}
