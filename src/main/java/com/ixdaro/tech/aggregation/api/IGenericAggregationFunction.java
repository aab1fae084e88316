package com.ixdaro.tech.aggregation.api;

import com.ixdaro.tech.core.api.registry.IPluginValue;
import com.ixdaro.tech.core.api.registry.Registry;

import java.io.Serializable;
import java.util.List;

/**
 * Generic function that aggregates values.
 */
public interface IGenericAggregationFunction extends IPluginValue, Serializable {

      /**
	 * Name of the SUM_PRODUCT plugin.
	 *
	 * @deprecated Prefer {@link IMultiSourceAggregationFunction#SUM_PRODUCT_FUNCTION_PLUGIN_KEY}.
	 */
	@Deprecated(since = "6.1.11", forRemoval = true)
	String SUM_PRODUCT_FUNCTION_PLUGIN_KEY = "SUM_PRODUCT";

	/**
	 * Retrieves the common type of an aggregation for several source fields.
	 *
	 * @param typeOfSourceFields types of the source fields
	 * @return the common type of the identifiers
	 */
    int getAggregatedType(int[] typeOfSourceFields);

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
    IGenericAggregation createAggregation(List<String> sourceIdentifiers, int[] sourceTypes);

    /**
     * Creates an equivalent aggregation function with ability of removing contributor(s).
     */
    IGenericAggregationFunction withRemovalSupport();

	/**
     *
	 * @param <T> expected type
	 * @param aggregationFunctionKey plugin key
	 * @return the aggregation function corresponding to given key defined in the registry
	 */
	public static <T extends IGenericAggregationFunction> T getFunction(
			final String aggregationFunctionKey) {
		// Unchecked cast: a wrong T fails with ClassCastException at the caller's assignment, not
		// here.
		return (T) Registry.getPluginValue(IGenericAggregationFunction.class, aggregationFunctionKey);
	}
}
