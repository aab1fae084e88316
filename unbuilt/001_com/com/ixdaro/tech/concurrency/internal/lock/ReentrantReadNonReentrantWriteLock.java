/*
 * Builds a read/write lock on one single-permit semaphore, held either by the whole group of
 * current readers or by one writer. The first reader takes the permit and the last reader returns
 * it, with a shared counter of outstanding read holds. Each thread's own ReentrantLock tells
 * whether it already reads, so re-entry only raises the counter. Both lock views delegate all
 * counting and permit steps to one Synchronizer.
 */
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
 * A read/write lock whose read lock is reentrant and whose write lock is not.
 * <ul>
 * <li>Implements {@link ReadWriteLock} but supports only the {@link Lock#lock()},
 * {@link Lock#lockInterruptibly()}, {@link Lock#tryLock()} and {@link Lock#unlock()} methods.
 * <li>Write locks are held exclusively. In particular, a write lock held by one thread excludes all
 * read locks held by different threads and also all write locks held by different threads.
 * </ul>
 */
public class ReentrantReadNonReentrantWriteLock implements ReadWriteLock {

	/**
	 * Shared by both lock views; all permit and counter state lives here.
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

	private class ReentrantReadLock implements Lock {

		/**
		 * Each reader takes its own thread's lock, so readers do not exclude each other and each
		 * thread can tell whether it re-enters.
		 */
		private final ThreadLocal<ReentrantLock> underlying = ThreadLocal.withInitial(ReentrantLock::new);

		/**
		 * Re-entry only raises the shared counter, as the permit is already held for readers; a
		 * first entry may wait for the permit before taking this thread's lock.
		 */
		@Override
		public void lock() {
			if (this.underlying.get().isHeldByCurrentThread()) {
				sync.readerReenter();
				this.underlying.get().lock();
				return;
			}
			// lock() cannot throw InterruptedException, so the interrupt flag is restored and the
			// exception is wrapped unchecked.
			try {
				sync.readerAcquire();
			}
			catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new IxdaRoRuntimeException(e);
			}
			this.underlying.get().lock();
		}

		@Override
		public boolean tryLock() {
			if (this.underlying.get().isHeldByCurrentThread()) {
				sync.readerReenter();
				this.underlying.get().lock();
				return true;
			}
			// Returns false at once when a writer holds the permit.
			boolean acquired = sync.tryReaderAcquire();
			if (!acquired) {
				return false;
			}
			// If the underlying lock cannot be taken, give back the reader count taken just above
			// so the permit can be released.
			if (this.underlying.get().tryLock()) {
				return true;
			}
			else {
				sync.readerRelease();
				return false;
			}
		}

		@Override
		public boolean tryLock(final long timeout, @NonNull final TimeUnit unit) throws InterruptedException {
			throw new UnsupportedOperationException("Try-locks with timeout are not currently supported by this implementation");
		}

		/**
		 * Unlike lock(), an interrupt while waiting for the permit propagates as
		 * InterruptedException.
		 */
		@Override
		public void lockInterruptibly() throws InterruptedException {
			if (this.underlying.get().isHeldByCurrentThread()) {
				sync.readerReenter();
			}
			else {
				sync.readerAcquire();
			}
			try {
				this.underlying.get().lockInterruptibly();
			}
			catch (InterruptedException e) {
				sync.readerRelease();
				throw e;
			}
		}

		/**
		 * The thread-local unlock runs first, so a thread holding no read lock gets
		 * IllegalMonitorStateException before the shared counter changes.
		 */
		@Override
		public void unlock() {
			this.underlying.get().unlock();
			sync.readerRelease();
		}

		@Override
		public Condition newCondition() {
			throw new UnsupportedOperationException("Conditions are not currently supported by this implementation");
		}

	}

	/**
	 * Holds the semaphore permit directly; a semaphore has no owner, so a second lock by the
	 * holding thread waits like any other thread.
	 */
	private class NonReentrantWriteLock implements Lock {

		@Override
		public void lock() {
			try {
				sync.writerAcquire();
			}
			catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new IxdaRoRuntimeException(e);
			}
		}

		@Override
		public boolean tryLock() {
			return sync.tryWriterAcquire();
		}

		@Override
		public boolean tryLock(final long time, @NonNull final TimeUnit unit)
				throws InterruptedException {
			throw new UnsupportedOperationException("Try-locks with timeout are not currently supported by this implementation");
		}

		@Override
		public void lockInterruptibly() throws InterruptedException {
			sync.writerAcquire();
		}

		@Override
		public void unlock() {
			sync.writerRelease();
		}

		@Override
		public Condition newCondition() {
			throw new UnsupportedOperationException("Conditions are not currently supported by this implementation");
		}

	}

	private static class Synchronizer {

		/**
		 * One permit, held either for all current readers together or by a single writer.
		 */
		private final Semaphore sync;

		/**
		 * Outstanding read holds across all threads, re-entries included; changed only under
		 * readerLock.
		 */
		private long readerCounter;

		/**
		 * Serialises first-time reader and writer acquisition; a writer waiting for the permit
		 * holds it, so new readers queue behind that writer.
		 */
		private final ReentrantLock acquireLock = new ReentrantLock();

		private final ReentrantLock readerLock = new ReentrantLock();

		private Synchronizer() {
			this.sync = new Semaphore(1);
			this.readerCounter = 0;
		}

		private boolean tryReaderAcquire() {
			this.acquireLock.lock();
			try {
				this.readerLock.lock();
				try {
					if (this.readerCounter > 0) {
						this.readerCounter++;
						return true;
					}
					else {
						if (this.sync.tryAcquire()) {
							this.readerCounter++;
							return true;
						}
						else {
							return false;
						}
					}
				}
				finally {
					this.readerLock.unlock();
				}
			}
			finally {
				this.acquireLock.unlock();
			}
		}

		/**
		 * Example: with the counter at 0, the first reader takes the permit and sets 1; a second
		 * thread then only raises it to 2.
		 */
		private void readerAcquire() throws InterruptedException {
			this.acquireLock.lock();
			try {
				this.readerLock.lock();
				try {
					if (this.readerCounter == 0) {
						this.sync.acquire();
					}
					this.readerCounter++;
				}
				finally {
					this.readerLock.unlock();
				}
			}
			finally {
				this.acquireLock.unlock();
			}
		}

		/**
		 * Skips acquireLock so a re-entering reader is not held up behind a writer waiting in
		 * writerAcquire.
		 */
		private void readerReenter() {
			this.readerLock.lock();
			try {
				this.readerCounter++;
			}
			finally {
				this.readerLock.unlock();
			}
		}

		/**
		 * Continuing the example, releases take the counter from 2 to 1 and then 0, and only that
		 * last one returns the permit, letting a writer in.
		 */
		private void readerRelease() {
			this.readerLock.lock();
			try {
				this.readerCounter--;
				if (this.readerCounter == 0) {
					this.sync.release();
				}
			}
			finally {
				this.readerLock.unlock();
			}
		}

		private boolean tryWriterAcquire() {
			this.acquireLock.lock();
			try {
				return this.sync.tryAcquire();
			}
			finally {
				this.acquireLock.unlock();
			}
		}

		private void writerAcquire() throws InterruptedException {
			this.acquireLock.lock();
			try {
				this.sync.acquire();
			}
			finally {
				this.acquireLock.unlock();
			}
		}

		private void writerRelease() {
			this.sync.release();
		}

	}

}
