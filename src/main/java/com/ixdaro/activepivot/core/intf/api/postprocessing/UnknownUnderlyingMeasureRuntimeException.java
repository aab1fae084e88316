package com.ixdaro.activepivot.core.intf.api.postprocessing;

/**
 * The thrown exception when a measure not imported (this exception is not checked).
 *
 */
public final class UnknownUnderlyingMeasureRuntimeException extends UnknownOlapElementRuntimeException {

	/** See {@link java.io.Serializable}. */
	private static final long serialVersionUID = 60_109L;

	/**
	 * Default constructor
	 */
	public UnknownUnderlyingMeasureRuntimeException() {
	}

	/**
	 * Constructs an {@link UnknownUnderlyingMeasureRuntimeException} with the given data.
	 *
	 * @param measureName the name of the measure that triggered this exception.
	 * @param message the exception message
	 */
	public UnknownUnderlyingMeasureRuntimeException(final String measureName, final String message) {
		// As in the checked counterpart, the type is fixed to MEASURE. The no-argument constructor
		// instead goes through the parent's default and leaves the type null.
		super(OlapElementType.MEASURE, measureName, message);
	}

}
