package com.ixdaro.tech.aggregation.api;

import com.ixdaro.tech.core.api.registry.Registry;

import java.util.List;

/**
 * Aggregation function operating over multiple streams.
 */
public interface IMultiSourceAggregationFunction extends IGenericAggregationFunction {

	/**
	 * Name of the SUM_PRODUCT plugin.
	 */
	String SUM_PRODUCT_FUNCTION_PLUGIN_KEY = "SUM_PRODUCT";

	/**
	 * Retrieves the common type of an aggregation for several source fields.
	 *
	 * @param key plugin key of the aggregation function
	 * @param typeOfSourceFields types of the source fields
	 * @return the common type of the identifiers
	 */
	public static int retrieveType(final String key, final int[] typeOfSourceFields) {
		// Lookup uses the generic function registry, so any registered function with this key is
		// accepted, even if it is not multi source.
		final IGenericAggregationFunction aggregationFunction = Registry
				.getPluginValue(IGenericAggregationFunction.class, key);
		return aggregationFunction.getAggregatedType(typeOfSourceFields);
	}

	/**
	 * Prepares the aggregation: set up column(s) and datatype(s) associated to the {@link IGenericAggregation}.
	 *
	 * Only a single life cycle of the aggregation is allowed.
	 *
	 * @param sourceIdentifiers Identifiers of the source columns of the aggregation
	 * @param sourceTypes Datatypes of the source columns, indexed by the their position in
	 *                      {@code sourceIdentifiers}
	 * @return the aggregation defined by the given source columns.
	 */
	@Override
	IMultiSourceAggregation createAggregation(List<String> sourceIdentifiers, int[] sourceTypes);
}
