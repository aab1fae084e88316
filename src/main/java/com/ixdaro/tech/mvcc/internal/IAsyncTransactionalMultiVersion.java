/*
 * Asynchronous commit and rollback for a transactional multi version, each taking a
 * CountedCompleter to run when done.
 */
package com.ixdaro.tech.mvcc.internal;

import com.ixdaro.tech.mvcc.api.IEpoch;

import java.util.concurrent.CountedCompleter;

public interface IAsyncTransactionalMultiVersion extends ITransactionalMultiVersion{

  void asyncCommit(CountedCompleter<?> postAction, final IEpoch epoch);

  void asyncRollback(CountedCompleter<?> postAction);

}
