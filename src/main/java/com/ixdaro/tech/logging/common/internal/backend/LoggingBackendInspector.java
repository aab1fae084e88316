package com.ixdaro.tech.logging.common.internal.backend;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks if a logger is explicitly configured for a specific logging backend.
 */
public interface LoggingBackendInspector {

	/** The logger for internal logging messages. */
	Logger LOGGER = LoggerFactory.getLogger(LoggingBackendInspector.class);
	
	/**
	 * Checks if a logger is explicitly configured.
	 * <p>
	 * "Explicitly configured" means:
	 * <ul>
	 * <li>JUL: logger has a non-null level other than INFO</li>
	 * <li>Logback: logger has non-null level</li>
	 * <li>Log4j2: logger has its own configuration</li>
	 * </ul>
	 *
	 * @param loggerName the logger name to check
	 * @return true if the logger is explicitly configured, false if it inherits from parent
	 */
	boolean isExplicitlyConfigured(String loggerName);
	
	/**
	 * Detects the current logging backend and returns the appropriate implementation.
	 *
	 * @return the appropriate inspector for the detected backend
	 */
	static LoggingBackendInspector detect() {
		// The SLF4J binding is identified by the class name of its factory, so no backend class is
		// loaded here.
		final String factoryClassName = LoggerFactory.getILoggerFactory().getClass().getName();
		try {
			return switch (factoryClassName) {
				case "ch.qos.logback.classic.LoggerContext" -> new LogbackInspector();
				case "org.apache.logging.slf4j.Log4jLoggerFactory" -> new Log4jInspector();
				// Any other or unknown binding is checked through JUL, which is always available
				// in the JDK.
				default -> new JulInspector();
			};
		} catch (final ReflectiveOperationException e) {
			// A missing class or method in a matched backend leads here; selection keeps working,
			// only less precisely.
			LOGGER.warn("Failed to initialize inspector for SLF4J backend '{}'. Falling back to java.util.logging.", factoryClassName, e);
			// fall back
			return new JulInspector();
		}
	}
}
