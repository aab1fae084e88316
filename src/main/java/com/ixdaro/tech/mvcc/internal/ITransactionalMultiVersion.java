package com.ixdaro.tech.mvcc.internal;

/**
 * A multi version supporting transactions, which can then be committed or rolled back.
 */
public interface ITransactionalMultiVersion extends IMultiVersion, IMultiVersionOperations {

  /**
   * @return the transaction of this multi version.
   */
  ITransaction getTransaction();

  /**
   * @return the transaction of this multi version, creating one if it does not exist.
   */
  ITransaction getOrCreateTransaction();

  /** Rollback this multi version. */
  @Override
  void rollback();

}
