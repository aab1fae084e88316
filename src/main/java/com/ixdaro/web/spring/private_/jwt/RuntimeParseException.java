package com.ixdaro.web.spring.private_.jwt;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.text.ParseException;

/**
 * Runtime exception embedding a {@link ParseException} instance.
 *
 */
public class RuntimeParseException extends IxdaRoRuntimeException {

	/** Serial version UID. */
	private static final long serialVersionUID = -2334969484474384114L;

	/**
	 * Creates a new instance.
	 * 
	 * @param e The wrapped exception.
	 */
	public RuntimeParseException(final ParseException e) {
		// Keeps the checked parse failure as the cause so it can cross APIs that do not declare
		// checked exceptions.
		super(e);
	}

}
