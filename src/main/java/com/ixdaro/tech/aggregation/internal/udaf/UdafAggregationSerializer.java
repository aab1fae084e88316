/*
 * Serializes a user-defined aggregation as its function, its source identifiers and its source
 * types. readExternal does not store the aggregation object itself. It calls createAggregation on
 * the deserialized function with the restored identifiers and types.
 */
package com.ixdaro.tech.aggregation.internal.udaf;

import com.ixdaro.tech.aggregation.api.IGenericAggregationFunction;
import com.ixdaro.tech.aggregation.api.udaf.IUserDefinedAggregation;
import com.ixdaro.tech.aggregation.internal.impl.GenericAggregationSerializer;
import com.ixdaro.tech.core.internal.util.SerializationUtil;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

public class UdafAggregationSerializer extends GenericAggregationSerializer {

  public UdafAggregationSerializer() {
    // required for externalizable
  }

  public UdafAggregationSerializer(IUserDefinedAggregation aggregation) {
    super(aggregation);
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    // The write order must match readExternal: function, identifier collection, then the int array
    // of source types.
    out.writeObject(aggregation.getAggregationFunction());
    SerializationUtil.writeExternalCollection(out, aggregation.getSourceIdentifiers());
    out.writeObject(aggregation.getSourceTypes());
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    final IGenericAggregationFunction function = (IGenericAggregationFunction)in.readObject();
    final List<String> sourceIdentifiers =
        SerializationUtil.readExternalCollection(in, new ArrayList<>());
    final int[] sourceTypes = (int[])in.readObject();
    // Recreating through the function gives back an aggregation of whatever concrete kind that
    // function builds.
    aggregation = function.createAggregation(sourceIdentifiers, sourceTypes);
  }
}
