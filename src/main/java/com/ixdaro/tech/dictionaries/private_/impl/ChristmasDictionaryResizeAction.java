package com.ixdaro.tech.dictionaries.private_.impl;

import com.ixdaro.tech.concurrency.internal.cancellable.impl.ExceptionInterruptor;
import com.ixdaro.tech.concurrency.internal.impl.ConcurrentStack;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Resize strategy for a {@link ChristmasDictionary}.
 *
 */
public class ChristmasDictionaryResizeAction<K> {

	/** Stateful stack of all the tasks this resize operation consists of. */
	private final ConcurrentStack<RehashAction<K>> rehashActions;

	/**
	 * Count down written on each time a {@link RehashAction} is completed. Employed by helping
	 * threads to await for the completion of the resize operation.
	 */
	private final CountDownLatch remainingActions;

	/** Exception interruptor to ensure that an interruption/cancellation is propagated. */
	private final ExceptionInterruptor interruptor;

	/** The resized dictionary, handed to {@link #onCompletion} when the resize is completed. */
	private final InnerChristmasDictionary<K> resizedDictionary;

	/** Routine to execute when the resize operation is completed. */
	private final Consumer<? super InnerChristmasDictionary<K>> onCompletion;

	/**
	 * Constructor.
	 *
	 * @param currentDictionary
	 *            The dictionary to resize.
	 * @param resizedDictionary
	 *            The dictionary receiving the rehashed entries.
	 * @param newOrder
	 *            The log2 size of the new table.
	 * @param onCompletion
	 *            Routine to execute when the resize is completed.
	 */
	protected ChristmasDictionaryResizeAction(
			final InnerChristmasDictionary<K> currentDictionary,
			final InnerChristmasDictionary<K> resizedDictionary,
			final int newOrder,
			final Consumer<? super InnerChristmasDictionary<K>> onCompletion) {
		this.resizedDictionary = resizedDictionary;
		this.rehashActions = new ConcurrentStack<>();
		this.interruptor = new ExceptionInterruptor();
		// The actions must exist before the latch is built, since the latch count is taken from
		// the number of pushed actions.
		createRehashActions(currentDictionary, newOrder, this.interruptor);
		// One count per action; the latch reaches zero only once every action has called
		// afterCompute, including skipped or failed ones.
		this.remainingActions = new CountDownLatch(this.rehashActions.size());
		this.onCompletion = onCompletion;
	}

	/**
	 * Populates {@link #rehashActions} with {@link RehashAction} tasks.
	 *
	 * @param currentDictionary
	 *            The dictionary being resized.
	 * @param newOrder
	 *            The new order of the table.
	 * @param interruptor
	 *            Interruptor for the underlying {@link RehashAction}s.
	 */
	protected void createRehashActions(InnerChristmasDictionary<K> currentDictionary, final int newOrder, final ExceptionInterruptor interruptor) {
		// Each action covers MINIMUM_BLOCK_SIZE consecutive slots, so with 4096-slot blocks an
		// order of 14 yields 4 actions covering slots 0 to 16384.
		final long oldSize = (long) currentDictionary.hashTable.length << currentDictionary.htChunkOrder;
		final int numberOfActions = this.computeNumTasks(Long.numberOfTrailingZeros(oldSize));
		long range = ParallelRehash.MINIMUM_BLOCK_SIZE;
		long cursor = 0;
		for (int i = 0; i < numberOfActions; i++) {
			final long from = cursor;
			cursor += range;
			final long to = cursor;
			this.rehashActions.push(new RehashAction<>(
					interruptor,
					currentDictionary,
					this.resizedDictionary,
					from,
					to,
					this::afterCompute));
		}
		// Holds only while MINIMUM_BLOCK_SIZE equals 2 to the power SPLIT_THRESHOLD_ORDER; if the
		// two drift apart, the slices no longer tile the table exactly.
		assert cursor == oldSize;
	}

	/**
	 * @param order
	 * @return The number of {@link RehashAction} to execute to resize a table of given order.
	 */
	private int computeNumTasks(int order) {
		// Assumes order is at least SPLIT_THRESHOLD_ORDER, as checked by useParallelResizing; a
		// smaller order gives a negative shift and a meaningless count.
		return 1 << (order - RehashAction.SPLIT_THRESHOLD_ORDER);
	}

	/**
	 * @param order
	 * @return <code>true</code> if a multi-threaded resize should be used, <code>false</code> otherwise.
	 */
	public static boolean useParallelResizing(int order) {
		// Tables smaller than one 4096-slot slice are not split.
		return order >= RehashAction.SPLIT_THRESHOLD_ORDER;
	}

	/**
	 * Method to execute after each {@link RehashAction} completion. Safely counts down
	 * {@link #remainingActions} and runs {@link #onCompletion} when fully resized.
	 */
	protected synchronized void afterCompute() {
		// Runs under the lock so that only the thread bringing the count from 1 to 0 hands over
		// the resized dictionary, and does so before waiters are released by the final countDown.
		if (this.remainingActions.getCount() == 1) {
			this.onCompletion.accept(this.resizedDictionary);
		}
		this.remainingActions.countDown();
	}

