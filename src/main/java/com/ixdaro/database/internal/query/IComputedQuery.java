package com.ixdaro.database.internal.query;

import com.ixdaro.database.internal.query.resolution.IResolvedAggregatedElement;
import com.ixdaro.database.internal.query.resolution.IResolvedSelectionField;
import com.ixdaro.database.internal.query.resolution.IResultModel;

/**
 * A Query whose {@link #getResultModel()} has been computed against a context. That is, it should
 * know where can be retrieved the selection and aggregative fields that it requests.
 *
 * <p>It provides direct access to the result of this computation, i.e the {@link IResultModel}
 */
public interface IComputedQuery<
		S extends IResolvedSelectionField, A extends IResolvedAggregatedElement> {

	/**
	 * @return the result model that is known by this {@link IComputedQuery}
	 */
	IResultModel<S, A> getResultModel();
}
