package com.ixdaro.tech.aggregation.internal.impl;

import com.ixdaro.tech.aggregation.api.IGenericAggregation;
import com.ixdaro.tech.aggregation.api.IGenericAggregationFunction;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

/**
 * Serialized form of an aggregation: the plugin key of its function, its source identifiers and
 * its source types. When read, the aggregation is created again by the function registered under
 * that key.
 */
public class GenericAggregationSerializer implements Externalizable {

	private static final long serialVersionUID = 60000L;

	/** The serialized aggregation, or the one created again when read. */
	protected IGenericAggregation aggregation;

	/** Constructor required by {@link Externalizable}. */
	public GenericAggregationSerializer() {
	}

	/**
	 * Constructor.
	 *
	 * @param aggregation the aggregation to serialize
	 */
	public GenericAggregationSerializer(final IGenericAggregation aggregation) {
		this.aggregation = aggregation;
	}

	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		out.writeUTF(this.aggregation.getAggregationFunction().key());
		// The identifiers are copied into an ArrayList, so the stream always holds an ArrayList,
		// which readExternal reads back as a List<String>.
		out.writeObject(new ArrayList<>(this.aggregation.getSourceIdentifiers()));
		out.writeObject(this.aggregation.getSourceTypes());
	}

	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		// The fields are read in the order writeExternal writes them: key, identifiers, then
		// types.
		final String functionKey = in.readUTF();
		@SuppressWarnings("unchecked")
		final List<String> sourceIdentifiers = (List<String>) in.readObject();
		final int[] sourceTypes = (int[]) in.readObject();
		// The aggregation is built again by its function, so only the key, identifiers and types
		// cross the stream. The function key must resolve on the reading side.
		final IGenericAggregationFunction function = IGenericAggregationFunction.getFunction(functionKey);
		this.aggregation = function.createAggregation(sourceIdentifiers, sourceTypes);
	}

	/**
	 * @return the aggregation created again when read
	 * @throws ObjectStreamException never
	 */
	protected Object readResolve() throws ObjectStreamException {
		// Deserialization replaces this wrapper with the rebuilt aggregation, so readers receive
		// the aggregation rather than the serializer.
		return this.aggregation;
	}

}
