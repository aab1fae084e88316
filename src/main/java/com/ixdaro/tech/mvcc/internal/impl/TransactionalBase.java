package com.ixdaro.tech.mvcc.internal.impl;

import com.ixdaro.tech.mvcc.api.IVersion;
import com.ixdaro.tech.mvcc.internal.ITransactionalBase;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Base of a {@link ATransactionalMultiVersion transactional multi-version}, holding its oldest
 * version.
 *
 * @param <I> The type of versions.
 *
 */
public class TransactionalBase<I extends IVersion> implements ITransactionalBase {

  private final AtomicReference<I> oldestVersion = new AtomicReference<>();

  /** Constructor. */
  public TransactionalBase() {
    super();
  }

  @Override
  public void setOldestVersion(final IVersion oldestVersion) {
    // Unchecked cast: a version of the wrong type is stored without error and fails only when a
    // caller reads it as I.
    this.oldestVersion.set((I) oldestVersion);
  }

  @Override
  public I getOldestVersion() {
    return this.oldestVersion.get();
  }
}
