package com.ixdaro.tech.chunks.internal.pool.impl;

import com.ixdaro.tech.chunks.internal.pool.ThreadPoolSelectors;
import com.ixdaro.tech.numalib.internal.pool.IThreadPoolSelector;

import java.util.List;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * Runs tasks grouped by NUMA node, each group in the pool that the selector gives for its node, on
 * at most a given number of threads per pool. Once all tasks have run, it calls the completion
 * action, or the exception action with the first failure if a task failed; the other tasks still
 * run.
 */
public class TasksPerNumaNodeExecutor extends CountedCompleter<Void> {

	private static final long serialVersionUID = 60100L;

	/** The tasks to run. */
	protected final ATasksPerNumaNode tasks;

	/** The number of threads of a pool that run tasks at most, 0 for the parallelism of the pool. */
	protected int maxThreadsPerPool = 0;

	/** Gives the pool of each NUMA node. */
	protected IThreadPoolSelector threadPoolSelector = ThreadPoolSelectors.TRANSACTION_POOL;

	/** Called when all tasks have run without failure. */
	protected Runnable onCompletion = () -> {};

	/** Called with the first failure once all tasks have run. */
	protected Consumer<Throwable> onException = t -> {};

	/** The first failure of a task. */
	protected final AtomicReference<Throwable> failure = new AtomicReference<>();

	/**
	 * @param parent the completer to complete after this one, or null
	 * @param tasks the tasks to run
	 */
	public TasksPerNumaNodeExecutor(final CountedCompleter<?> parent, final ATasksPerNumaNode tasks) {
		super(parent);
		this.tasks = tasks;
	}

	public TasksPerNumaNodeExecutor setMaxThreadsPerPool(final int maxThreadsPerPool) {
		this.maxThreadsPerPool = maxThreadsPerPool;
		return this;
	}

	public TasksPerNumaNodeExecutor setThreadPoolSelector(final IThreadPoolSelector threadPoolSelector) {
		this.threadPoolSelector = threadPoolSelector;
		return this;
	}

	public TasksPerNumaNodeExecutor setOnCompletion(final Runnable onCompletion) {
		this.onCompletion = onCompletion;
		return this;
	}

	public TasksPerNumaNodeExecutor setOnException(final Consumer<Throwable> onException) {
		this.onException = onException;
		return this;
	}

	@Override
	public void compute() {
		this.tasks.forEachNumaNode((node, nodeTasks) -> {
			final ForkJoinPool pool = this.threadPoolSelector.apply(node);
			// Never more workers than tasks. For example, 20 tasks with a cap of 4 gives 4
			// workers, and worker 1 runs tasks 1, 5, 9, 13 and 17. A node with an empty list gets
			// no worker.
			final int threads = Math.min(
					nodeTasks.size(),
					this.maxThreadsPerPool > 0 ? this.maxThreadsPerPool : pool.getParallelism());
			for (int t = 0; t < threads; t++) {
				// The pending count rises before each fork, so an early-finishing worker cannot
				// bring the count to zero while other workers are still being forked.
				addToPendingCount(1);
				pool.execute(new Worker(this, nodeTasks, t, threads));
			}
		});
		// This is the extra step beside the N pending workers. Whichever of the N+1 calls comes
		// last finds zero and runs onCompletion. With no tasks at all, completion happens here.
		tryComplete();
	}

	@Override
	public void onCompletion(final CountedCompleter<?> caller) {
		// Runs on whichever thread completes last. Only the first failure is reported, and later
		// ones are dropped.
		final Throwable t = this.failure.get();
		if (t == null) {
			this.onCompletion.run();
		} else {
			this.onException.accept(t);
		}
	}

	/** Runs the tasks of a node whose index is the index of the worker modulo the number of workers. */
	private static final class Worker extends CountedCompleter<Void> {

		private static final long serialVersionUID = 60100L;

		private final TasksPerNumaNodeExecutor executor;
		private final List<Runnable> nodeTasks;
		private final int first;
		private final int step;

		private Worker(
				final TasksPerNumaNodeExecutor executor,
				final List<Runnable> nodeTasks,
				final int first,
				final int step) {
			super(executor);
			this.executor = executor;
			this.nodeTasks = nodeTasks;
			this.first = first;
			this.step = step;
		}

		@Override
		public void compute() {
			// A stride of step from first splits the node's tasks among workers without overlap.
			for (int i = this.first; i < this.nodeTasks.size(); i += this.step) {
				try {
					this.nodeTasks.get(i).run();
				} catch (final Throwable t) {
					// compareAndSet keeps only the first failure. The loop goes on, so the
					// remaining tasks of this worker still run.
					this.executor.failure.compareAndSet(null, t);
				}
			}
			tryComplete();
		}
	}

}
