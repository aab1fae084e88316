/*
 * Produces a long cell per record: evaluate calls the stored function on the record and writes its
 * long result, with location and context ignored. The type reported by getOutputType agrees with
 * writeLong, init holds no setup, and equality and hashing rest on the function only.
 */
package com.ixdaro.activepivot.copper.private_.operation.function;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.api.cell.IWritableCell;
import com.ixdaro.tech.core.api.function.SerializableToLongFunction;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.Objects;

/**
 * Writes the long obtained by applying a mapping function to the record.
 */
public final class ToLongRecordMapFunction extends ACopperFunction {

  protected final SerializableToLongFunction<IArrayReader> mappingFunction;

  /**
   * @param mappingFunction Applied to the record.
   */
  public ToLongRecordMapFunction(
      SerializableToLongFunction<IArrayReader> mappingFunction) {
    this.mappingFunction = mappingFunction;
  }

  @Override
  public int getOutputType() {
    return Types.TYPE_LONG;
  }

  /**
   * Nothing to prepare from the cube, since evaluate reads only the stored function.
   */
  @Override
  public void init(final IActivePivot activePivot) {
    // NOOP
  }

  @Override
  public void evaluate(final ILocation location,
      final IRecordReader values,
      final IContext context,
      final IWritableCell resultCell) {
    // The record reader is accepted as the function's IArrayReader argument; a null function
    // throws a NullPointerException here.
    resultCell.writeLong(mappingFunction.applyAsLong(values));
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {return true;}
    if (o == null || getClass() != o.getClass()) {return false;}
    final ToLongRecordMapFunction that = (ToLongRecordMapFunction) o;
    return Objects.equals(mappingFunction, that.mappingFunction);
  }

  @Override
  public int hashCode() {
    // For example, a function whose hash is 10 gives 31 + 10 = 41.
    return Objects.hash(mappingFunction);
  }
}
