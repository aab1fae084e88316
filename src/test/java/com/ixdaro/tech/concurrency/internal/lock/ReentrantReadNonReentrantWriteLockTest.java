package com.ixdaro.tech.concurrency.internal.lock;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;

import org.junit.jupiter.api.Test;

/** The read lock is shared between threads. */
class ReentrantReadNonReentrantWriteLockTest {

	@Test
	void twoThreadsHoldTheReadLockTogether() throws Exception {
		final ReentrantReadNonReentrantWriteLock lock = new ReentrantReadNonReentrantWriteLock();
		final Lock readLock = lock.readLock();
		readLock.lock();
		final AtomicBoolean acquired = new AtomicBoolean();
		final Thread other = new Thread(() -> {
			acquired.set(readLock.tryLock());
			if (acquired.get()) {
				readLock.unlock();
			}
		});
		other.start();
		other.join(5_000);
		readLock.unlock();

		assertThat(acquired).isTrue();
		assertThat(lock.writeLock().tryLock()).isTrue();
	}

}
