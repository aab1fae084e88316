package com.ixdaro.activepivot.core.intf.api.postprocessing;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import lombok.Getter;

/**
 * The thrown exception when a measure or level doesn't exist (this exception is not checked).
 *
 * <p>
 * The used measure or level can internally depend on other measures. If one of these aforementioned dependencies is non
 * existent, thrown exception should be a UnknownUnderlyingMeasureRuntimeException.
 * </p>
 *
 */
@Getter
public sealed class UnknownOlapElementRuntimeException extends IxdaRoRuntimeException implements IUnknownOlapElementException permits UnknownUnderlyingMeasureRuntimeException  {

	/** See {@link java.io.Serializable}. */
	private static final long serialVersionUID = 60_109L;

	/**
	 * The type of the OLAP element that was impacted by this exception.
	 */
	private final OlapElementType type;

	/**
	 * The name of the OLAP element that was impacted by this exception.
	 */
	private final String olapElementName;

	/**
	 * Default constructor
	 */
	public UnknownOlapElementRuntimeException() {
		// The no-argument form leaves type, name and message all null. Callers of getType and
		// getOlapElementName must handle null.
		this(null, null, null);
	}

	/**
	 * Constructs an {@link UnknownOlapElementRuntimeException} with the given data.
	 * @param type the type of the OLAP element that was impacted by this exception
	 * @param name the name of the element that triggered this exception.
	 * @param message the exception message
	 */
	public UnknownOlapElementRuntimeException(final OlapElementType type, final String name, final String message) {
		// Only the message goes to the runtime superclass. Lombok's @Getter generates getType and
		// getOlapElementName, which satisfy the interface.
		super(message);

		// Stored unchecked, so null is accepted.
		this.type = type;
		// The parameter name is stored in olapElementName, whose generated getter implements
		// getOlapElementName.
		this.olapElementName = name;
	}
}
