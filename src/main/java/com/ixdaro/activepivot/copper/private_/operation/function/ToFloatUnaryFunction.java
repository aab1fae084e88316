/*
 * Maps a record of exactly one field to a float cell through the stored mapper, writing the result
 * into the cell and leaving location and context unused. The declared output type is float to
 * match writeFloat, init does nothing, and equality and hashing depend only on the mapper.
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
 * @see ToLongUnaryFunction
 */
public final class ToFloatUnaryFunction extends ACopperFunction {

  protected final SerializableToFloatFunction<IArrayReader> mapper;

  /**
   * Constructor of {@link ToFloatUnaryFunction}.
   *
   * @param mapper Must accept exactly one field.
   */
  public ToFloatUnaryFunction(final SerializableToFloatFunction<IArrayReader> mapper) {
    this.mapper = mapper;
  }

  @Override
  public void init(final IActivePivot activePivot) {
    // NOOP
  }

  @Override
  public int getOutputType() {
    return Types.TYPE_FLOAT;
  }

  @Override
  public void evaluate(final ILocation location,
      final IRecordReader values,
      final IContext context,
      final IWritableCell resultCell) {

    // The one-field rule is checked only when assertions are enabled; otherwise a wider record
    // reaches the mapper unchecked.
    assert values.getFormat().getFieldCount() == 1;
    resultCell.writeFloat(mapper.applyAsFloat(values));
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {return true;}
    if (o == null || getClass() != o.getClass()) {return false;}
    final ToFloatUnaryFunction that = (ToFloatUnaryFunction) o;
    // Since the class is final, the getClass test matches only other ToFloatUnaryFunction
    // instances.
    return Objects.equals(mapper, that.mapper);
  }

  @Override
  public int hashCode() {
    return Objects.hash(mapper);
  }
}
