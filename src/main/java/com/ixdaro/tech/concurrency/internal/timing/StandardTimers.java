package com.ixdaro.tech.concurrency.internal.timing;

/**
 * Timer ids shared between callers, so the same operation is accumulated under one name.
 */
public final class StandardTimers {

  private StandardTimers() {}

  /** timer id for load operations */
  public static final String LOAD = "load";

  /** timer id for transactions */
  public static final String TRANSACTION = "transaction";

  /** timer id for sources */
  public static final String SOURCES = "sources";
}
