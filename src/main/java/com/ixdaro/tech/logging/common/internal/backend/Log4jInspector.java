/*
 * Uses reflection to check whether a logger name has its own entry in the active Log4j2
 * configuration. The constructor resolves three methods once. Each check then goes from the
 * LogManager context to its configuration and then to its logger map.
 */
package com.ixdaro.tech.logging.common.internal.backend;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * An {@link LoggingBackendInspector} for Log4j2.
 */
public final class Log4jInspector implements LoggingBackendInspector {

	private final Method contextGetterMethod;
	private final Method configurationGetterMethod;
	private final Method loggersGetterMethod;
	
	/**
	 * Constructs a new {@link Log4jInspector}.
	 * @throws ClassNotFoundException when org.apache.logging.log4j classes are not on the classpath.
	 * @throws NoSuchMethodException when required Log4j methods cannot be found.
	 */
	public Log4jInspector() throws ClassNotFoundException, NoSuchMethodException {
		final Class<?> logManagerClass = Class.forName("org.apache.logging.log4j.LogManager");
		contextGetterMethod = logManagerClass.getMethod("getContext", boolean.class);

		final Class<?> loggerContextClass = Class.forName("org.apache.logging.log4j.core.LoggerContext");
		configurationGetterMethod = loggerContextClass.getMethod("getConfiguration");

		final Class<?> configClass = Class.forName("org.apache.logging.log4j.core.config.AbstractConfiguration");
		loggersGetterMethod = configClass.getMethod("getLoggers");
	}

	@Override
	public boolean isExplicitlyConfigured(final String loggerName) {
		try {
			// getContext is static, hence the null target; false is passed as its boolean
			// argument.
			final Object context = contextGetterMethod.invoke(null, false);
			final Object configuration = configurationGetterMethod.invoke(context);

			@SuppressWarnings("unchecked")
			final Map<String, ?> loggers = (Map<String, ?>) loggersGetterMethod.invoke(configuration);
			return loggers.containsKey(loggerName);
		} catch (final ReflectiveOperationException e) {
			// A reflective failure is reported as not configured rather than thrown.
			return false;
		}
	}
}
