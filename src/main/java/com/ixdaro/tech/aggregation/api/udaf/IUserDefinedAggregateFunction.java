/*
 * Declares the contract for user-defined multi-source aggregate functions, narrowing
 * createAggregation to return an IUserDefinedAggregation. Static helpers look a function up by
 * plugin key in the aggregation-function registry and read its aggregated data type.
 */
package com.ixdaro.tech.aggregation.api.udaf;

import com.ixdaro.tech.aggregation.api.IGenericAggregationFunction;
import com.ixdaro.tech.aggregation.api.IMultiSourceAggregationFunction;
import com.ixdaro.tech.core.api.registry.Registry;

import java.util.List;

/**
 * Defines a multisource aggregation function over {@link IUserDefinedAggregation}.
 */
public interface IUserDefinedAggregateFunction extends IMultiSourceAggregationFunction {

	int getAggregatedDataType();

	@Override
	IUserDefinedAggregation createAggregation(
			List<String> sourceIdentifiers,
			final int[] sourceTypes);

	/**
	 * Throws ClassCastException if the key resolves to a function that is not user-defined.
	 */
	static int retrieveType(String pluginKey) {
		final IUserDefinedAggregateFunction function =
				(IUserDefinedAggregateFunction) IGenericAggregationFunction.getFunction(pluginKey);
		return function.getAggregatedDataType();
	}

	static IUserDefinedAggregateFunction getFunction(String pluginKey) {
		return (IUserDefinedAggregateFunction) Registry.getPluginValue(IGenericAggregationFunction.class, pluginKey);
	}

}
