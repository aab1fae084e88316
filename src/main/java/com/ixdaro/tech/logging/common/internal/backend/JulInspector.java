/*
 * Judges explicit configuration of a java.util.logging logger by the level set directly on that
 * logger.
 */
package com.ixdaro.tech.logging.common.internal.backend;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An {@link LoggingBackendInspector} for java.util.logging.
 */
public final class JulInspector implements LoggingBackendInspector {

	private static final Level DEFAULT_LEVEL = Level.INFO;
	
	@Override
	public boolean isExplicitlyConfigured(final String loggerName) {
		final Level level = Logger.getLogger(loggerName).getLevel();
		// A null level means the logger inherits its level; an own level of INFO is also treated
		// as unset.
		return level != null && level != DEFAULT_LEVEL;
	}
}
