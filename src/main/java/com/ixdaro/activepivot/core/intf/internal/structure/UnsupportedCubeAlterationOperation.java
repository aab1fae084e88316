package com.ixdaro.activepivot.core.intf.internal.structure;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

/** Exception to throw when an update operation is not supported. */
public class UnsupportedCubeAlterationOperation extends IxdaRoRuntimeException {

	/** Serial Version UID. */
	private static final long serialVersionUID = 60_006L;

	/**
	 * Constructs a new {@link UnsupportedCubeAlterationOperation} with {@code null} as its detail message.
	 */
	public UnsupportedCubeAlterationOperation() {
		// The detail message stays null, so getMessage() returns null for exceptions built this
		// way.
		super();
	}

	/**
	 * Constructs a new {@link UnsupportedCubeAlterationOperation} with the specified detail message and cause.
	 * Note that the detail message associated with cause is not automatically
	 * incorporated into this runtime exception's detail message.
	 *
	 * @param message the detail message.
	 * @param cause   the cause.
	 */
	public UnsupportedCubeAlterationOperation(final String message, final Throwable cause) {
		// The cause's own message is not merged into this message; keep both when logging.
		super(message, cause);
	}

	/**
	 * Constructs a new {@link UnsupportedCubeAlterationOperation} with the specified detail message.
	 *
	 * @param message the detail message; saved for later retrieval by the {@link #getMessage()} method.
	 */
	public UnsupportedCubeAlterationOperation(final String message) {
		// Use this constructor when there is no underlying cause to carry.
		super(message);
	}

}
