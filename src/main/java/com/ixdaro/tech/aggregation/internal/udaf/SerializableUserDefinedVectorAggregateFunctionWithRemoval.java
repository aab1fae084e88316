/*
 * Defines a user-defined aggregate function over vector buffers that supports removing
 * contributions as well as adding them. createAggregation returns an anonymous
 * AUserDefinedVectorAggregation with two kinds of binding. bindSources feeds raw source rows
 * through the contributor and decontributor. bindAggregates merges already aggregated rows with
 * the merger. Both pass the aggregation's vectorIndexes, so the bindings hold vector references
 * while the functions run. writeReplace returns a nested Externalizable Serializer that writes the
 * key, buffer types, output type and the four functions in a fixed order, and whose readResolve
 * returns the function rebuilt from them.
 */
package com.ixdaro.tech.aggregation.internal.udaf;

import com.ixdaro.tech.aggregation.api.IAggregationBinding;
import com.ixdaro.tech.aggregation.api.udaf.IUserDefinedAggregation;
import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.chunks.api.arrays.IArrayWriter;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.chunks.api.arrays.IWritableBuffer;
import com.ixdaro.tech.chunks.internal.column.ICompositeColumn;
import com.ixdaro.tech.chunks.internal.column.ICompositeReadableColumn;
import com.ixdaro.tech.chunks.internal.impl.ColumnsReaderWithCursor;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.function.SerializableBiConsumer;
import com.ixdaro.tech.core.api.function.SerializableFunction;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.util.List;

public class SerializableUserDefinedVectorAggregateFunctionWithRemoval
    extends SerializableUserDefinedAggregateFunctionWithRemoval {

  private static final long serialVersionUID = 60000L;

  public SerializableUserDefinedVectorAggregateFunctionWithRemoval(
      String pluginKey,
      int[] bufferTypes,
      SerializableBiConsumer<IArrayReader, IWritableBuffer> contributor,
      SerializableBiConsumer<IArrayReader, IWritableBuffer> merger,
      SerializableBiConsumer<IArrayReader, IWritableBuffer> decontributor,
      SerializableFunction<IArrayReader, ?> terminateFunction,
      int aggType) {
    super(pluginKey, bufferTypes, contributor, merger, decontributor, terminateFunction, aggType);
  }

  @Override
  public IUserDefinedAggregation createAggregation(List<String> sourceIdentifiers, int[] sourceTypes) {
    // Inside the anonymous class, "this" is the aggregation, so its vectorIndexes are used. The
    // functions come from the enclosing instance and are reached through the qualified outer
    // "this".
    return new AUserDefinedVectorAggregation(
        sourceIdentifiers,
        sourceTypes,
        this,
        bufferTypes,
        terminateFunction,
        outputType
    ) {
      @Override
      public IAggregationBinding bindSources(IPositionalReader[] sources,
          IArrayWriter aggregates) {
        // The raw source readers are wrapped in one ColumnsReaderWithCursor so the binding can
        // move all of them to a row together. The cast throws ClassCastException if the aggregates
        // writer is not an ICompositeColumn.
        return new UserDefinedVectorAggregationWithRemovalFeedBinding(
            new ColumnsReaderWithCursor(sources),
            (ICompositeColumn)aggregates,
            SerializableUserDefinedVectorAggregateFunctionWithRemoval.this.contributor,
            SerializableUserDefinedVectorAggregateFunctionWithRemoval.this.decontributor,
            this.vectorIndexes);
      }

      @Override
      public IAggregationBinding bindAggregates(IPositionalReader source, IArrayWriter aggregates) {
        // Merges pre-aggregated rows into aggregates, so only the merger is needed here. The
        // source must be an ICompositeReadableColumn, or the cast fails.
        return new UserDefinedVectorAggregationBinding(
            (ICompositeReadableColumn)source,
            (ICompositeColumn)aggregates,
            SerializableUserDefinedVectorAggregateFunctionWithRemoval.this.merger,
            this.vectorIndexes);
      }
    };
  }

  @Override
  public Object writeReplace(ObjectOutput out) throws ObjectStreamException {

    // Hands back a Serializer wrapping this instance.
    return new Serializer(this);
  }

  private static class Serializer implements Externalizable {
    /**
     * Stays null after the no-arg constructor until readExternal assigns the rebuilt function.
     */
    SerializableUserDefinedVectorAggregateFunctionWithRemoval aggFun;

    @SuppressWarnings("unused")
    public Serializer() {
      // required for externalizable
    }

    Serializer(SerializableUserDefinedVectorAggregateFunctionWithRemoval aggFun) {
      this.aggFun = aggFun;
    }

    /**
     * After readExternal has run, the Serializer is replaced in the object graph by the function
     * it rebuilt.
     */
    Object readResolve() throws ObjectStreamException {
      return this.aggFun;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
      final SerializableUserDefinedVectorAggregateFunctionWithRemoval currentAggFun = this.aggFun;
      // The write order must match readExternal exactly. For example, buffer types {3, 5} are
      // written as the length 2 followed by 3 and 5, before the output type and the four
      // functions.
      out.writeUTF(currentAggFun.key);
      out.writeInt(currentAggFun.bufferTypes.length);
      for (int i = 0; i < currentAggFun.bufferTypes.length; ++i) {
        out.writeInt(currentAggFun.bufferTypes[i]);
      }
      out.writeInt(currentAggFun.outputType);
      out.writeObject(currentAggFun.contributor);
      out.writeObject(currentAggFun.merger);
      out.writeObject(currentAggFun.decontributor);
      out.writeObject(currentAggFun.terminateFunction);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      final String key = in.readUTF();
      // The length prefix written by writeExternal sizes the array. A negative value makes new
      // int[] throw NegativeArraySizeException.
      final int bufferSize = in.readInt();
      final int[] bufferTypes = new int[bufferSize];
      for (int i = 0; i < bufferSize; ++i) {
        bufferTypes[i] = in.readInt();
      }
      // Passed to the constructor as the aggregation type. It must be read after the buffer types
      // and before the functions to keep the stream in order.
      final int aggDataType = in.readInt();

      // A missing lambda class is rethrown as an unchecked IxdaRoRuntimeException, not as
      // ClassNotFoundException.
      try {
        @SuppressWarnings("unchecked")
        final SerializableBiConsumer<IArrayReader, IWritableBuffer> contributor =
            (SerializableBiConsumer<IArrayReader, IWritableBuffer>)in.readObject();
        @SuppressWarnings("unchecked")
        final SerializableBiConsumer<IArrayReader, IWritableBuffer> merger =
            (SerializableBiConsumer<IArrayReader, IWritableBuffer>)in.readObject();
        @SuppressWarnings("unchecked")
        final SerializableBiConsumer<IArrayReader, IWritableBuffer> decontributor =
            (SerializableBiConsumer<IArrayReader, IWritableBuffer>)in.readObject();
        @SuppressWarnings({ "unchecked", "rawtypes" })
        final SerializableFunction<IArrayReader, ?> terminateFunction =
            (SerializableFunction)in.readObject();

        // Rebuilt through the public constructor, so the instance is set up the same way as one
        // created directly.
        this.aggFun = new SerializableUserDefinedVectorAggregateFunctionWithRemoval(
            key,
            bufferTypes,
            contributor,
            merger,
            decontributor,
            terminateFunction,
            aggDataType);
      } catch (ClassNotFoundException e) {
        throw new IxdaRoRuntimeException("Could not deserialize the requested UDAF", e);
      }
    }

  }
}
