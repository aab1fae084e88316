package com.ixdaro.activepivot.core.intf.internal.cube;

import com.ixdaro.activepivot.core.intf.api.ActivePivotException;

/** Thrown when the content of a hierarchy cannot be merged into another. */
public class MergeException extends ActivePivotException {

	/**
	 * A fixed serialization id. Change it only when serialized instances must stop being readable.
	 */
	private static final long serialVersionUID = 60109L;

	/**
	 * @param message why the merge failed
	 */
	public MergeException(final String message) {
		super(message);
	}

	/**
	 * @param message why the merge failed
	 * @param cause the cause
	 */
	public MergeException(final String message, final Throwable cause) {
		super(message, cause);
	}

}
