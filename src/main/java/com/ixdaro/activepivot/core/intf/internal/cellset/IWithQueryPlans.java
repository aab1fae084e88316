package com.ixdaro.activepivot.core.intf.internal.cellset;

import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IQueryPlan;

import java.util.List;

/** A query result that carries the plans of the retrievals that produced it. */
public interface IWithQueryPlans {

	/** @return the query plans */
	List<IQueryPlan> getQueryPlans();

}
