package com.ixdaro.activepivot.core.impl.private_.cube.provider.impl;

import com.ixdaro.activepivot.core.intf.internal.cube.provider.IAggregateCollector;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IAggregateProviderBase;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IAggregateProviderTransaction;
import com.ixdaro.tech.concurrency.internal.impl.CompletionSync;
import com.ixdaro.tech.mvcc.api.IEpoch;

import java.util.concurrent.CountedCompleter;

/**
 * Abstract transaction for auto-committed transactional aggregate providers.
 *
 * <p>Maintains two collectors for cumulating contributions and removals, respectively. These
 * collectors are also maintained during prepare and finish phases for assembling the new provider
 * version.
 *
 * @param <B> Type of the base
 * @param <C> Type of the collectors
 */
public abstract class AAggregateProviderTransaction<
        B extends IAggregateProviderBase, C extends IAggregateCollector>
    implements IAggregateProviderTransaction {

  /** base */
  protected final B base;

  /** contribution collector */
  protected C contributionCollector;

  /** removal collector */
  protected C removalCollector;

  /**
   * constructor
   *
   * @param base base
   */
  protected AAggregateProviderTransaction(final B base) {
    this.base = base;
    this.contributionCollector = createContributionCollector();
    this.removalCollector = createRemovalCollector();
  }

  /**
   * Creates a provider-specific contribution collector.
   *
   * @return collector.
   */
  protected abstract C createContributionCollector();

  /**
   * Creates a provider-specific removal collector.
   *
   * @return collector.
   */
  protected abstract C createRemovalCollector();

  /** {@inheritDoc} */
  @Override
  public boolean isEmpty() {
    // The transaction counts as empty only when both collectors are empty. Calling this after
    // dereferenceEmptyCollectors has nulled one throws a NullPointerException.
    return this.contributionCollector.isEmpty() && this.removalCollector.isEmpty();
  }

  /** {@inheritDoc} */
  @Override
  public C getContributionCollector() {
    return this.contributionCollector;
  }

  /** {@inheritDoc} */
  @Override
  public C getRemovalCollector() {
    return this.removalCollector;
  }

  /** {@inheritDoc}. */
  @Override
  public void prepareCommit(final IEpoch epoch) {
    // This is the synchronous form: it runs the async prepare and then waits on the sync until it
    // completes.
    final CompletionSync sync = new CompletionSync();
    asyncPrepareCommit(sync, epoch);
    sync.invoke();
  }

  /** {@inheritDoc}. */
  @Override
  public void asyncPrepareCommit(final CountedCompleter<?> sync, IEpoch epoch) {
    // If any collector is empty, we dereference it so as to signal through null reference
    // that there is no contribution of a kind in the transaction.
    this.dereferenceEmptyCollectors();
  }

  /** Sets collectors to null in case they are empty. */
  protected void dereferenceEmptyCollectors() {
    // After this runs, a null collector means nothing of that kind; callers of the getters must
    // then handle null.
    if (this.contributionCollector.isEmpty()) {
      this.contributionCollector = null;
    }
    if (this.removalCollector.isEmpty()) {
      this.removalCollector = null;
    }
  }

  /** {@inheritDoc} */
  @Override
  public void asyncRollback(final CountedCompleter<?> sync) {
    // The rollback runs synchronously here and the sync argument is not used.
    rollback();
  }

  /**
   * Returns the base aggregate provider.
   *
   * @return the base aggregate provider
   */
  public B getBase() {
    return this.base;
  }
}
