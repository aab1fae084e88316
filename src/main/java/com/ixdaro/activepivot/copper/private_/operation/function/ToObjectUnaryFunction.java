/*
 * Lets the stored consumer write the result cell from a single-field record, with the cell's type
 * code set by the caller. evaluate asserts the one-field rule, then forwards the record and the
 * cell; getOutputType returns the stored code, and equals and hashCode compare the consumer and
 * the code together.
 */
package com.ixdaro.activepivot.copper.private_.operation.function;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.core.api.cell.IWritableCell;
import com.ixdaro.tech.core.api.function.SerializableBiConsumer;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.Objects;

/**
 * @see ToLongUnaryFunction
 */
public final class ToObjectUnaryFunction extends ACopperFunction {

  private final SerializableBiConsumer<IArrayReader, IWritableCell> mapper;
  /**
   * Returned by getOutputType unchanged; the consumer must write a value of this type for the
   * declaration to hold.
   */
  private final int outputType;

  /**
   * Constructor of {@link ToObjectUnaryFunction}.
   *
   * @param mapper Must accept exactly one field.
   */
  public ToObjectUnaryFunction(final SerializableBiConsumer<IArrayReader, IWritableCell> mapper,
      final int outputType) {
    this.mapper = mapper;
    this.outputType = outputType;
  }

  @Override
  public void init(final IActivePivot activePivot) {
    // NOOP
  }

  @Override
  public int getOutputType() {
    return outputType;
  }

  @Override
  public void evaluate(final ILocation location,
      final IRecordReader values,
      final IContext context,
      final IWritableCell resultCell) {
    // Checked only when assertions are enabled; with them off, the consumer receives records with
    // any number of fields.
    assert values.getFormat().getFieldCount() == 1;
    mapper.accept(values, resultCell);
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {return true;}
    if (o == null || getClass() != o.getClass()) {return false;}
    final ToObjectUnaryFunction that = (ToObjectUnaryFunction) o;
    // Two instances with the same consumer but differing only in outputType are not equal.
    return Objects.equals(mapper, that.mapper) && (outputType == that.outputType);
  }

  @Override
  public int hashCode() {
    return Objects.hash(mapper, outputType);
  }
}
