package com.ixdaro.database.internal.schema;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

/**
 * Exception thrown when an unsupported alteration is asked on the Datastore.
 */
public class UnsupportedDatabaseAlterationOperation extends IxdaRoRuntimeException {

	/**
	 * ID for serialized form of this class.
	 */
	private static final long serialVersionUID = 60_007L;

	/**
	 * Creates a new empty UnsupportedDatabaseAlterationOperation.
	 */
	public UnsupportedDatabaseAlterationOperation() {
		// No message and no cause; used when the operation alone explains the failure.
		super();
	}

	/**
	 * Creates a new UnsupportedDatabaseAlterationOperation.
	 *
	 * @param message the {@linkplain #getMessage()} message
	 * @param cause the {@linkplain #getCause() exception}
	 */
	public UnsupportedDatabaseAlterationOperation(final String message, final Throwable cause) {
		// Keeps the underlying failure as the cause so its stack trace is not lost.
		super(message, cause);
	}

	/**
	 * Creates a new UnsupportedDatabaseAlterationOperation.
	 *
	 * @param message the {@linkplain #getMessage()} message
	 */
	public UnsupportedDatabaseAlterationOperation(final String message) {
		super(message);
	}

}
