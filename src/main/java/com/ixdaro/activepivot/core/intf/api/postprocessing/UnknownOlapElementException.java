package com.ixdaro.activepivot.core.intf.api.postprocessing;

/**
 * The thrown exception when a measure or level doesn't exist.
 *
 * <p>
 * The used measure or level can internally depend on other measures. If one of these aforementioned dependencies is non
 * existent, thrown exception should be a UnknownUnderlyingMeasureException.
 * </p>
 *
 */
public sealed class UnknownOlapElementException extends PostProcessorInitializationException implements IUnknownOlapElementException permits UnknownUnderlyingMeasureException {

	/** See {@link java.io.Serializable}. */
	private static final long serialVersionUID = 60_100L;

	/**
	 * The type of the OLAP element that was impacted by this exception.
	 */
	private final OlapElementType type;

	/**
	 * The name of the OLAP element that was impacted by this exception.
	 */
	private final String dependencyName;

	/**
	 * Constructs an {@link UnknownOlapElementException} with the given data.
	 * @param type type of the element
	 * @param dependencyName the name of the element that triggered this exception.
	 * @param message the exception message
	 */
	public UnknownOlapElementException(final OlapElementType type, final String dependencyName, final String message) {
		// The message goes to the superclass. Type and name are kept separately so handlers can
		// read them without parsing the text.
		super(message);

		// The type is stored as given. It may be null, because no check is made here.
		this.type = type;
		// The name is stored as given. getOlapElementName returns this value, which may be null.
		this.dependencyName = dependencyName;
	}

	/**
	 * Exposes the stored field under the interface's name. The field itself is called
	 * dependencyName.
	 */
	@Override
	public String getOlapElementName() {
		return dependencyName;
	}

	/**
	 * Returns the type exactly as passed to the constructor.
	 */
	@Override
	public OlapElementType getType() {
		return type;
	}
}
