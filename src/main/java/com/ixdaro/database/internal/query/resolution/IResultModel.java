package com.ixdaro.database.internal.query.resolution;

import java.util.List;

/** Model of a query's result, as a generic description of its selection and aggregates. */
public interface IResultModel<
		S extends IResolvedSelectionField, A extends IResolvedAggregatedElement> {

	/** Returns the fields of the selection part of the query's result. */
	List<S> getSelectionFields();

	/** Returns the elements of the aggregation part of the query's result. */
	List<A> getAggregatedElements();
}
