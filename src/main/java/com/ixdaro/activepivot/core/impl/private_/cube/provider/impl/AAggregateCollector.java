package com.ixdaro.activepivot.core.impl.private_.cube.provider.impl;

import com.ixdaro.activepivot.core.intf.internal.cube.provider.IAggregateCollector;

/**
 * Abstract collector for auto-committed transactional aggregate provider.
 *
 * @param <BaseT> The type of the base
 * @param <CollectorT> The type of the collectors
 * @param <TransactionT> The type of the underlying transaction
 */
public abstract class AAggregateCollector<
        BaseT extends AAggregateProviderBase,
        CollectorT extends AAggregateCollector<BaseT, CollectorT, TransactionT>,
        TransactionT extends AAggregateProviderTransaction<BaseT, CollectorT>>
    implements IAggregateCollector {

  /** concrete transaction */
  protected final TransactionT transaction;

  /**
   * Constructor.
   *
   * @param transaction concrete transaction
   */
  protected AAggregateCollector(TransactionT transaction) {
    // The collector holds no state of its own; the base and everything else are reached through
    // this transaction.
    this.transaction = transaction;
  }

  @Override
  public TransactionT getTransaction() {
    return transaction;
  }

  /**
   * Gets the base aggregate provider which collector is bound to.
   *
   * @return the base aggregate provider which collector is bound to
   */
  @SuppressWarnings("unchecked")
  public BaseT getBase() {
    return this.transaction.getBase();
  }
}
