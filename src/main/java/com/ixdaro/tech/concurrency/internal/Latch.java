/*
 * Keeps a shutdown flag in the high 32 bits and a pending count in the low 32 bits of one
 * AtomicLong, so every change to either is a single compare-and-set retried in a loop. The thread
 * whose compare-and-set first reaches "shut down with zero pending", in either decrement or
 * shutdown, runs the completion callback and then wakes the threads blocked in awaitCompletion on
 * this object's monitor.
 */
package com.ixdaro.tech.concurrency.internal;

import java.util.concurrent.atomic.AtomicLong;

/**
 * This latch synchronizes the counter updates with lock-free algorithms, including the wait on
 * completion.
 */
public class Latch implements ILatch {

  /**
   * Packed as pack(shutdown, pending); for example, shut down with 3 pending is pack(1, 3), which
   * is 0x0000000100000003.
   */
  final AtomicLong state;

  ICompletion completion;

  public Latch() {
    this.state = new AtomicLong(pack(0, 0));
  }

  @Override
  public int getPending() {
    long currentState = this.state.get();
    return low(currentState);
  }

  @Override
  public boolean isShutdown() {
    long currentState = this.state.get();
    return 0 != high(currentState);
  }

  @Override
  public boolean isCompleted() {
    long currentState = this.state.get();
    return 0 != high(currentState) && 0 == low(currentState);
  }

  @Override
  public int increment() {
    while (true) {
      long currentState = this.state.get();
      int terminated = high(currentState);
      int pending = low(currentState);
      if (terminated != 0) {
        throw new IllegalStateException("It is forbidden to increment a terminated latch.");
      }
      long newState = pack(terminated, pending + 1);
      // A failed compare-and-set means another thread changed the state, so the loop re-reads and
      // re-checks the shutdown flag.
      if (this.state.compareAndSet(currentState, newState)) {
        return pending + 1;
      }
    }
  }

  @Override
  public int decrement() throws IllegalStateException {
    int shutdown;
    long currentState;
    int newPending;
    while (true) {
      currentState = this.state.get();
      shutdown = high(currentState);
      int pending = low(currentState);
      if (pending <= 0) {
        throw new IllegalStateException("It is forbidden to decrement a latch below zero.");
      }
      newPending = pending - 1;
      long newState = pack(shutdown, newPending);
      if (this.state.compareAndSet(currentState, newState)) {
        break;
      }
    }
    // Uses the values from the successful compare-and-set, so only the decrement that brought a
    // shut-down latch to zero fires completion.
    if (shutdown != 0 && newPending == 0) {
      if (this.completion != null) {
        this.completion.onCompletion();
      }
      notifyWaitingThread();
    }
    return newPending;
  }

  /** notifyAll wakes every thread blocked in awaitCompletion. */
  private void notifyWaitingThread() {
    synchronized (this) {
      notifyAll();
    }
  }

  @Override
  public void awaitCompletion() {
    // Reads without locking, so callers skip the monitor when the latch is already complete.
    long currentState = this.state.get();
    int shutdown = high(currentState);
    int pending = low(currentState);
    if (shutdown == 0 || pending > 0) {
      synchronized (this) {
        // Re-reads under the monitor: notifyAll runs under the same lock after the state change,
        // so a completion between the first read and here cannot be missed.
        currentState = this.state.get();
        shutdown = high(currentState);
        pending = low(currentState);
        try {
          while (shutdown == 0 || pending > 0) {
            wait();
            currentState = this.state.get();
            shutdown = high(currentState);
            pending = low(currentState);
          }
        } catch (InterruptedException e) {
          // Returns early without completion but restores the interrupt flag for the caller.
          Thread.currentThread().interrupt();
        }
      }
    }
  }

  @Override
  public void setCompletion(ICompletion completion) {
    this.completion = completion;
  }

  @Override
  public void shutdown() throws IllegalStateException {
    while (true) {
      long currentState = this.state.get();
      int shutdown = high(currentState);
      int pending = low(currentState);
      if (shutdown != 0) {
        throw new IllegalStateException("It is forbidden to shutdown a terminated latch.");
      }
      // Sets the flag and keeps the current pending count.
      long newState = pack(1, pending);
      if (this.state.compareAndSet(currentState, newState)) {
        if (pending == 0) {
          if (this.completion != null) {
            this.completion.onCompletion();
          }
          notifyWaitingThread();
        }
        break;
      }
    }
  }

  @Override
  public String toString() {
    return "pending="
        + getPending()
        + ", shutdown="
        + isShutdown()
        + ", isCompleted="
        + isCompleted();
  }

  // UTILITY static methods

  static int high(final long t) {
    // An unsigned shift, so the flag is not sign-extended.
    return (int) (t >>> Integer.SIZE);
  }

  static int low(final long t) {
    return (int) (t & 0x00000000FFFFFFFFL);
  }

  static long pack(final int high, final int low) {
    // The mask stops a negative low value from filling the high bits; pack(0, -1) gives
    // 0x00000000FFFFFFFF.
    return (long) high << Integer.SIZE | ((long) low) & 0xFFFFFFFFL;
  }
}
