package com.ixdaro.tech.concurrency.internal;

/**
 * A latch can be used to wait for a shared process to complete. It can be considered as a
 * counter. This means that a latch handles a pending attribute that can be incremented and
 * decremented by any thread according to a simple contract. It can also be shut down. Once the
 * latch is shut down and its pending attribute reaches zero, the latch may be considered
 * successfully completed. Any thread can wait for this to occur.
 *
 */
public interface ILatch {

  /**
   * Returns the number of pending processes.
   *
   * @return The non-negative number of pending processes.
   */
  int getPending();

  /**
   * Indicates whether the latch has been
   * {@link ILatch#shutdown() shut down}.
   *
   * @return {@code true} if and only if this latch has been
   * {@link ILatch#shutdown() shut down}.
   */
  boolean isShutdown();

  /**
   * Indicates whether the latch has been
   * {@link ILatch#shutdown() shut down} and the
   * {@link ILatch#getPending() pending} processes have reached zero.
   *
   * @return {@code true} if and only if this latch has been
   * {@link ILatch#shutdown() shut down} and its
   * {@link ILatch#getPending() number of pending processes} is zero.
   */
  boolean isCompleted();

  /**
   * Increments the number of
   * {@link ILatch#getPending() pending} processes.
   *
   * @return The number of
   * {@link ILatch#getPending() pending} processes after this
   * increment.
   * @throws IllegalStateException If the latch is
   *         {@link ILatch#isShutdown() shut down}.
   */
  int increment();

  /**
   * Decrements the number of
   * {@link ILatch#getPending() pending} processes.
   * <p>
   * If the latch has been shut down, and no longer has any pending process, this will wake up the
   * waiting thread.
   *
   * @return The number of
   * {@link ILatch#getPending() pending} processes after this
   * decrement.
   * @throws IllegalStateException If the
   *         {@link ILatch#getPending() number of pending processes} is zero.
   */
  int decrement() throws IllegalStateException;

  /**
   * Waits until the latch is complete, i.e. the latch has been
   * {@link ILatch#shutdown() shut down} and the number of
   * {@link ILatch#getPending() pending} process has reached zero.
   */
  void awaitCompletion();

  /**
   * Sets an action upon completion.
   *
   * @param completion The action to perform upon completion.
   */
  void setCompletion(ICompletion completion);

  /**
   * Shuts down the latch.
   * <p>
   * If the latch has no more pending process, this will wake up the waiting thread.
   *
   * @throws IllegalStateException If the latch has been already shut down.
   */
  void shutdown() throws IllegalStateException;

}
