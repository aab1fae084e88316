package com.ixdaro.activepivot.core.intf.api.postprocessing;

/**
 * The thrown exception when a measure or a level used by a {@link IPostProcessor} is unknown.
 *
 * <p>
 * The used measure or level can internally depend on other measures. If one of these aforementioned dependencies is non
 * existent, thrown exception should be a UnknownUnderlyingMeasureException.
 * </p>
 *
 */
public interface IUnknownOlapElementException {

	/**
	 * Returns the name of the OLAP element that was impacted by this exception.
	 *
	 * @return the name of the OLAP element that was impacted by this exception
	 */
	String getOlapElementName();

	/**
	 * Returns the {@link OlapElementType} of the element.
	 *
	 * @return the type
	 */
	OlapElementType getType();

	/**
	 * Types of OLAP element that a post processor might need to find.
	 */
	enum OlapElementType {
		/**
		 * A measure.
		 */
		MEASURE,
		/**
		 * A level.
		 */
		LEVEL,
		/**
		 * A hierarchy
		 */
		HIERARCHY,
		/**
		 * A dimension
		 */
		DIMENSION
	}
}
