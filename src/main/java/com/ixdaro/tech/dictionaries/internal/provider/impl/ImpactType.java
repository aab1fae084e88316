package com.ixdaro.tech.dictionaries.internal.provider.impl;

/** The type of impact detected on a given dictionary domain after a global transaction. */
public enum ImpactType {
  /** Indicates that the given dictionary have been created during the global transaction */
  CREATE,
  /**
   * Indicates that the given dictionary have been merged into another one during the global
   * transaction
   */
  MERGED_INTO,
  /**
   * Indicates that the configuration of the given dictionary have changed during the global
   * transaction
   */
  CHANGED,
  /** Indicates that the given dictionary have been deleted during the global transaction */
  DELETED;
}
