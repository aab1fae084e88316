package com.ixdaro.tech.concurrency.api.interrupt;

import java.util.concurrent.CancellationException;

/**
 * Advanced interruptor for tasks Does not extend {@link IInterruptionChecker}
 * to ensure security with getInterrupter() of {@link ICancellableTask}
 */
public interface IInterruptor {

	/**
	 * Interrupts the associated task.
	 * 
	 * @return {@code false} if the task could not be cancelled, typically because it has already
	 * completed normally; {@code true} otherwise.
	 */
	boolean interrupt();

	/**
	 * Returns {@code true} if this task was cancelled before it completed
	 * normally.
	 * 
	 * @return {@code true} if this task was cancelled before it completed
	 */
	boolean isInterrupted();

	/**
	 * Method invoked during long-running workloads to ensure the current
	 * thread is not interrupted. Threads running long workloads must
	 * periodically call this method to check if the actual work can continue.
	 *
	 * @throws CancellationException
	 *             if the task is interrupted.
	 */
	void checkInterruption() throws CancellationException;

	/**
	 * Registers a {@link Runnable} that is executed when the task is
	 * interrupted.
	 *
	 * @param listener the listener to register
	 * @return a {@link Registration} that can be closed to unregister the listener
	 */
	Registration registerCallbackOnInterruption(final Runnable listener);

	/**
	 * A {@link Registration} is an object that holds information about the registration
	 * of a listener, and that can be closed in order to unregister the listener.
	 *
	 * <p> Typically, a listener is a {@link Runnable} that is registered into some object
	 * (or event manager), and later unregistered.
	 */
	@FunctionalInterface
	interface Registration extends AutoCloseable {

		/** A {@link Registration} that does not hold any information and does nothing when closed */
		Registration NO_OP = () -> {};

		/**
		 * Unregisters the listener associated with this {@link Registration}.
		 */
		@Override
		void close();

	}
}
