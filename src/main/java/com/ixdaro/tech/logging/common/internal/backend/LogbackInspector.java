package com.ixdaro.tech.logging.common.internal.backend;

import java.lang.reflect.Method;

import org.slf4j.LoggerFactory;

/**
 * An {@link LoggingBackendInspector} for Logback.
 */
public final class LogbackInspector implements LoggingBackendInspector {

	private final Method getLevelMethod;
	
	/**
	 * Constructs a new {@link LogbackInspector}.
	 * @throws ClassNotFoundException when ch.qos.logback classes are not on the classpath.
	 * @throws NoSuchMethodException when required Logback methods cannot be found.
	 */
	public LogbackInspector() throws ClassNotFoundException, NoSuchMethodException {
		// Resolved reflectively, so Logback is not needed at compile time.
		final Class<?> logbackLoggerClass = Class.forName("ch.qos.logback.classic.Logger");
		getLevelMethod = logbackLoggerClass.getMethod("getLevel");
	}

	@Override
	public boolean isExplicitlyConfigured(final String loggerName) {
		try {
			// Under Logback, the SLF4J logger is the Logback logger that getLevel is invoked on.
			final Object logger = LoggerFactory.getLogger(loggerName);
			// Logback keeps a null level on loggers that inherit it.
			return getLevelMethod.invoke(logger) != null;
		} catch (final ReflectiveOperationException e) {
			// Failures count as unconfigured, so selection falls back to the new logger.
			return false;
		}
	}
}
