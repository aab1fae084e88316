package com.ixdaro.activepivot.core.intf.api.query.result;

import java.io.Serializable;
import java.util.Collection;

/**
 * The interface for drillthrough row column post processors that can be serialized and sent to the
 * client side. They can be used as underlying fields.
 *
 */
public interface IDrillthroughColumn extends Serializable {

	/** @return the information of the type of drillthrough row post processor */
	INFO getInfo();

	/**
	 * Computes the postprocessor aggregated value.
	 *
	 * @param values a array containing all the dependencies' aggregated values
	 * @return the aggregated value
	 */
	Object compute(Object[] values);

	/** @return the name of the postprocessor */
	String getColumnName();

	/** @return the underlying fields used by the post processor */
	Collection<String> getUnderlyingFields();

	/**
	 * The type of post processor they are only two types
	 *
	 */
	enum INFO {
		/**
		 * Field. The post-processors is only used for transport to client application. It can used for
		 * other drillthrough row post processor.
		 */
		FIELD,

		/**
		 * Calculated. The post-processors is used for drillthrough row post processor computation.
		 */
		CALCULATED
	}

}
