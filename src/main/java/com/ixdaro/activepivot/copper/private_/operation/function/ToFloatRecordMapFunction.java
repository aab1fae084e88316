/*
 * Maps each record to a float cell: the stored function reads the record, and evaluate writes the
 * float it returns, with location and context unused. getOutputType reports float to agree with
 * writeFloat, and equals and hashCode compare the function alone.
 */
package com.ixdaro.activepivot.copper.private_.operation.function;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.api.cell.IWritableCell;
import com.ixdaro.tech.core.api.function.SerializableToFloatFunction;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.Objects;

/**
 * Writes the float obtained by applying a mapping function to the record.
 */
public final class ToFloatRecordMapFunction extends ACopperFunction {

  protected final SerializableToFloatFunction<IArrayReader> mappingFunction;

  /**
   * @param mappingFunction Applied to the record.
   */
  public ToFloatRecordMapFunction(
      final SerializableToFloatFunction<IArrayReader> mappingFunction) {
    // Stored without a null check, so a null function only shows up when evaluate runs.
    this.mappingFunction = mappingFunction;
  }

  @Override
  public int getOutputType() {
    return Types.TYPE_FLOAT;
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
    // The record reader is passed where the function expects an IArrayReader, which compiles only
    // because it is one.
    resultCell.writeFloat(mappingFunction.applyAsFloat(values));
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {return true;}
    if (o == null || getClass() != o.getClass()) {return false;}
    final ToFloatRecordMapFunction that = (ToFloatRecordMapFunction) o;
    return Objects.equals(mappingFunction, that.mappingFunction);
  }

  @Override
  public int hashCode() {
    // Uses the same input as equals, so equal instances share a hash; for example, a function
    // hashing to 2 yields 31 + 2 = 33.
    return Objects.hash(mappingFunction);
  }
}
