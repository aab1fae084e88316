/*
 * Splits a long index range from zero to the size into slices of at most threshold elements and
 * runs the abstract execute on each slice. executeAll walks the slices one after another, while
 * computeRange halves the range recursively, forks the upper half as a task made by the executor
 * and runs the lower half itself. When both halves fail, their failures are combined into one
 * exception.
 */
package com.ixdaro.tech.concurrency.internal.impl;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ForkJoinTask;

public abstract class LongBoundedAction {

	protected long size;
	protected int threshold;

	protected LongBoundedAction() {
		this.size = -1;
		this.threshold = -1;
	}

	protected LongBoundedAction(final long size, final int threshold) {
		this.size = size;
		this.threshold = threshold;
	}

	protected abstract void execute(long from, long to) throws Exception;

	public void executeAll() throws Exception {
		final int thr = getThreshold();
		final long currentSize = getSize();
		// With size 10 and threshold 4 this calls execute(0,4), execute(4,8), then execute(8,10).
		for (long i = 0; i < currentSize; i += thr) {
			execute(i, Math.min(currentSize, i + thr));
		}
	}

	public long getSize() {
		return size;
	}

	public int getThreshold() {
		return threshold;
	}

	public final void computeRange(final ILongBoundedActionExecutor exec, final long from, final long to)
			throws Exception {
		final int thr = getThreshold();
		// Example: range 0 to 10 with threshold 4 forks 5 to 10 and recurses on 0 to 5, which
		// forks 2 to 5 and runs 0 to 2 directly.
		if (to - from > thr) {
			final long mid = (from + to) / 2L;
			final ForkJoinTask<?> forked = exec.createTask(this, mid, to);
			forked.fork();

			Exception selfException = null;
			try {
				computeRange(exec, from, mid);
			} catch (final Exception e) {
				selfException = e;
			}
			// quietlyJoin waits without throwing, so the local failure caught above is kept and
			// can be merged.
			forked.quietlyJoin();

			if (forked.isCompletedAbnormally() && selfException != null) {
				final LongBoundedActionException re =
						LongBoundedActionException.from(this, selfException, forked.getException());
				if (from == 0 && to == size) {
					re.clear();
					throw re;
				}
				throw re;
			}
			if (selfException != null) {
				throw selfException;
			}
			if (forked.isCompletedAbnormally()) {
				// join rethrows the forked half's failure on this thread.
				forked.join();
			}
		} else {
			execute(from, to);
		}
	}

	public static class LongBoundedActionException extends RuntimeException {

		/** serialVersionUID. */
		private static final long serialVersionUID = 50800L;

		protected LongBoundedAction action;

		public LongBoundedActionException(final LongBoundedAction action) {
			super("Internal error while executing " + action);
			this.action = action;
		}

		public void clear() {
			this.action = null;
		}

		public static LongBoundedActionException from(final LongBoundedAction action,
				final Throwable f1,
				final Throwable f2) {
			final LongBoundedActionException e = new LongBoundedActionException(action);
			final Set<Throwable> suppressed = new HashSet<>();
			mergeOnSameAction(e, f1, suppressed);
			mergeOnSameAction(e, f2, suppressed);
			for (final Throwable t : suppressed) {
				e.addSuppressed(t);
			}
			return e;
		}

		protected static void mergeOnSameAction(
				final LongBoundedActionException targetError,
				final Throwable errorToMerge,
				final Set<Throwable> suppressed) {
			// A failure of the same action adds its suppressed throwables instead of itself,
			// flattening nested merges; the set drops duplicates but keeps no order.
			if (errorToMerge instanceof final LongBoundedActionException bae
					&& targetError.action.equals(bae.action)) {
				Collections.addAll(suppressed, bae.getSuppressed());
			} else {
				suppressed.add(errorToMerge);
			}
		}
	}

	public interface ILongBoundedActionExecutor {

		public ForkJoinTask<Void> createTask(LongBoundedAction actionSlice, long from, long to);
	}
}
