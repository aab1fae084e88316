package com.ixdaro.tech.concurrency.internal.util;

import com.ixdaro.tech.concurrency.internal.impl.SingleConsumerQueue;
import com.ixdaro.tech.core.internal.util.UnsafeUtil;

import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * Class to concurrently read enqueued tasks from single or multiple writers with respect to whitin
 * the contract of {@link SingleConsumerQueue}.
 */
public abstract class AAsyncConsumer<T> implements Consumer<T> {

	/**
	 * Reflection offset to CAS {@link AAsyncConsumer#consumeTask}.
	 */
	private static final long TASK_OFFSET;

	/**
	 * Get the reflection Memory offset to {@link AAsyncConsumer#consumeTask}.
	 */
	static {
		try {
			// Get the offset.
			TASK_OFFSET = UnsafeUtil.getFieldOffset(AAsyncConsumer.class, "consumeTask");
		} catch (Exception e) {
			// Wrapped in an Error because a static initialiser cannot throw a checked exception;
			// the class is unusable without the offset.
			throw new Error(e);
		}
	}

	/**
	 * The parent of {@link #consumeTask}.
	 */
	protected final CountedCompleter<?> parent;

	/**
	 * The queue on which the tasks are enqueued.
	 */
	protected final SingleConsumerQueue<T> queue = new SingleConsumerQueue<>();

	/**
	 * The consumer procedure.
	 */
	protected final ConsumerProcedure consumerProcedure = new ConsumerProcedure();

	/**
	 * Consume task if started, {@code null} otherwise.
	 */
	protected volatile ForkJoinTask<?> consumeTask;

	/**
	 * Flag set to {@code true} whenever consume is over.
	 */
	protected volatile boolean complete = false;

	/**
	 * Batch size.
	 */
	protected final int batchSize;

	/**
	 * Number of tasks enqueued.
	 */
	protected final AtomicLong count = new AtomicLong(0);

	/**
	 * Default constructor
	 *
	 * @param parent The parent task.
	 * @param batchSize The size of one batch of tasks to enqueue on the pool.
	 */
	protected AAsyncConsumer(final CountedCompleter<?> parent, final int batchSize) {
		this.parent = parent;
		this.batchSize = batchSize;
	}

	/**
	 * Notify that there is no more incoming tasks.
	 */
	public void complete() {
		assert !this.complete;
		// The flag is set before the task check so that a running ConsumeTask sees it when it
		// reaches its final completion check.
		this.complete = true;
		if (null == this.consumeTask) {
			final ConsumeTask t = new ConsumeTask();
			// Only one thread wins the CAS from null, so at most one ConsumeTask runs at a time.
			if (compareAndSwapTask(this, null, t)) {
				this.forkOrSubmitTask(t);
			}
		}
	}

	/**
	 * The next tasks to enqueue.
	 *
	 * @param item the task.
	 */
	@Override
	public void accept(final T item) {
		assert !this.complete;
		this.queue.offer(item);
		final long queueSize = this.count.incrementAndGet();
		// A consumer is only started once the count reaches batchSize; smaller remainders wait for
		// complete() to start one.
		if (queueSize >= this.batchSize && null == this.consumeTask) {
			final ForkJoinTask<?> t = new ConsumeTask();
			if (compareAndSwapTask(this, null, t)) {
				this.forkOrSubmitTask(t);
			}
		}
	}

	/**
	 * Forks or submits the given task.
	 */
	protected abstract void forkOrSubmitTask(final ForkJoinTask<?> t);

	/**
	 * Processes a node.
	 *
	 * @param node The node to process.
	 */
	protected void process(final SingleConsumerQueue.INode<T> node) {
		this.process(node.getItem());
	}

	/**
	 * Processes the given item.
	 *
	 * @param item The item to process.
	 */
	protected abstract void process(T item);

	/**
	 * Compare and swap {@link AAsyncConsumer#consumeTask}.
	 *
	 * @param owner The consumer whose task is swapped.
	 * @param expect The original task.
	 * @param update The new task.
	 */
	protected static boolean compareAndSwapTask(
			final AAsyncConsumer<?> owner,
			final ForkJoinTask<?> expect,
			final ForkJoinTask<?> update) {
		return UnsafeUtil.compareAndSwapObject(owner, TASK_OFFSET, expect, update);
	}

	/**
	 * Consumer procedure.
	 */
	protected final class ConsumerProcedure implements SingleConsumerQueue.INodeConsumerProcedure<T> {
		@Override
		public boolean consume(final SingleConsumerQueue.INode<T> node) {
			AAsyncConsumer.this.process(node);
			// Always true, so consumption never stops early on a node.
			return true;
		}

		@Override
		public void complete() {
			// Do nothing
		}
	}

	/**
	 * The task to consome the queue.
	 */
	protected class ConsumeTask extends CountedCompleter<Void> {
		private static final long serialVersionUID = 50800L;

		/**
		 * Default constructor.
		 */
		public ConsumeTask() {
			super(AAsyncConsumer.this.parent);
		}

		@Override
		public void compute() {
			ForkJoinTask<?> currentTask;

			do {
				// While the current task is self we perform the consume if needed.
				// If it is null we try and set the task, then we perform consume if the CAS was
				// succesfull.
				currentTask = AAsyncConsumer.this.consumeTask;
				if (currentTask == this
						|| (currentTask == null
								&& AAsyncConsumer.compareAndSwapTask(AAsyncConsumer.this, null, this))) {
					try {
						// Consume the queue.
						final int consumed =
								AAsyncConsumer.this.queue.tryConsume(AAsyncConsumer.this.consumerProcedure);
						// Subtracts what was drained so the count tracks items still waiting,
						// keeping the batch threshold meaningful.
						AAsyncConsumer.this.count.getAndAdd(-consumed);
						// Allow another task to do the consume.
						// There is chances that new tasks got added in between.
						// The loop will check if there is any, and if so then try to consume them
						// until this.queue.isEmpty().
						AAsyncConsumer.this.consumeTask = null;
					} catch (final Throwable t) {
						this.completeExceptionally(t);
						// Completing exceptionally first propagates the failure to the parent
						// completer before rethrowing to the pool.
						throw t;
					}
				} else {
					// Consume terminated.
					return;
				}
			} while (!AAsyncConsumer.this.queue.isEmpty());

			// Claiming consumeTask again by CAS ensures only one task calls tryComplete on the
			// parent.
			if (AAsyncConsumer.this.complete
					&& AAsyncConsumer.compareAndSwapTask(AAsyncConsumer.this, null, this)) {
				// If this task flag the complete we complete the parent (to be sure it isn't done
				// from two different threads).
				this.tryComplete();
			}
		}
	}
}
