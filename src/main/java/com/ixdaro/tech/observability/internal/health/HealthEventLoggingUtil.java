package com.ixdaro.tech.observability.internal.health;

import java.util.logging.Logger;

/** Loggers of the health events. */
public final class HealthEventLoggingUtil {

	/**
	 * The class only holds a logger constant, so it is never instantiated.
	 */
	private HealthEventLoggingUtil() {}

	/**
	 * The logger of the health events under its former name, which takes over the new {@link
	 * com.ixdaro.tech.core.api.logger.TechLoggerConstants#HEALTH_EVENT_LOGGER} when its level is set.
	 */
	public static final Logger OLD_LOGGER = Logger.getLogger("com.ixdaro.apm.health");
}
