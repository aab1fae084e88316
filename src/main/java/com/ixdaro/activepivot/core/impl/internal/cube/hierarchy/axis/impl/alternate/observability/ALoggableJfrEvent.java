package com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl.alternate.observability;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.time.Duration;
import java.util.logging.Logger;

import jdk.jfr.Event;

import lombok.Getter;

/** An {@link Event} that monitors its own duration and logs itself when committed. */
public abstract class ALoggableJfrEvent extends Event {
	private static final Logger LOGGER = Logger.getLogger(ALoggableJfrEvent.class.getName());

	/** Monitoring of the total time of the event. */
	@Getter
	private final InternalTimeMonitoring internalTimeMonitoring = new InternalTimeMonitoring();

	/**
	 * Commits the JFR event first, then logs its summary at info level; the supplier form builds
	 * the string only when info logging is enabled.
	 */
	public void commitAndLog() {
		commit();
		LOGGER.info(this::toString);
	}

	/**
	 * Stops the internal timer before ending the JFR event; calling this twice throws, because the
	 * internal timer refuses a second end.
	 */
	public void endGlobal() {
		this.internalTimeMonitoring.end();
		end();
	}

	@Override
	public String toString() {
		return "Total time: " + this.internalTimeMonitoring.getTotalTime().toMillis() + " ms";
	}

	/** Time monitoring of an {@link ALoggableJfrEvent}. */
	@Getter
	protected static class InternalTimeMonitoring {
		/** Total time. */
		private Duration totalTime = Duration.ZERO;
		/** Initial time. */
		private final long initialTime = System.nanoTime();

		/** Compute the total time of an event. */
		private void end() {
			// This method should never be called twice.
			if (this.totalTime.compareTo(Duration.ZERO) > 0) {
				// Zero is the "not yet ended" marker, so an event whose measured time is exactly
				// zero nanoseconds could be ended again without this throw.
				throw new IxdaRoRuntimeException("This event has already been ended.");
			}
			// The timer starts when the event object is built, not when begin() is called, so
			// construction-to-end time is measured.
			this.totalTime = Duration.ofNanos(System.nanoTime() - this.initialTime);
		}
	}
}
