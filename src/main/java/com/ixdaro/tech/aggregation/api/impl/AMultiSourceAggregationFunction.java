package com.ixdaro.tech.aggregation.api.impl;

import com.ixdaro.tech.aggregation.api.IMultiSourceAggregationFunction;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.registry.impl.PluginValue;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Abstract class implementing basics of an {@link IMultiSourceAggregationFunction}.
 *
 */
public abstract class AMultiSourceAggregationFunction extends PluginValue implements
		IMultiSourceAggregationFunction {

	private static final long serialVersionUID = 60000L;

	/**
	 * Constructor.
	 */
	protected AMultiSourceAggregationFunction(final String pluginKey) {
		super(pluginKey);
	}

	@Override
	public String description() {
		return key() + " Aggregation Function";
	}

	@Override
	public IMultiSourceAggregationFunction withRemovalSupport() {
		// By default, assume that the function can interoperate with itself even if
		// it can only aggregate values.
		// Most function which need to do something special to have removal support
		// must redefine the method.
		return this;
	}

	/**
	 * Return an exception to be thrown in case of unsupported source type combination.<br/>
	 *
	 * @param sourceTypes array of source type identifiers for the fields being aggregated<br/>
	 *
	 * @return exception to be thrown indicating that the given source type combination is not
	 * supported.
	 */
	protected IxdaRoRuntimeException unsupportedSourceTypeCombination(int[] sourceTypes) {
		// Uses the runtime class name, so subclasses report their own name.
		return unsupportedSourceTypeCombination(getClass().getSimpleName(), sourceTypes);
	}

	/**
	 * Static method to return an exception to be thrown in case of unsupported source type
	 * combination without having to rely on the calling instance's type in case of inheritance.<br/>
	 *
	 * @param className class name of the aggregation function throwing the exception<br/>
	 * @param sourceTypes array of source type identifiers for the fields being aggregated<br/>
	 *
	 * @return exception to be thrown indicating that the given source type combination is not
	 * supported.
	 */
	protected static IxdaRoRuntimeException unsupportedSourceTypeCombination(String className, int[] sourceTypes) {
		// Static form for callers that need a fixed class name in the message, whatever the
		// runtime subclass.
		return new IxdaRoRuntimeException(
				className
						+ " does not support the following combination of source types: "
						+ Arrays.stream(sourceTypes)
						.mapToObj(Types::getDetailTypeString)
						.collect(Collectors.joining(", ")));
	}

}
