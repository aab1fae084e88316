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
 * Writes the long obtained by applying a mapper to a single-field record.
 * <p>
 * Very important: this function can only accept one field as input.
 */
public final class ToLongUnaryFunction extends ACopperFunction {

  protected final SerializableToLongFunction<IArrayReader> mapper;

  /**
   * Constructor of {@link ToLongUnaryFunction}.
   * @param mapper Must accept exactly one field.
   */
  public ToLongUnaryFunction(final SerializableToLongFunction<IArrayReader> mapper) {
    this.mapper = mapper;
  }

  @Override
  public void init(final IActivePivot activePivot) {
    // NOOP
  }

  /**
   * Must stay TYPE_LONG to match the writeLong call in evaluate.
   */
  @Override
  public int getOutputType() {
    return Types.TYPE_LONG;
  }

  @Override
  public void evaluate(final ILocation location,
      final IRecordReader values,
      final IContext context,
      final IWritableCell resultCell) {

    // Only assertions enforce the single-field rule; with assertions disabled, a record with more
    // fields is handed to the mapper without complaint.
    assert values.getFormat().getFieldCount() == 1;
    // The record reader is passed straight in as the mapper's IArrayReader argument.
    resultCell.writeLong(mapper.applyAsLong(values));
  }

  /**
   * Equality rests only on the mapper, so equal mappers make equal instances.
   */
  @Override
  public boolean equals(final Object o) {
    if (this == o) {return true;}
    if (o == null || getClass() != o.getClass()) {return false;}
    final ToLongUnaryFunction that = (ToLongUnaryFunction) o;
    return Objects.equals(mapper, that.mapper);
  }

  @Override
  public int hashCode() {
    return Objects.hash(mapper);
  }
}
