package com.ixdaro.activepivot.core.intf.internal.cellset;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IIterableAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;
import com.ixdaro.tech.aggregation.internal.tracker.IRetrievalResultTracker;

import java.util.Collection;

/** The engine's view of an {@link IIterableAggregatesRetrievalResult}. */
public interface IInternalIterableAggregatesRetrievalResult extends IIterableAggregatesRetrievalResult {

	/**
	 * Narrowed to IScopeLocation, the type that expandScope, reduce and join take as their
	 * location arguments.
	 */
	@Override
	IScopeLocation getLocation();

	/**
	 * Narrowed to the internal mapping, which engine code needs without a cast.
	 */
	@Override
	IInternalHierarchicalMapping getHierarchicalMapping();

	/** @return the tracker of the memory used by the results of the retrieval */
	IRetrievalResultTracker getRetrievalResultTracker();

	/**
	 * @param selectedMeasures measure names
	 * @return a view of this result holding only those measures
	 */
	IInternalIterableAggregatesRetrievalResult restrictToMeasures(String... selectedMeasures);

	/**
	 * @param selectedMeasures measures
	 * @return a view of this result holding only those measures
	 */
	IInternalIterableAggregatesRetrievalResult restrictToMeasures(
			Collection<? extends IMeasureMember> selectedMeasures);

}
