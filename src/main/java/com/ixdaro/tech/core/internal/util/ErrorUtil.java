package com.ixdaro.tech.core.internal.util;

import java.util.function.Predicate;

/** Utility methods to manage errors. */
public final class ErrorUtil {

  private ErrorUtil() {}

  /**
   * Returns the root cause of the the given throwable.
   *
   * @param error Error to get cause
   * @return Error root cause
   */
  public static Throwable getRootCause(Throwable error) {
    Throwable parentCause = error;
    Throwable cause;

    // The walk stops when a throwable has no cause or is its own cause. A longer cycle, A to B to
    // A, would never end.
    while ((cause = getCause(parentCause)) != null) {
      parentCause = cause;
    }

    return parentCause;
  }

  /**
   * <b>Recursively</b> looks for a match inside causes of the error with the given predicate. Will
   * return <code>true</code> as soon as the given error matches the predicate <code>
   * predicate.test</code> or that one of its causes does.
   *
   * @param error the error to check
   * @param predicate the predicate to test on the error and its causes
   * @return <code>true</code> iff the error or one of its causes matches the predicate
   */
  public static boolean anyMatch(Throwable error, Predicate<Throwable> predicate) {
    // The error itself is tested first, so a matching top-level error returns true without looking
    // at its causes.
    var cause = error;
    do {
      if (predicate.test(cause)) return true;
      cause = getCause(cause);

    } while (cause != null);

    return false;
  }

  /**
   * Finds the source exception of <code>error</code> or <code>null</code> if <code>error</code> is
   * its own cause (<code>error.getCause() == error</code>).
   *
   * @param error the error to analyse.
   * @return the source of <code>error</code> or <code>null</code> if <code>error</code> does not
   *     have any source.
   */
  public static Throwable getCause(Throwable error) {
    final var cause = error.getCause();
    // A throwable whose cause is itself is treated as having no cause, which keeps the loops above
    // from spinning on it.
    return cause == error ? null : cause;
  }

  /**
   * Recursively looks for causes of <code>t</code> of the type <code>expectedClass</code>.
   *
   * @param t the throwable to check.
   * @param expectedClass the expected class of <code>t</code> or one of its causes. Must not be
   *     null.
   * @return <code>true</code> iff <code>t</code> or one of its causes is of the type <code>
   *     expectedClass</code>.
   * @see ErrorUtil#anyMatch(Throwable, Predicate)
   */
  public static boolean causedBy(Throwable t, Class<? extends Throwable> expectedClass) {
    // The check uses isInstance, so subclasses of expectedClass match too.
    return anyMatch(t, expectedClass::isInstance);
  }
}
