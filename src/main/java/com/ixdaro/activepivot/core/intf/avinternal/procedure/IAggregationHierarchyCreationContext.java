package com.ixdaro.activepivot.core.intf.avinternal.procedure;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;

/** What an {@link IAnalysisAggregationProcedure} is created with. */
public interface IAggregationHierarchyCreationContext {

	/** @return the version of the cube the procedure is created for */
	IActivePivotVersion getActivePivot();

}
