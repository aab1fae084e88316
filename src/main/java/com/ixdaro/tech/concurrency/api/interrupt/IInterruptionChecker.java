package com.ixdaro.tech.concurrency.api.interrupt;

import com.ixdaro.tech.concurrency.internal.interrupt.InterruptedTaskException;

/**
 * Simple interface for interruption checking
 */
public interface IInterruptionChecker {

	/**
	 * Method invoked during long-running workloads to ensure the current
	 * thread is not interrupted. Threads running long workloads must
	 * periodically call this method to check if the actual work can continue.
	 *
	 * @throws InterruptedTaskException
	 *             if the task is interrupted.
	 */
	void checkInterruption() throws InterruptedTaskException;

	/**
	 * Method invoked during long-running workloads to ensure the current thread is not interrupted.
	 * Threads running long workloads must periodically call this method to check if the actual work can
	 * continue.
	 *
	 * @param message Message to describe the reason of the interruption.
	 * @throws InterruptedTaskException if the task is interrupted.
	 */
	default void checkInterruption(final String message) throws InterruptedTaskException {
		// The message is ignored by default; implementations that want to report it must override
		// this method.
		checkInterruption();
	}
}
