package com.ixdaro.activepivot.core.intf.internal.cellset;

import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalDescription;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;

import java.util.Collection;
import java.util.Set;

/** The results of several retrievals, one per scope location and filter. */
public interface IScopedAggregatesRetrievalResult {

	/** @return the measures of the results */
	Set<String> getAvailableMeasures();

	/** @return whether no result holds a point */
	boolean isEmpty();

	/**
	 * @param measuresProvider the measures of the cube
	 * @return a cell set of the points and values of every result
	 */
	IScopedCellSet toCellSet(IMeasuresProvider measuresProvider);

	/**
	 * @param scope a scope location
	 * @param filter a filter
	 * @return the result retrieved for that scope and filter, {@code null} if none
	 */
	IAggregatesRetrievalResult getResult(ILocation scope, ICubeFilter filter);

	/**
	 * @param retrievalDescriptions retrievals
	 * @return the results of those retrievals
	 */
	IScopedAggregatesRetrievalResult getResults(
			Collection<? extends IAggregatesRetrievalDescription> retrievalDescriptions);

	/**
	 * Runs the procedure on each result.
	 *
	 * @param procedure the procedure
	 */
	void forEachResult(IForEachResultProcedure procedure);

	/** Procedure run on each result of an {@link IScopedAggregatesRetrievalResult}. */
	@FunctionalInterface
	interface IForEachResultProcedure {

		/** @param result a result */
		void execute(IAggregatesRetrievalResult result);
	}

}
