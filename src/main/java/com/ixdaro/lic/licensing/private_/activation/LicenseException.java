package com.ixdaro.lic.licensing.private_.activation;

import com.ixdaro.tech.core.api.exceptions.IxdaRoException;

/** Checked exception raised when a license cannot be read or activated. */
public class LicenseException extends IxdaRoException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message Message
	 */
	public LicenseException(final String message) {
		super(message);
	}

	/**
	 * @param message Message
	 * @param cause Cause
	 */
	public LicenseException(final String message, final Throwable cause) {
		// Keeps the underlying failure as the cause, so it stays in the stack trace under the
		// license message.
		super(message, cause);
	}
}
