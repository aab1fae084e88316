/*
 * Turns a record into a double cell: evaluate hands the record to the stored function and writes
 * the result, ignoring location and context. The declared output type matches that write, init
 * keeps no state, and equality and hashing depend only on the function.
 */
package com.ixdaro.activepivot.copper.private_.operation.function;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.api.cell.IWritableCell;
import com.ixdaro.tech.core.api.function.SerializableToDoubleFunction;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.Objects;

/**
 * Writes the double obtained by applying a mapping function to the record.
 */
public final class ToDoubleRecordMapFunction extends ACopperFunction {

  protected final SerializableToDoubleFunction<IArrayReader> mappingFunction;

  /**
   * @param mappingFunction Applied to the record.
   */
  public ToDoubleRecordMapFunction(
      SerializableToDoubleFunction<IArrayReader> mappingFunction) {
    this.mappingFunction = mappingFunction;
  }

  @Override
  public int getOutputType() {
    return Types.TYPE_DOUBLE;
  }

  @Override
  public void init(final IActivePivot activePivot) {
    // NOOP
  }

  @Override
  public void evaluate(final ILocation location,
      final IRecordReader values,
      final IContext context,
      final IWritableCell resultCell) {
    // A null function, which the constructor accepts, fails here with a NullPointerException.
    resultCell.writeDouble(mappingFunction.applyAsDouble(values));
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {return true;}
    if (o == null || getClass() != o.getClass()) {return false;}
    final ToDoubleRecordMapFunction that = (ToDoubleRecordMapFunction) o;
    // Two instances match only when their functions are equal under Objects.equals, so equality
    // follows whatever equality the function itself defines.
    return Objects.equals(mappingFunction, that.mappingFunction);
  }

  @Override
  public int hashCode() {
    // Objects.hash of one value is 31 plus its hash: a function hashing to 5 gives 36, and a null
    // one gives 31.
    return Objects.hash(mappingFunction);
  }
}
