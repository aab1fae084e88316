package com.ixdaro.lic.licensing.internal;

import com.ixdaro.tech.core.api.exceptions.IxdaRoException;

/**
 * Failure of an exchange with the license server that may go away on a later attempt, such as an
 * HTTP error status.
 */
final class RecoverableLicensingException extends IxdaRoException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message Message
	 */
	RecoverableLicensingException(final String message) {
		// Carries only a message; reportUsage turns that message into the reason the license is
		// refused.
		super(message);
	}
}
