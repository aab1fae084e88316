package com.ixdaro.tech.chunks.internal.memory;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

/**
 * Thrown when attempting to access values in a discarded chunk.
 *
 */
public class DiscardedDataException extends IxdaRoRuntimeException {

	private static final long serialVersionUID = 51000L;

	/**
	 * Constructor.
	 */
	public DiscardedDataException() {
		this("This segment of data has been discarded");
	}

	/**
	 * Constructor.
	 * 
	 * @param message message
	 */
	public DiscardedDataException(String message) {
		super(message);
	}

	/**
	 * Constructor.
	 * 
	 * @param cause cause
	 */
	public DiscardedDataException(Throwable cause) {
		// The cause-only constructor uses a fixed message about garbage collection rather than the
		// discard message of the no-argument constructor, and drops any message the cause carries.
		super("This segment of data has been garbage collected", cause);
	}

	/**
	 * Constructor.
	 * 
	 * @param message message
	 * @param cause cause
	 */
	public DiscardedDataException(String message, Throwable cause) {
		super(message, cause);
	}
}
