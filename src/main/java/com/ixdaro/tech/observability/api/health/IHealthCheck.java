package com.ixdaro.tech.observability.api.health;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.logger.TechLoggerConstants;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import java.util.logging.Level;

/**
 * Health check that can be started on some pre-defined compute tasks.
 */
public interface IHealthCheck extends Runnable {

	/** The {@link Logger} to use for firing events. */
	Logger LOGGER = LoggerFactory.getLogger(TechLoggerConstants.HEALTH_EVENT_LOGGER.getName());

	/**
	 * An estimation of the necessary computing needs to create the event.
	 *
	 * @return computing needs to create the event
	 */
	ComputationIntensity getIntensity();

	/**
	 * Return the {@link Level} of the callbacks for this {@link IHealthCheck}.
	 *
	 * @return the log level of the callbacks.
	 */
	Level getLevel();

	/**
	 * Return the additional {@link IHealthEvent#getTags() tags} for this {@link IHealthCheck}.
	 *
	 * @return the additional tags for this health check.
	 */
	Set<String> getTags();

	/** Create an {@link IHealthEvent} specific to this {@link IHealthCheck}. */
	IHealthEvent createEvent();

	@Override
	default void run() {
		// Checked before any event is built, so a cancelled check fails loudly instead of
		// dispatching stale data.
		if (isCancelled()) {
			// a cancelled check must not run
			throw new IxdaRoRuntimeException("The health check " + this + " has been cancelled.");
		} else {
			// Catching Throwable keeps a failing check from killing the scheduler thread that runs
			// it; the failure is only logged as a warning.
			try {
				// The level and tags are passed upfront so the dispatcher can decide before
				// createEvent is called; an uninteresting check costs no event computation.
				IHealthEventDispatcher.onEvent(getLevel(), getTags(), this::createEvent);
			} catch (Throwable t) {
				// a failing check only logs a warning
				LOGGER
						.atWarn()
						.setCause(t)
						.addArgument(() -> getClass().getName())
						.log("An exception occurred during the health check {}.");
			}
		}
	}

	/**
	 * Returned true if one is waiting to stop the thread running this check. Should be implemented if
	 * the check is sometimes waiting really long.
	 *
	 * @return true if the check is cancelled.
	 */
	default boolean isCancelled() {
		return false;
	}
}
