package com.ixdaro.tech.concurrency.api.interrupt;

import com.ixdaro.tech.concurrency.internal.cancellable.ICancellableTask;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.DummyInterruptor;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.InternalCancellationUtils;

import java.util.concurrent.CancellationException;

/**
 * Utility class for the cancellation of tasks
 */
public final class CancellationUtils {

	/**
	 * Constructor.
	 */
	private CancellationUtils() {
		// empty
	}

	/**
	 * @throws CancellationException
	 *             if the task is interrupted.
	 */
	public static void checkCurrentInterruption() throws CancellationException {
		// A thread that is not running a cancellable task has nothing to check, so the call
		// returns without throwing.
		final ICancellableTask task = InternalCancellationUtils.getCurrentTask();
		if (task != null) {
			task.getInterruptor().checkInterruption();
		}
	}

	/**
	 * @return the interruptor associated to the current task, or
	 *         {@link DummyInterruptor#INSTANCE} if the current thread is not
	 *         running an {@link ICancellableTask}.
	 */
	public static IInterruptor getCurrentInterruptor() {
		final ICancellableTask task = InternalCancellationUtils.getCurrentTask();
		// Callers always receive a non-null interruptor, which removes the need for null checks
		// around interruption calls.
		return task != null ? task.getInterruptor() : DummyInterruptor.INSTANCE;
	}

}
