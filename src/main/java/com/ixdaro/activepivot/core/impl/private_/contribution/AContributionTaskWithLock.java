package com.ixdaro.activepivot.core.impl.private_.contribution;

import com.ixdaro.activepivot.core.intf.internal.contribution.ContributionException;

import java.util.concurrent.locks.StampedLock;

/**
 * Base implementation of {@link IContributionTask} performing its work while holding the write
 * lock of the collector {@link #collectorLock}.
 */
public abstract class AContributionTaskWithLock implements IContributionTask {

	protected final StampedLock collectorLock;

	protected AContributionTaskWithLock(StampedLock collectorLock) {
		this.collectorLock = collectorLock;
	}

	@Override
	public boolean tryPerform() throws ContributionException {
		final StampedLock lock = this.collectorLock;
		final long stamp = lock.tryWriteLock();
		// tryWriteLock returns 0 when the lock is held elsewhere; the task then returns false
		// without running doPerform.
		if (stamp != 0L) {
			try {
				doPerform();
			} finally {
				lock.unlockWrite(stamp);
			}

			return true;
		}

		return false;
	}

	@Override
	public void perform() throws ContributionException {
		final StampedLock lock = this.collectorLock;
		// Blocks until the write lock is free, so doPerform never runs at the same time as another
		// holder of the collector lock.
		final long stamp = lock.writeLock();
		try {
			doPerform();
		} finally {
			lock.unlockWrite(stamp);
		}
	}

	/**
	 * Does the actual work of performing this task.
	 */
	protected abstract void doPerform() throws ContributionException;

}
