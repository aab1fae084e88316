/*
 * Base for two-argument numeric Copper functions: evaluate hands the argument record and result
 * cell straight to the subclass's accept. Lombok builds equals and hashCode from the two final
 * fields, skipping the superclass, and a protected constructor taking both.
 */
package com.ixdaro.activepivot.copper.private_.operation.function;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.tech.core.api.cell.IWritableCell;
import com.ixdaro.tech.core.api.function.SerializableBiConsumer;
import com.ixdaro.tech.records.api.IRecordReader;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

/**
 * Base class for binary operations applying on numerical values.
 */
@EqualsAndHashCode(callSuper = false)
@AllArgsConstructor(access = AccessLevel.PROTECTED)
public abstract class BinaryNumericalFunction extends ACopperFunction {
  protected final int outputType;
  protected final SerializableBiConsumer<IRecordReader, IWritableCell> resultProducer;

  @Override
  public int getOutputType() {
    return outputType;
  }

  protected abstract void accept(IRecordReader arguments, IWritableCell result);

  @Override
  public void evaluate(
      ILocation partitionLocation,
      IRecordReader arguments,
      IContext contextValues,
      IWritableCell result) {
    // Checked only when assertions are enabled; otherwise a record of any width reaches accept.
    assert arguments.getFormat().getFieldCount() == 2;
    this.accept(arguments, result);
  }
}
