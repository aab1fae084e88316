package com.ixdaro.tech.concurrency.internal.impl;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ForkJoinTask;

/**
 * Abstract bounded action. This action takes a begin and end in parameters, and should do the
 * actual actions.<br>
 * A bounded action just checks if the end - begin is below a given threshold. If not, it cuts the
 * range in half and forks the second half, computing itself the first half.
 */
public abstract class BoundedAction {

	/**
	 * Size of the parallel actions
	 */
	protected int size = -1;

	/**
	 * Threshold for a parallel action to be executed in a single thread
	 */
	protected int threshold = -1;

	protected BoundedAction() {}

	protected BoundedAction(final int size, final int threshold) {
		this.size = size;
		this.threshold = threshold;
	}

	/**
	 * Action executed between begin and end.
	 *
	 * @param begin begin (included)
	 * @param end   end (excluded)
	 */
	protected abstract void execute(int begin, int end) throws Exception;

	/**
	 * Executes an action between 0 (included) and {@link #size} (excluded).<br>
	 * The action is decomposed into chunks of size {@link #threshold}, and the last chunk may be
	 * smaller, if necessary.
	 *
	 * @throws Exception can throw any exception
	 */
	public void executeAll() throws Exception {
		// A threshold of zero or less never advances i and loops forever; with the default -1
		// values nothing runs because size is -1. Example: size 10, threshold 4 runs [0,4), [4,8),
		// [8,10).
		final int thr = this.getThreshold();
		final int currentSize = this.getSize();
		for (int i = 0; i < currentSize; i += thr) {
			this.execute(i, Math.min(currentSize, i + thr));
		}
	}

	/**
	 * @return size of the bounded action
	 */
	public int getSize() {
		return this.size;
	}

	/**
	 * @return threshold size of the bounded action
	 */
	public int getThreshold() {
		return this.threshold;
	}

	/**
	 * Sub-procedure that either computes the range between {@code begin} and {@code end}, or
	 * recursively split the range by 2.<br>
	 * The forked calls are always on the second half, and then {@link ForkJoinTask#quietlyJoin()} is
	 * used to wait for completion of the child task.
	 *
	 * @param exec  bounded action executor
	 * @param begin begin (inclusive)
	 * @param end   end (exclusive)
	 * @throws Exception can throw any exception
	 */
	public final void computeRange(final IBoundedActionExecutor exec, final int begin, final int end) throws Exception {
		final int thr = this.getThreshold();
		if (end - begin > thr) {
			// Example: range [0,10) with threshold 4 forks [5,10) and computes [0,5) here, which
			// splits again into [0,2) and [2,5).
			final int mid = (begin + end) / 2;

			// forking the second range
			final ForkJoinTask<?> forked = exec.createTask(this, mid, end);
			forked.fork();
			Exception selfException = null;
			try {
				this.computeRange(exec, begin, mid);
			} catch (final Exception e) {
				// kept until the forked task has finished
				selfException = e;
			}
			// Joins even when this half failed, so the forked half has finished before control
			// leaves this frame.
			forked.quietlyJoin();

			// When both halves fail, neither error is lost: they are combined, flattening nested
			// errors raised for this same action.
			if (forked.isCompletedAbnormally() && selfException != null) {
				// We have to merge the two exceptions into a BoundedActionException
				final BoundedActionException re = BoundedActionException.from(this, selfException, forked.getException());
				// Only the call covering the whole range drops the reference to the action, so the
				// thrown exception does not keep it alive.
				if (begin == 0 && end == this.size) {
					// To be done before raising the error, and only on the top level
					re.clear();
				}
				throw re;
			} else if (selfException != null) {
				throw selfException;
			} else if (forked.isCompletedAbnormally()) {
				// joining rethrows the error of the forked task
				forked.join();
			}
		} else {
			this.execute(begin, end);
		}
	}

	/**
	 * Creation strategy of child tasks
	 */
	public interface IBoundedActionExecutor {

		/**
		 * @param aBoundedAction bounded action for which we process the following step.
		 * @param begin begin (inclusive)
		 * @param end end (exclusive)
		 * @return forkable task which will perform the computation of the bounded action between {@code begin} and {@code end}.
		 */
		ForkJoinTask<Void> createTask(BoundedAction aBoundedAction, int begin, int end);
	}

	public static class BoundedActionException extends RuntimeException {

		private static final long serialVersionUID = 50800L;

		protected BoundedAction action;

		/**
		 * @param action bounded action on which we encountered the error.
		 */
		public BoundedActionException(final BoundedAction action) {
			super("Internal error while executing " + action);
			this.action = action;
		}

		/**
		 * Removes the reference to the bounded action.
		 */
		public void clear() {
			this.action = null;
		}

		/**
		 * @param action bounded action
		 * @param selfException exception raised in this command
		 * @param forkedException exception raised by the command executed by another thread
		 * @return new bounded action exception
		 */
		public static BoundedActionException from(final BoundedAction action,
												  final Throwable selfException,
												  final Throwable forkedException) {
			final BoundedActionException e = new BoundedActionException(action);
			final Set<Throwable> suppressed = new HashSet<>();
			mergeOnSameAction(e, selfException, suppressed);
			mergeOnSameAction(e, forkedException, suppressed);
			for (final Throwable t : suppressed) {
				e.addSuppressed(t);
			}
			return e;
		}

		/**
		 * Merge two exceptions together on the same bounded action
		 *
		 * @param targetError the bounded error action exception
		 * @param errorToMerge error to merge on the target error
		 * @param suppressed set of suppressed exceptions
		 */
		protected static void mergeOnSameAction(final BoundedActionException targetError,
												final Throwable errorToMerge,
												final Set<Throwable> suppressed) {
			if (errorToMerge instanceof BoundedActionException) {
				final BoundedActionException bae = (BoundedActionException) errorToMerge;
				// Nested exceptions for the same action are flattened into their suppressed errors
				// instead of being wrapped one inside another; the set removes duplicates.
				if (targetError.action.equals(bae.action)) {
					Collections.addAll(suppressed, bae.getSuppressed());
					return;
				}
			}
			suppressed.add(errorToMerge);
		}
	}
}
