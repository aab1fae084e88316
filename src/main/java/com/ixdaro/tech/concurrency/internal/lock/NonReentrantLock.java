package com.ixdaro.tech.concurrency.internal.lock;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import lombok.NonNull;

/**
 * A simple lock implementation that throws an {@link IllegalStateException} as soon as a lock is
 * attempted to be acquired by a thread that already holds it, or when a thread attempts to
 * release a lock that it does not hold.
 */
public class NonReentrantLock implements Lock {

	/** the underlying lock instance */
	protected final ReentrantLock underlying;

	public NonReentrantLock() {
		this(false);
	}

	public NonReentrantLock(boolean fair) {
		this.underlying = new ReentrantLock(fair);
	}

	/**
	 * Called before every acquisition. Without it, ReentrantLock would count a second hold and the
	 * thread would need two unlocks. Here a re-entry fails with the thread name as the message.
	 */
	protected void check() throws IllegalStateException {
		if (this.underlying.isHeldByCurrentThread()) {
			throw new IllegalStateException(Thread.currentThread().getName());
		}
	}

	@Override
	public void lock() {
		check();
		this.underlying.lock();
	}

	@Override
	public void lockInterruptibly() throws InterruptedException {
		check();
		this.underlying.lockInterruptibly();
	}

	@Override
	public boolean tryLock() {
		check();
		return this.underlying.tryLock();
	}

	@Override
	public boolean tryLock(final long time, @NonNull final TimeUnit unit) throws InterruptedException {
		check();
		return this.underlying.tryLock(time, unit);
	}

	@Override
	public void unlock() {
		// The check makes a foreign or unheld unlock raise IllegalStateException, the same type as
		// a re-entry, rather than ReentrantLock's IllegalMonitorStateException.
		if (!this.underlying.isHeldByCurrentThread()) {
			throw new IllegalStateException(Thread.currentThread().getName());
		}
		this.underlying.unlock();
	}

	@Override
	public Condition newCondition() {
		return this.underlying.newCondition();
	}

}
