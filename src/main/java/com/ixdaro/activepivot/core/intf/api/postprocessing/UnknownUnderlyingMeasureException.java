package com.ixdaro.activepivot.core.intf.api.postprocessing;

/**
 * The thrown exception when a measure not imported.
 *
 */
public final class UnknownUnderlyingMeasureException extends UnknownOlapElementException {

    /**
     * See {@link java.io.Serializable}.
     */
    private static final long serialVersionUID = 60_100L;

    /**
     * Constructs an {@link UnknownUnderlyingMeasureException} with the given data.
     *
     * @param measureName the name of the measure that triggered this exception.
     * @param message the exception message
     */
    public UnknownUnderlyingMeasureException(final String measureName, final String message) {
        // The type is fixed to MEASURE, so this exception always reports a measure. Only the name
        // and message vary.
        super(OlapElementType.MEASURE, measureName, message);
    }
}
