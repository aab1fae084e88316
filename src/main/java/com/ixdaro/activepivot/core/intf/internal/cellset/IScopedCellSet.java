package com.ixdaro.activepivot.core.intf.internal.cellset;

import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.ILocationProcedure;
import com.ixdaro.activepivot.core.intf.api.query.result.ICellSet;
import com.ixdaro.tech.aggregation.internal.store.IAggregateStore;

import java.util.Collection;

/** A cell set filled scope by scope, each scope being a location of the query. */
public interface IScopedCellSet extends ICellSet {

	/**
	 * @param scope a scope location
	 * @return the number of locations of the cell set within that scope
	 */
	int getLocationCount(ILocation scope);

	/** @return the store of the aggregates of the cell set */
	IAggregateStore getAggregates();

	/**
	 * @param scopes scope locations
	 * @param measures measure names
	 * @return the part of the cell set within those scopes, with those measures
	 */
	ICellSet getPartialCellSet(Collection<ILocation> scopes, Collection<String> measures);

	/**
	 * @param scope the scope written
	 * @param aggregateStore the store whose rows are copied
	 * @return a writer copying rows of the store into the cell set
	 */
	IDirectCellSetWriter createDirectCellSetWriter(ILocation scope, IAggregateStore aggregateStore);

	/**
	 * @param scope the scope written
	 * @param measureName the measure written
	 * @param dataType the type of its values
	 * @return a buffered writer of the values of the measure
	 */
	IBufferedCellSetWriter createBufferedCellSetWriter(ILocation scope, String measureName, int dataType);

	/**
	 * Runs the procedure on the locations of a scope until it returns {@code false}.
	 *
	 * @param procedure the procedure
	 * @param scope the scope
	 */
	void forEachLocation(ILocationProcedure procedure, ILocation scope);

}
