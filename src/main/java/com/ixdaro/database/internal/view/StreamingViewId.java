/*
 * Gives each view a process-wide numeric identity, with equality, hash code and toString based on
 * that number. Instances come only from create(), which draws the next value from a shared
 * counter.
 */
package com.ixdaro.database.internal.view;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Indicate which view an event relates to.
 */
@EqualsAndHashCode
@ToString
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class StreamingViewId {
  private static final LongSupplier ID_GENERATOR;

  static {
    final AtomicLong counter = new AtomicLong(0);
    // The first id handed out is 1, since incrementAndGet increments before returning.
    ID_GENERATOR = counter::incrementAndGet;
  }

  public static StreamingViewId create() {
    return new StreamingViewId(generateId());
  }

  private static long generateId() {
    final long res = ID_GENERATOR.getAsLong();
    // The counter returns 0 again only after wrapping through every long value, so 0 marks
    // exhaustion.
    if (res == 0) {
      throw new IllegalStateException("Generator exhausted.");
    }
    return res;
  }

  /** Identifier. Must be unique across the database instance. */
  private final long id;
}
