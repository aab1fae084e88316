package com.ixdaro.activepivot.copper.internal.operation.function;

import com.ixdaro.activepivot.copper.private_.operation.function.ACopperFunction;
import com.ixdaro.activepivot.core.impl.internal.postprocessing.PostProcessorUtils;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.core.api.cell.IWritableCell;
import com.ixdaro.tech.core.api.function.SerializableBiConsumer;
import com.ixdaro.tech.records.api.IRecordReader;

import lombok.EqualsAndHashCode;

/**
 * A {@link ICopperFunction} that simply transfer information from one of the readers.
 *
 */
@EqualsAndHashCode
public class ReaderCopperFunction extends ACopperFunction {

  /** Type. */
  protected final int type;

  /** Reader index. */
  protected final int readIndex;

  /**
   * A consumer that will write inside a {@link IWritableCell} the data located at the given index
   * position.
   */
  @EqualsAndHashCode.Exclude
  protected final SerializableBiConsumer<IArrayReader, IWritableCell> evaluator;

  /**
   * Constructor.
   *
   * @param readIndex Reader index
   * @param type Type
   */
  public ReaderCopperFunction(final int readIndex, final int type) {
    super();
    this.readIndex = readIndex;
    this.type = type;
    // The evaluator is built once from the index and type, so evaluate only copies the field at
    // readIndex into the result cell.
    this.evaluator = PostProcessorUtils.createPrimitiveTypeBiConsumerAtSpecificIndex(readIndex, type);
  }

  @Override
  public int getOutputType() {
    return type;
  }

  /**
   * Nothing to prepare, since the evaluator needs no cube state.
   */
  @Override
  public void init(final IActivePivot activePivot) {
    // Do nothing
  }

  @Override
  public void evaluate(
          ILocation location,
          final IRecordReader values,
          final IContext context,
          final IWritableCell resultCell) {
    // Location and context are ignored; the output depends only on the field at readIndex of the
    // values.
    this.evaluator.accept(values, resultCell);
  }
}
