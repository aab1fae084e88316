/*
 * Lets a caller-supplied consumer fill the result cell from each record, so any cell type can be
 * produced. The constructor pairs the consumer with the type code that getOutputType reports;
 * evaluate only forwards the record and the cell, and equality and hashing cover both.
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
 * Lets a mapping function write the result cell directly from the record.
 */
public final class ToObjectRecordMapFunction extends ACopperFunction {

  private final SerializableBiConsumer<IArrayReader, IWritableCell> mappingFunction;
  /**
   * Reported as given; nothing here ties it to what the consumer actually writes, so the caller
   * must pass matching values.
   */
  private final int outputType;

  /**
   * @param mappingFunction Applied to the record.
   * @param outputType The output type.
   */
  public ToObjectRecordMapFunction(
      SerializableBiConsumer<IArrayReader, IWritableCell> mappingFunction,
      int outputType) {
    this.mappingFunction = mappingFunction;
    this.outputType = outputType;
  }

  @Override
  public int getOutputType() {
    return outputType;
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
    // evaluate writes nothing itself, so the cell holds only what the consumer puts there.
    mappingFunction.accept(values, resultCell);
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {return true;}
    if (o == null || getClass() != o.getClass()) {return false;}
    final ToObjectRecordMapFunction that = (ToObjectRecordMapFunction) o;
    return Objects.equals(mappingFunction, that.mappingFunction) &&
        (outputType == that.outputType);
  }

  @Override
  public int hashCode() {
    // Two values combine as 31 * (31 + h) + t, so a consumer hashing to h with type code t gives
    // 961 + 31h + t.
    return Objects.hash(mappingFunction, outputType);
  }
}