	/**
	 * Helps complete this {@link ChristmasDictionaryResizeAction} by popping and running {@link RehashAction} until
	 * there are no tasks left and then wait for the {@link #remainingActions} to reach 0.
	 * <p>
	 * If no tasks can be popped, the remaining is known to be in progress and helping is useless.
	 */
	protected void helpComplete() {

		// 1st: pop and run tasks as we can
		RehashAction<K> rehashAction;
		// Any thread may pop, so each action runs exactly once, whichever thread pops it.
		while ((rehashAction = this.rehashActions.pop()) != null) {
			rehashAction.run();
		}

		// 2nd: waits for the completion of the remaining tasks
		try {
			while (true) {
				// Bounded wait so a failure recorded by another action is noticed even if the
				// latch never reaches zero.
				final boolean success = this.remainingActions.await(1, TimeUnit.MINUTES);
				if (success) {
					break;
				} else {
					// check again than no error occurred and keep waiting
					this.interruptor.checkInterruption();
				}
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag before converting to an unchecked exception so callers
			// can still observe it.
			Thread.currentThread().interrupt();
			throw new IxdaRoRuntimeException(
					"Interrupted while waiting for a ResizeAction to complete (remaining: "
							+ this.remainingActions.getCount()
							+ ").",
					e);
		}

		// 3rd: throw if an error occurred
		this.interruptor.checkInterruption();
	}

	/** Cancels the resize operation by discarding the pending tasks and counting down all remaining actions. */
	protected synchronized void cancel() {
		// Draining the latch releases every waiter; the same lock as afterCompute keeps
		// onCompletion from running during cancellation.
		while (this.remainingActions.getCount() > 0) {
			this.rehashActions.pop();
			this.remainingActions.countDown();
		}
	}

	/**
	 * Runnable-like class to be executed for every slice of the table, migrating all entries to the new underlying
	 * table.
	 */
	protected static final class RehashAction<K>  extends ConcurrentStack.ANode<RehashAction<K>> {

		/**
		 * Log2 of the number of slots handled by one action, and minimum order for which the resize is parallelized.
		 */
		protected static final int SPLIT_THRESHOLD_ORDER = 12;

		/**
		 * Interruptor shared with the {@link ChristmasDictionaryResizeAction}. Ensures that all action can be cancelled when
		 * one has failed.
		 */
		protected final ExceptionInterruptor interruptor;

		/** Initial dictionary. */
		protected final InnerChristmasDictionary<K> oldDic;

		/** New and bigger dictionary, supposed to be cleared before entering {@link #run()}. */
		protected final InnerChristmasDictionary<K> newDic;

		/** The index, included of the first slot to copy in {@link #oldDic}. */
		protected final long from;

		/** The index, excluded of the last slot to copy in {@link #oldDic}. */
		protected final long to;

		/** Method to execute after each {@link #run()} call. */
		protected final Runnable afterCompute;

		/**
		 * @param interruptor
		 *            Interruptor shared by all the actions of a resize.
		 * @param oldDic
		 *            The dictionary to copy from.
		 * @param newDic
		 *            The dictionary to copy into.
		 * @param from
		 *            The index, included of the first slot to copy in <code>oldDic</code>.
		 * @param to
		 *            The index, excluded of the last slot to copy in <code>oldDic</code>.
		 * @param afterCompute
		 *            Method to execute after each run call.
		 */
		public RehashAction(
				final ExceptionInterruptor interruptor,
				final InnerChristmasDictionary<K> oldDic,
				final InnerChristmasDictionary<K> newDic,
				final long from,
				final long to,
				final Runnable afterCompute) {
			this.interruptor = interruptor;
			this.oldDic = oldDic;
			this.newDic = newDic;
			this.from = from;
			this.to = to;
			this.afterCompute = afterCompute;
		}


		public void run() {

			// stop early if the task has been interrupted since creation
			if (this.interruptor.isInterrupted()) {
				// Still counts down so waiters are not left blocked on a skipped slice.
				this.afterCompute.run();
				return;
			}

			// copy each entry from old to new hash table.
			// the new table is supposed to be initialized with REMOVED entries before starting.
			try {
				final int oldChunkOrder = this.oldDic.htChunkOrder;
				final int oldChunkMask = (1 << oldChunkOrder) - 1;
				final int oldChunkId = (int) (this.from >>> oldChunkOrder);
				// A slice must lie within one chunk of the old table because partialRehash
				// receives a single chunk array.
				if (oldChunkId != (this.to - 1) >>> oldChunkOrder) {
					throw new IllegalArgumentException(
							"The starting and end slots do not belong to the same chunk. Order="
									+ oldChunkOrder + " From=" + this.from + " To=" + this.to);
				}
				// Bounds are chunk-local and the upper one is inclusive, hence to - 1.
				this.newDic.partialRehash(
						this.oldDic,
						this.oldDic.hashTable[oldChunkId],
						(int) (this.from & oldChunkMask),
						(int) ((this.to - 1) & oldChunkMask));
			} catch (final RuntimeException e) {
				// Records the failure so remaining actions skip their work and waiters rethrow it.
				this.interruptor.interrupt(e);
			} finally {
				// Always counts down, whether the copy succeeded or failed.
				this.afterCompute.run();
			}
		}
	}
}
