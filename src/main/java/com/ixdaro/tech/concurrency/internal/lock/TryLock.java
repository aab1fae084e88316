package com.ixdaro.tech.concurrency.internal.lock;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Lock which protects from concurrent sections but not from recursive locking within the same
 * thread.
 */
public class TryLock extends AtomicBoolean {

	private static final long serialVersionUID = 60106L;

	/**
	 * @return <code>true</code> if the lock was successfully acquired
	 */
	public boolean tryLock() {
		// The compare-and-set lets exactly one of the concurrent callers win. No owner is
		// recorded, so any thread may unlock, and the same thread's second call returns false.
		return compareAndSet(false, true);
	}

	/**
	 * Releases the lock.
	 *
	 * @throws IllegalStateException
	 *             if the lock was not acquired
	 */
	public void unlock() throws IllegalStateException {
		if (get()) {
			set(false);
		}
		else {
			throw new IllegalStateException("Cannot unlock a non-owned lock");
		}
	}

	/**
	 * @return the lock state
	 */
	public boolean isLocked() {
		return get();
	}

}
