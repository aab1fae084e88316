package com.ixdaro.activepivot.core.intf.internal.cellset;

import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;

/** The engine's view of an {@link IScopedAggregatesRetrievalResult}. */
public interface IInternalScopedAggregatesRetrievalResult extends IScopedAggregatesRetrievalResult {

	/**
	 * Narrowed to the internal result so that a looked-up result can be merged or joined. It can
	 * still be null when no result exists for that scope and filter.
	 */
	@Override
	IInternalAggregatesRetrievalResult getResult(ILocation scope, ICubeFilter filter);

	/**
	 * Runs the procedure on each result.
	 *
	 * @param procedure the procedure
	 */
	void forEachInternalResult(IForEachInternalResultProcedure procedure);

	/** Procedure run on each result of an {@link IInternalScopedAggregatesRetrievalResult}. */
	@FunctionalInterface
	interface IForEachInternalResultProcedure {

		/** @param result a result */
		void execute(IInternalAggregatesRetrievalResult result);
	}

}
