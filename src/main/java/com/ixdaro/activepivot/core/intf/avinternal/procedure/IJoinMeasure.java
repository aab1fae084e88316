package com.ixdaro.activepivot.core.intf.avinternal.procedure;

import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IAggregatedMeasure;

/** An aggregated measure whose field is in a table joined to the cube by a procedure. */
public interface IJoinMeasure extends IAggregatedMeasure {

	/** @return the name of the table holding the field */
	String getStore();

	/** @return the expression of the field aggregated */
	String getFieldName();

}
