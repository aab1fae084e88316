package com.ixdaro.activepivot.core.intf.internal.cellset;

import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.query.result.ICellProcedure;
import com.ixdaro.activepivot.core.intf.api.query.result.ICellSet;

import java.util.Set;

/** The cell set sent to a continuous query when its whole result is computed again. */
public interface IFullRefreshCellSet extends ICellSet {

	/** @return the locations of the query that was refreshed */
	Set<ILocation> getOriginalScopeLocations();

	/** @return the measures of the query that was refreshed */
	Set<String> getOriginalMeasures();

	/**
	 * Runs the procedure on the cells of some measures within a scope.
	 *
	 * @param scope the scope
	 * @param procedure the procedure
	 * @param selectedMeasures measure names
	 */
	void forEachCellInScope(ILocation scope, ICellProcedure procedure, String... selectedMeasures);

}
