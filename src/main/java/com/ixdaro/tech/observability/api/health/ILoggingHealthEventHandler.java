package com.ixdaro.tech.observability.api.health;

import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.internal.util.ClassUtil;
import com.ixdaro.tech.observability.internal.health.AAuthenticatedHealthEvent;

import java.time.Instant;
import java.util.logging.Level;
import java.util.logging.Logger;


/**
 * A specific type of {@link IHealthEventHandler} that delegate all computation to a {@link Logger}
 * able to deal with {@link IHealthEvent}.
 */
public interface ILoggingHealthEventHandler extends IHealthEventHandler {

	/** The logger that should be used by this {@link IHealthEventHandler}. */
	Logger LOGGER = TechLoggerConstants.HEALTH_EVENT_LOGGER;

	/**
	 * Return the {@link Level} that should be used when reporting the given {@link IHealthEvent}.
	 * Default implementation is derived from {@link IHealthEvent}'s level.
	 *
	 * @param event the event to get level to
	 * @return the level for the given event
	 */
	default Level getLogLevel(IHealthEvent event) {
		// A null event level is reported as INFO rather than failing the log call.
		final Level eventLevel = event.getLevel();
		return eventLevel != null ? eventLevel : Level.INFO;
	}

	/**
	 * Returns the "generic" message. This *must* contain all data given by the default methods of the
	 * {@link IHealthEvent} and *must not* include the data returned by {@link IHealthEvent#accept(IHealthEventHandler)}.
	 *
	 * @param e the event to describe
	 * @return a log message template for a message involving the given event.
	 */
	default StringBuilder getGenericLog(IHealthEvent e) {
		final StringBuilder msg = new StringBuilder(64);
		// The order of fields is fixed, so log parsers can rely on it; changing it changes the
		// output format.
		msg
				.append(e.getTags())
				.append(" ")
				.append(e.getLevel())
				.append(" ")
				.append(Instant.ofEpochMilli(e.getTimeStamp()))
				.append(" uptime=")
				.append(e.getUpTime())
				.append("ms ")
				.append(e.getClazz())
				.append(".")
				.append(e.getMethod())
				.append(":")
				.append(e.getLineNumber())
				.append(" thread=")
				.append(e.getThreadName())
				.append(" thread_id=")
				.append(e.getThreadId())
				.append(" event_type=")
				.append(e.getClass().getSimpleName());
		// Authenticated events also add user and roles; any other event type ends at event_type.
		if (e instanceof AAuthenticatedHealthEvent) {
			// The cast cannot fail here because of the instanceof test above.
			final AAuthenticatedHealthEvent eventWithUser = ClassUtil.cast(e);
			msg
					.append(" user=")
					.append(eventWithUser.getUserName())
					.append(" roles=")
					.append(eventWithUser.getRoles());
		}
		return msg;
	}
}
