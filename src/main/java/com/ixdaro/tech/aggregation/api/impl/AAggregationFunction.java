package com.ixdaro.tech.aggregation.api.impl;

import com.ixdaro.tech.aggregation.api.IAggregation;
import com.ixdaro.tech.aggregation.api.IAggregationFunction;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.registry.impl.PluginValue;

import java.util.Arrays;
import java.util.List;

/**
 * Abstract class implementing the creation pipeline of an {@link IAggregationFunction}.
 */
public abstract class AAggregationFunction extends PluginValue implements IAggregationFunction {

	private static final long serialVersionUID = 60000L;

	/** Constructor. */
	protected AAggregationFunction(final String name) {
		super(name);
	}

	@Override
	public String description() {
		return key() + " Aggregation Function";
	}

	/**
	 * Returns the type in which the aggregated values will be written for the passed source type.
	 *
	 * @param sourceType the source type for the aggregation
	 */
	protected abstract int getAggregatedType(int sourceType);

	@Override
	public final int getAggregatedType(final int[] sourceTypes) {
		// Single-source functions accept exactly one source type; any other length throws
		// IllegalArgumentException.
		throwIfArrayIsNotSingleton(sourceTypes);

		return getAggregatedType(sourceTypes[0]);
	}

	/**
	 * Returns the exception rather than throwing it, so callers write "throw
	 * unsupportedSourceType(t)" and the compiler sees the branch end.
	 */
	protected IxdaRoRuntimeException unsupportedSourceType(int type) {
		return new IxdaRoRuntimeException(
				getClass().getSimpleName()
						+ " does not support the following source type: "
						+ Types.toString(type));
	}

	private void throwIfArrayIsNotSingleton(int[] sourceTypes) {
		if (sourceTypes.length != 1) {
			throw new IllegalArgumentException(
					"Trying to create a "
							+ this.getClass().getSimpleName()
							+ " aggregation function, but passed "
							+ Arrays.toString(sourceTypes));
		}
	}

	/**
	 * Creates the {@link IAggregation aggregation} for the passed parameters.
	 *
	 * @param sourceFieldName the name of the source field
	 * @param sourceType the data type of the source field
	 * @return the aggregation
	 */
	protected abstract IAggregation createAggregation(String sourceFieldName, int sourceType);

	@Override
	public final IAggregation createAggregation(final List<String> sourceIdentifiers, final int[] sourceTypes) {
		throwIfArrayIsNotSingleton(sourceTypes);
		// Source identifiers and source types must both have exactly one element; the types are
		// checked first.
		if (sourceIdentifiers.size() != 1) {
			throw new IllegalArgumentException(
					"Trying to create a "
							+ this.getClass().getSimpleName()
							+ " aggregation function, but passed multiple source identifiers: "
							+ sourceIdentifiers);
		}
		return createAggregation(sourceIdentifiers.get(0), sourceTypes[0]);
	}

	/**
	 * Returns this unchanged; functions that need extra state to undo an aggregation must override
	 * it.
	 */
	@Override
	public IAggregationFunction withRemovalSupport() {
		// By default, assume that the function can interoperate with itself even if
		// it can only aggregate values.
		// Most function which need to do something special to have removal support
		// must redefine the method.
		return this;
	}

}
