package com.ixdaro.tech.aggregation.api.impl;

import com.ixdaro.tech.aggregation.api.IMultiSourceAggregation;
import com.ixdaro.tech.aggregation.api.IMultiSourceAggregationFunction;
import com.ixdaro.tech.aggregation.internal.impl.GenericAggregationSerializer;

import java.io.ObjectStreamException;
import java.util.List;

import lombok.Data;
import lombok.RequiredArgsConstructor;

/**
 * Overkill abstract class to have {@link IMultiSourceAggregation} implementations that implement
 * their serialization with {@link GenericAggregationSerializer}.
 *
 */
@Data
@RequiredArgsConstructor
public abstract class AMultiSourceAggregation implements IMultiSourceAggregation {

	/**
	 * Lombok generates the constructor, getters, equals and hashCode from these fields;
	 * sourceTypes is an array, so Lombok compares its contents.
	 */
	private static final long serialVersionUID = 60000L;

	private final List<String> sourceIdentifiers;
	private final int[] sourceTypes;
	private final int aggregatedDataType;
	private final IMultiSourceAggregationFunction aggregationFunction;

	/**
	 * <strong>WARNING:</strong> this method must not be overridden.
	 */
	@Override
	public Object writeReplace() throws ObjectStreamException {
		// Serialization goes through GenericAggregationSerializer, so what is written is the
		// serializer, not these fields.
		return new GenericAggregationSerializer(this);
	}
}
