/*
 * Applies a single mapper to the input record and writes the result as a primitive double. The
 * output type is always double, so callers can size the result cell without looking at the mapper.
 * Equality depends only on the mapper, so two instances built from equal mappers compare equal.
 */
package com.ixdaro.activepivot.copper.internal.operation.function;

import com.ixdaro.activepivot.copper.private_.operation.function.ACopperFunction;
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
 * Function performing a specific operation cast to double (on a single operand), writing the
 * result as a primitive double.
 *
 */
public final class ToDoubleUnaryFunction extends ACopperFunction {

  /**
   * Turns the record reader, viewed as an array reader, into a double; the result is written
   * without boxing.
   */
  protected final SerializableToDoubleFunction<IArrayReader> mapper;

  public ToDoubleUnaryFunction(final SerializableToDoubleFunction<IArrayReader> mapper) {
    this.mapper = mapper;
  }

  @Override
  public void init(final IActivePivot activePivot) {
    // nothing to do

  }

  @Override
  public int getOutputType() {
    // Fixed, because evaluate only ever calls writeDouble.
    return Types.TYPE_DOUBLE;
  }

  @Override
  public void evaluate(
          ILocation location,
          final IRecordReader values,
          final IContext context,
          final IWritableCell resultCell) {
    // Checked only when assertions are enabled: the record must hold exactly one field, the single
    // operand the mapper reads.
    assert values.getFormat().getFieldCount() == 1; // just to not forget about it

    resultCell.writeDouble(this.mapper.applyAsDouble(values));
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final ToDoubleUnaryFunction that = (ToDoubleUnaryFunction) o;
    // Lambdas usually compare by identity, so two functions are equal only when they hold the same
    // mapper object, unless the mapper overrides equals.
    return Objects.equals(this.mapper, that.mapper);
  }

  @Override
  public int hashCode() {
    return Objects.hash(this.mapper);
  }
}
