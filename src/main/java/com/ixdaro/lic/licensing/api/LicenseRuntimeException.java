package com.ixdaro.lic.licensing.api;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

/** Generic license {@link RuntimeException}. */
public final class LicenseRuntimeException extends IxdaRoRuntimeException {

	/**
	 * Fixed serial version keeps serialized instances compatible while the class shape stays
	 * unchanged.
	 */
	private static final long serialVersionUID = -1981567317810267080L;

	/**
	 * @param message Message
	 */
	public LicenseRuntimeException(String message) {
		// Message-only form, for license failures that have no underlying exception.
		super(message);
	}

	/**
	 * @param cause Cause
	 */
	public LicenseRuntimeException(Throwable cause) {
		super(cause);
	}

	/**
	 * @param message Message
	 * @param cause Cause
	 */
	public LicenseRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
