/*
 * Writes one fixed value, given with its type code at construction, into the result cell on every
 * evaluation, whatever the location, record or context. The constructor looks at the content type
 * once and keeps a writer lambda. For boolean, int, long, float and double the value is unboxed
 * into a primitive and written through the matching typed write call, so no conversion happens per
 * cell. Every other type falls back to a generic object write. Equality and hashing use only the
 * value and the type code, because the writer is excluded.
 */
package com.ixdaro.activepivot.copper.internal.operation.function;

import com.ixdaro.activepivot.copper.private_.operation.function.ACopperFunction;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.tech.chunks.api.types.ContentType;
import com.ixdaro.tech.core.api.cell.IWritableCell;
import com.ixdaro.tech.core.api.function.SerializableConsumer;
import com.ixdaro.tech.records.api.IRecordReader;

import lombok.EqualsAndHashCode;

/**
 * Function returning a constant value.
 *
 */
@EqualsAndHashCode
public class ConstantCopperFunction extends ACopperFunction {

  /** Generated. */
  private static final long serialVersionUID = 5110L;

  /** Value. */
  protected final Object value;
  /** Type. */
  protected final int type;

  /** Fast writer specialised for case when no conversion is needed */
  @EqualsAndHashCode.Exclude
  protected SerializableConsumer<IWritableCell> constantValueWriter;

  /**
   * Constructor.
   *
   * @param value  Value
   * @param type Type
   */
  public ConstantCopperFunction(final Object value, final int type) {
    super();
    this.value = value;
    this.type = type;
    // The content type is resolved once here, so evaluate only runs the stored lambda; each branch
    // captures its own primitive copy of the value.
    switch (ContentType.fromType(type)) {
      case BOOLEAN -> {
        // The cast and unboxing assume the runtime class of value matches the type code: a
        // mismatch throws ClassCastException and a null value throws NullPointerException, both at
        // construction.
        final boolean boolValue = (Boolean) value;
        this.constantValueWriter = cell -> cell.writeBoolean(boolValue);
      }
      case INTEGER -> {
        final int intVal = (Integer) value;
        this.constantValueWriter = cell -> cell.writeInt(intVal);
      }
      case LONG -> {
        final long longValue = (Long) value;
        this.constantValueWriter = cell -> cell.writeLong(longValue);
      }
      case FLOAT -> {
        final float floatValue = (Float) value;
        this.constantValueWriter = cell -> cell.writeFloat(floatValue);
      }
      case DOUBLE -> {
        final double doubleValue = (Double) value;
        this.constantValueWriter = cell -> cell.writeDouble(doubleValue);
      }
      // Types without a primitive branch, such as arrays or objects, keep the boxed value and
      // write it through the generic write call.
      default -> this.constantValueWriter = cell -> cell.write(value);
    }
  }

  /**
   * Getter for {@link #value}.
   *
   * @return {@link #value}
   */
  public Object getValue() {
    return value;
  }

  @Override
  public int getOutputType() {
    return type;
  }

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
    // The location, record reader and context are ignored.
    this.constantValueWriter.accept(resultCell);
  }
}
