package com.ixdaro.tech.mvcc.internal.impl;

/**
 * Utility class to bypass restricted visibility of {@link ATransactionalMultiVersion}.
 *
 */
public final class TransactionalMultiVersionAccessor {

  private TransactionalMultiVersionAccessor() {
    // Nothing to do.
  }

  /**
   * Returns the base contained in a transactional multi version.
   *
   * @param multi multi version to extract base from
   * @param <B> base type
   * @return the base of the provided transactional multi version.
   */
  public static <B> B getBase(final ATransactionalMultiVersion<B, ?, ?> multi) {
    // Reads the field directly, bypassing its restricted visibility, and can return null if the
    // base is unset.
    return multi.base;
  }
}
