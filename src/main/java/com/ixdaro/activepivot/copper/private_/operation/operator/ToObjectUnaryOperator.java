package com.ixdaro.activepivot.copper.private_.operation.operator;

import com.ixdaro.activepivot.copper.internal.operation.function.ICopperFunction;
import com.ixdaro.activepivot.copper.private_.operation.function.ToObjectUnaryFunction;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.internal.copper.IInternalCopperContext;
import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.api.cell.IWritableCell;
import com.ixdaro.tech.core.api.function.SerializableBiConsumer;

import java.util.Collection;
import java.util.Set;

/**
 * {@link ACopperOperator Operator} that maps the first operand of another operator to a new Object.
 * <br>
 *
 * <p>When the output type is not specified through {@link #ToObjectUnaryOperator(SerializableBiConsumer, int)}, the default value
 * is {@link Types#TYPE_OBJECT}.
 */
public final class ToObjectUnaryOperator extends ACopperOperator {

  /** Default output type for expressions on this actor */
  private static final int DEFAULT_OUTPUT_TYPE = Types.TYPE_OBJECT;

  /** Mapper turning the first operand into the new Object. */
  private final SerializableBiConsumer<IArrayReader, IWritableCell> mapper;

  /** Output type. */
  private final int outputType;

  /**
   * Creates an operator that maps the first operand to a new Object.
   *
   * <p>The output type is {@link Types#TYPE_OBJECT}.
   *
   * @param mapper {@linkplain SerializableBiConsumer} capable of reading the first operand and
   *               writing to the resulting chunk.
   */
  public ToObjectUnaryOperator(final SerializableBiConsumer<IArrayReader, IWritableCell> mapper) {
    // The one-argument form always yields Types.TYPE_OBJECT; use the two-argument constructor when
    // the mapper writes a narrower type.
    this(mapper, DEFAULT_OUTPUT_TYPE);
  }

  /**
   * Creates an operator that maps the first operand to a new Object.
   *
   * @param mapper     {@linkplain SerializableBiConsumer} capable of reading the first operand and
   *                   writing to the resulting chunk
   * @param outputType Type of expressions on this actor.
   */
  public ToObjectUnaryOperator(
      final SerializableBiConsumer<IArrayReader, IWritableCell> mapper,
      final int outputType) {
    // The mapper is stored as given and handed unchanged to every function built from this
    // operator, so it must be serializable and stateless across calls.
    this.mapper = mapper;
    this.outputType = outputType;
  }

  /**
   * The mapper sees only its operand's values, so the operator adds no hierarchy dependency of its
   * own.
   */
  @Override
  public Collection<HierarchyIdentifier> getHierarchyDependencies() {
    return Set.of();
  }

  /**
   * No checks run here: neither the mapper nor the output type is validated, and a mismatch only
   * shows when the function writes its cell.
   */
  @Override
  public void validate(final IInternalCopperContext context) {
    // Do nothing
  }

  @Override
  public ICopperFunction toFunctionIfNeeded(final IInternalCopperContext context) {
    // A new function is built on each call, always carrying the same mapper and output type.
    return new ToObjectUnaryFunction(this.mapper, this.outputType);
  }

  @Override
  public String name() {
    return "mapToObject";
  }
}
