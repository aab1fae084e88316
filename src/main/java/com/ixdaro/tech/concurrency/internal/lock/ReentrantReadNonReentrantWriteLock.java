package com.ixdaro.tech.concurrency.internal.lock;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;

import lombok.NonNull;

/**
 * A ReadWriteLock whose read lock is reentrant but whose write lock is not.
 *
 * <p>Unlike {@link java.util.concurrent.locks.ReentrantReadWriteLock}, acquiring the write lock
 * again from the thread that already holds it is not supported.
 */
public class ReentrantReadNonReentrantWriteLock implements ReadWriteLock {
  /**
   * One semaphore permit is shared by all readers as a group and by a single writer, so readers
   * and the writer exclude each other.
   */
  private final Synchronizer sync = new Synchronizer();
  private final ReentrantReadLock readLock = new ReentrantReadLock();
  private final NonReentrantWriteLock writeLock = new NonReentrantWriteLock();

  @Override
  public Lock readLock() {
    return this.readLock;
  }

  @Override
  public Lock writeLock() {
    return this.writeLock;
  }

  /**
   * Each read lock call first joins the reader group through the synchronizer, then takes the
   * calling thread's own ReentrantLock, so several threads hold the read lock together and each
   * may re-enter.
   */
  private class ReentrantReadLock implements Lock {
    private final ThreadLocal<ReentrantLock> underlying = ThreadLocal.withInitial(ReentrantLock::new);

    @Override
    public void lock() {
      try {
        ReentrantReadNonReentrantWriteLock.this.sync.readerAcquire();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new IxdaRoRuntimeException(e);
      }
      // Taken after the group permit; it is this thread's own lock, so it does not block.
      this.underlying.get().lock();
    }

    @Override
    public boolean tryLock() {
      final boolean acquired = ReentrantReadNonReentrantWriteLock.this.sync.tryReaderAcquire();
      if (!acquired) {
        return false;
      }
      if (this.underlying.get().tryLock()) {
        return true;
      } else {
        // Undoes the group join when the inner lock is busy, otherwise the counter would never
        // return to zero and the writer would never get the permit.
        ReentrantReadNonReentrantWriteLock.this.sync.readerRelease();
        return false;
      }
    }

    @Override
    public boolean tryLock(long timeout, @NonNull final TimeUnit unit) throws InterruptedException {
      throw new UnsupportedOperationException(
          "Try-locks with timeout are not currently supported by this implementation");
    }

    @Override
    public void lockInterruptibly() throws InterruptedException {
      // If interrupted while waiting on the inner lock, the group join is undone through
      // readerRelease.
      ReentrantReadNonReentrantWriteLock.this.sync.readerAcquire();
      try {
        this.underlying.get().lockInterruptibly();
      } catch (InterruptedException e) {
        ReentrantReadNonReentrantWriteLock.this.sync.readerRelease();
        throw e;
      }
    }

    @Override
    public void unlock() {
      // Inner lock first, then the group count, the reverse of the acquire order.
      this.underlying.get().unlock();
      ReentrantReadNonReentrantWriteLock.this.sync.readerRelease();
    }

    @Override
    public Condition newCondition() {
      throw new UnsupportedOperationException("Conditions are not currently supported by this implementation");
    }
  }

  /**
   * Holds no state of its own: taking the write lock means taking the single semaphore permit, so
   * a second lock call from the same thread blocks.
   */
  private class NonReentrantWriteLock implements Lock {

    @Override
    public void lock() {
      try {
        ReentrantReadNonReentrantWriteLock.this.sync.writerAcquire();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new IxdaRoRuntimeException(e);
      }
    }

    @Override
    public boolean tryLock() {
      return ReentrantReadNonReentrantWriteLock.this.sync.tryWriterAcquire();
    }

    @Override
    public boolean tryLock(final long time, @NonNull final TimeUnit unit)
        throws InterruptedException {
      throw new UnsupportedOperationException(
          "Try-locks with timeout are not currently supported by this implementation");
    }

    @Override
    public void lockInterruptibly() throws InterruptedException {
      ReentrantReadNonReentrantWriteLock.this.sync.writerAcquire();
    }

    @Override
    public void unlock() {
      ReentrantReadNonReentrantWriteLock.this.sync.writerRelease();
    }

    @Override
    public Condition newCondition() {
      throw new UnsupportedOperationException("Conditions are not currently supported by this implementation");
    }
  }

  /**
   * The first reader takes the permit for the whole group and the last one to leave gives it back;
   * readerCounter is only touched under readerSync.
   */
  private static class Synchronizer {
    private final Semaphore sync = new Semaphore(1);
    private long readerCounter = 0;
    private final Object readerSync = new Object();

    private synchronized boolean tryReaderAcquire() {
      synchronized (this.readerSync) {
        if (this.readerCounter > 0) {
          this.readerCounter++;
          return true;
        }
        if (this.sync.tryAcquire()) {
          this.readerCounter++;
          return true;
        }
        return false;
      }
    }

    /**
     * Holds both monitors while it can block on the semaphore, so a waiting first reader also
     * stalls tryWriterAcquire, which needs the instance monitor.
     */
    private synchronized void readerAcquire() throws InterruptedException {
      synchronized (this.readerSync) {
        if (this.readerCounter == 0) {
          this.sync.acquire();
        }
        this.readerCounter++;
      }
    }

    /**
     * Not synchronized on the instance, so a reader can leave and free the permit even while
     * another thread is blocked holding the instance monitor.
     */
    private void readerRelease() {
      synchronized (this.readerSync) {
        this.readerCounter--;
        if (this.readerCounter == 0) {
          this.sync.release();
        }
      }
    }

    private synchronized boolean tryWriterAcquire() {
      return this.sync.tryAcquire();
    }

    private void writerAcquire() throws InterruptedException {
      this.sync.acquire();
    }

    /**
     * A semaphore keeps no owner, so any thread can release; a release without a matching acquire
     * adds a second permit.
     */
    private void writerRelease() {
      this.sync.release();
    }
  }
}
